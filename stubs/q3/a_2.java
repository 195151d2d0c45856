// Stand-in: Kotlin's kotlin.Pair under R8's names (first is c, second is d).
package q3;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class a_2 implements Serializable {
    public final Object c;
    public final Object d;

    public a_2(Object first, Object second) {
        this.c = first;
        this.d = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof a_2)) {
            return false;
        }
        a_2 that = (a_2) other;
        return Intrinsics.areEqual(c, that.c) && Intrinsics.areEqual(d, that.d);
    }

    @Override
    public int hashCode() {
        return (c == null ? 0 : c.hashCode()) * 31 + (d == null ? 0 : d.hashCode());
    }

    @Override
    public String toString() {
        return "(" + c + ", " + d + ")";
    }
}
