// Stand-in: profileinstaller's DeviceProfileWriter under R8's names (b = its diagnostics callback).
package y0;

public final class a_2 {
    public final d_2 b;

    public a_2(d_2 diagnostics) {
        this.b = diagnostics;
    }
}
