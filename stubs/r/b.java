// Stand-in: androidx.core.graphics.Insets under R8's names (a..d = left, top, right, bottom; static a = max).
package r;

public final class b {
    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public b(int left, int top, int right, int bottom) {
        this.a = left;
        this.b = top;
        this.c = right;
        this.d = bottom;
    }

    public static b a(b first, b second) {
        // androidx returns its shared NONE for all-zero results; this stub always allocates.
        return new b(Math.max(first.a, second.a), Math.max(first.b, second.b),
                Math.max(first.c, second.c), Math.max(first.d, second.d));
    }
}
