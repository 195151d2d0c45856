// Stand-in: Kotlin's kotlin.jvm.functions.Function3 under R8's name (it takes three arguments).
package functions;

import kotlin.jvm.functions.Function3;

public interface TwoArgFunction<P1, P2, P3, R> extends Function3<P1, P2, P3, R> {
}
