// Stand-in: Kotlin's kotlin.jvm.functions.Function2 under R8's name.
package functions;

import kotlin.jvm.functions.Function2;

/**
 * Its implementers name the one method check or onResult (each overrides exactly one);
 * every name reaches the overridden one.
 */
public interface Callback extends Function2 {
    @Override
    default Object invoke(Object first, Object second) {
        return check(first, second);
    }

    default Object check(Object first, Object second) {
        return onResult(first, second);
    }

    default Object onResult(Object first, Object second) {
        return invoke(first, second);
    }
}
