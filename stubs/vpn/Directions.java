// Stand-in: an unidentified library class holding a PacketBuilder (not VPN code) under an invented name.
package vpn;

public final class Directions {
    public final PacketBuilder builder = new PacketBuilder();
    /** The option last applied. */
    public Option applied;

    public void apply(Option option) {
        this.applied = option;
    }
}
