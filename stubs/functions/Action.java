// Stand-in: Kotlin's kotlin.jvm.functions.Function0 under R8's name.
package functions;

/**
 * The same Function0 as b4.a_2 (callers hand an Action on where a b4.a_2 is expected). Its one
 * method is invoke(); callers also call it a() and call().
 */
public interface Action<R> extends b4.a_2<R> {
    @Override
    R invoke();

    @Override
    default R a() {
        return invoke();
    }

    default R call() {
        return invoke();
    }
}
