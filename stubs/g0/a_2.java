// Stand-in: androidx.credentials.internal.FrameworkClassParsingException under R8's name.
package g0;

public class a_2 extends Exception {
    public a_2() {
        super();
    }
}
