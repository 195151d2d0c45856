// Stand-in: Kotlin's kotlin.jvm.functions.Function2 under the name the Kotlin telemetry code uses (invoke is findRange).
package callback;

import kotlin.jvm.functions.Function2;

public interface Callback extends Function2 {
    Object findRange(Object first, Object second);

    @Override
    default Object invoke(Object first, Object second) {
        return findRange(first, second);
    }
}
