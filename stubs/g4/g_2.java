// Stand-in: Kotlin's kotlin.sequences.SequencesKt under R8's names.
package g4;

import java.util.Iterator;
import java.util.Set;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class g_2 {
    private g_2() {
    }

    /** asSequence(). */
    public static <T> Sequence<T> Y(Iterator<? extends T> iterator) {
        return SequencesKt.asSequence(iterator);
    }

    /** toSet(). */
    public static <T> Set<T> Z(Sequence<? extends T> sequence) {
        return SequencesKt.toSet(sequence);
    }
}
