// Stand-in: Kotlin's kotlin.sequences.SequencesKt (asSequence, toSet) under an invented name.
package sequences;

import java.util.Iterator;
import java.util.Set;

import kotlin.sequences.SequencesKt;

public final class IteratorUtils {
    private IteratorUtils() {
    }

    public static <T> Sequence<T> asSequence(Iterator<? extends T> iterator) {
        kotlin.sequences.Sequence<T> sequence = SequencesKt.asSequence(iterator);
        return sequence::iterator;
    }

    public static <T> Set<T> toSet(kotlin.sequences.Sequence<? extends T> sequence) {
        return SequencesKt.toSet(sequence);
    }
}
