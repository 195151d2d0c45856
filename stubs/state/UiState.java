// Stand-in: Kotlin's kotlin.collections.EmptyMap under an invented name (EMPTY = INSTANCE).
package state;

import java.util.Map;

public final class UiState {
    public static final Map EMPTY = r3.n_2.c;

    private UiState() {
    }
}
