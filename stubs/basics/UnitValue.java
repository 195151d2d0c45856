// Stand-in: Kotlin's kotlin.Unit under R8's name (INSTANCE is the real Unit).
package basics;

import kotlin.Unit;

public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitValue() {
    }
}
