// Stand-in: Kotlin's kotlin.jvm.functions.Function1 under R8's names (invoke is called e()).
package b4;

import kotlin.jvm.functions.Function1;

public interface l_2 extends Function1 {
    Object e(Object value);

    @Override
    default Object invoke(Object value) {
        return e(value);
    }
}
