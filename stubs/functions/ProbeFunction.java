// Stand-in: Kotlin's kotlin.jvm.functions.Function1 under R8's name.
package functions;

import kotlin.jvm.functions.Function1;

/**
 * Its implementers name the one method invoke, accept or onValue (each overrides exactly
 * one of these), and callers also call it apply; every name reaches the overridden one.
 */
public interface ProbeFunction extends Function1 {
    @Override
    default Object invoke(Object value) {
        return accept(value);
    }

    default Object accept(Object value) {
        return onValue(value);
    }

    default Object onValue(Object value) {
        return invoke(value);
    }

    default Object apply(Object value) {
        return invoke(value);
    }
}
