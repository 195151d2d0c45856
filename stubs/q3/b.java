// Stand-in: Kotlin's kotlin.Result.Failure under R8's names (a is the exception).
package q3;

import java.io.Serializable;

public final class b implements Serializable {
    public final Throwable a;

    public b(Throwable exception) {
        this.a = exception;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b && a.equals(((b) other).a);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + a + ")";
    }
}
