// Stand-in: Kotlin's kotlin.jvm.functions.Function1 under the name the Kotlin telemetry code uses (invoke is handleEvent).
package callback;

import kotlin.jvm.functions.Function1;

public interface ProbeFunction extends Function1 {
    Object handleEvent(Object value);

    @Override
    default Object invoke(Object value) {
        return handleEvent(value);
    }
}
