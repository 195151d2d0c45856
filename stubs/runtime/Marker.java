// Stand-in: Kotlin's kotlin.Function marker interface (every function object) under R8's name.
package runtime;

import kotlin.Function;

public interface Marker<R> extends Function<R> {
}
