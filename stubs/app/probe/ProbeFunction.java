// Stand-in: Kotlin's kotlin.jvm.functions.Function2 under another name.
package app.probe;

import kotlin.jvm.functions.Function2;

public interface ProbeFunction extends Function2 {
}
