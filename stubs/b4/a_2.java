// Stand-in: Kotlin's kotlin.jvm.functions.Function0 under R8's names (invoke is called a()).
package b4;

import kotlin.jvm.functions.Function0;

public interface a_2<R> extends Function0<R> {
    R a();

    @Override
    default R invoke() {
        return a();
    }
}
