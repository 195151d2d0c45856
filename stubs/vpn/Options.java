// Stand-in: an unidentified library holder of the default Option (not VPN code) under an invented name.
package vpn;

public final class Options {
    public static final Option DEFAULT = new Option();

    private Options() {
    }
}
