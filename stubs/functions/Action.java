// Stand-in: Kotlin's kotlin.jvm.functions.Function0 under R8's name.
package functions;

import kotlin.jvm.functions.Function0;

public interface Action<R> extends Function0<R> {
}
