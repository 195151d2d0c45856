// Stand-in: one of R8's merged Kotlin lambda classes; kind 20 is the { it.cause } step of generateSequence(error) { it.cause }.
package i0;

public final class d_2 implements b4.l_2 {
    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }

    @Override
    public Object e(Object value) {
        switch (kind) {
            case 20:
                return ((Throwable) value).getCause();
            default:
                throw new IllegalStateException("i0.d_2 kind " + kind + " is not used by this app");
        }
    }
}
