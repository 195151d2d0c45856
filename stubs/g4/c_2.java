// Stand-in: Kotlin's kotlin.sequences.GeneratorSequence (generateSequence(seedFunction, nextFunction)) under R8's name.
package g4;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class c_2 implements Sequence {
    private final Sequence sequence;

    /** kind is R8's merge tag; 1 is the generator sequence. */
    public c_2(b4.a_2 getInitialValue, b4.l_2 getNextValue, int kind) {
        // The kind argument is ignored: every value builds the same generator sequence.
        this.sequence = generate(getInitialValue::a, getNextValue::e);
    }

    private static <T> Sequence<T> generate(Function0<T> seedFunction, Function1<T, T> nextFunction) {
        return SequencesKt.generateSequence(seedFunction, nextFunction);
    }

    @Override
    public Iterator iterator() {
        return sequence.iterator();
    }
}
