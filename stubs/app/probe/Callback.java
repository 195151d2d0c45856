// Stand-in: Kotlin's kotlin.jvm.functions.Function1 under another name.
package app.probe;

import kotlin.jvm.functions.Function1;

public interface Callback extends Function1 {
}
