// Stand-in: profileinstaller's ProfileInstaller.DiagnosticsCallback under R8's names (h = the one diagnostic, i = onResultReceived).
package y0;

public interface d_2 {
    void h();

    void i(int code, Object data);
}
