// Stand-in: Kotlin's kotlin.jvm.functions.Function3 under the name the Kotlin telemetry code uses (invoke is combine).
package callback;

import kotlin.jvm.functions.Function3;

public interface TwoArgFunction extends Function3 {
    Object combine(Object first, Object second, Object third);

    @Override
    default Object invoke(Object first, Object second, Object third) {
        return combine(first, second, third);
    }
}
