// Stand-in: Kotlin's reflective Throwable.addSuppressed lookup (PlatformImplementations.ReflectThrowable) under R8's names.
package x3;

import java.lang.reflect.Method;

public final class a_2 {
    /** Throwable.addSuppressed(Throwable), or null where the runtime lacks it. */
    public static final Method a;

    static {
        Method found = null;
        for (Method method : Throwable.class.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.getName().equals("addSuppressed") && parameters.length == 1 && parameters[0] == Throwable.class) {
                found = method;
                break;
            }
        }
        a = found;
    }

    private a_2() {
    }
}
