// Stand-in: an unidentified library builder (not VPN code) under an invented name.
package vpn;

import android.util.SparseArray;

public final class PacketBuilder {
    public int flags;
    public final SparseArray<Option> options = new SparseArray<>();

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setOption(int id, Option option) {
        options.put(id, option);
    }
}
