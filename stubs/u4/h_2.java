// Stand-in: Kotlin's kotlin.ResultKt under R8's names (H = throwOnFailure).
package u4;

public final class h_2 {
    private h_2() {
    }

    public static void H(Object result) {
        if (result instanceof q3.b) {
            throw sneaky(((q3.b) result).a);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
