// Stand-in: Kotlin's kotlin.Result companion helpers under R8's names (a = exceptionOrNull of a boxed result).
package q3;

public final class c_2 {
    private c_2() {
    }

    public static Throwable a(Object result) {
        return result instanceof b ? ((b) result).a : null;
    }
}
