// Stand-in: Kotlin's Sequence.asIterable() wrapper under R8's name.
package g4;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class m_2 implements Iterable {
    private final Iterable iterable;

    public m_2(Sequence sequence) {
        this.iterable = SequencesKt.asIterable(sequence);
    }

    @Override
    public Iterator iterator() {
        return iterable.iterator();
    }
}
