// Stand-in: Kotlin's kotlin.jvm.internal.Reflection (its factory field) under R8's names.
package runtime;

import kotlin.jvm.internal.ReflectionFactory;

public final class ReflectionHolder {
    public static final ReflectionFactory factory = new ReflectionFactory();

    private ReflectionHolder() {
    }
}
