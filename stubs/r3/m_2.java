// Stand-in: Kotlin's kotlin.collections.EmptyList under R8's names (c = INSTANCE).
package r3;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class m_2 {
    public static final List c = CollectionsKt.emptyList();

    private m_2() {
    }
}
