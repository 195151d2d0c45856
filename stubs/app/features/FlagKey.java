// Stand-in: com.google.android.gms.common.Feature under an invented name.
package app.features;

public final class FlagKey {
    public final String name;
    public final long version;

    public FlagKey(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
