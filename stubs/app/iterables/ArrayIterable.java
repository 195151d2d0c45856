// Stand-in: Kotlin's kotlin.collections.IndexingIterable (what withIndex() returns) under an invented, R8-merged name.
package app.iterables;

import java.util.Iterator;

import kotlin.collections.IndexedValue;
import kotlin.collections.IndexingIterable;
import kotlin.jvm.functions.Function0;

public final class ArrayIterable implements Iterable<IndexedValue<?>> {
    private final Iterable<IndexedValue<?>> iterable;

    /** kind is R8's merge tag; 2 is the indexing iterable. */
    public ArrayIterable(int kind, Function0<?> iteratorFactory) {
        // kind is ignored: every instance is an IndexingIterable over iteratorFactory.
        this.iterable = (Iterable) new IndexingIterable(iteratorFactory);
    }

    @Override
    public Iterator<IndexedValue<?>> iterator() {
        return iterable.iterator();
    }
}
