// Stand-in: Kotlin's kotlin.Unit under R8's names (a is the instance).
package q3;

import kotlin.Unit;

public final class g_2 {
    public static final Unit a = Unit.INSTANCE;

    private g_2() {
    }
}
