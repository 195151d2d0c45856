// Stand-in: Kotlin's kotlin.ranges.IntProgressionIterator under an invented name (field hasNext).
package ranges;

import kotlin.ranges.IntProgressionIterator;

public class IntIterator extends kotlin.collections.IntIterator {
    private final IntProgressionIterator source;
    public boolean hasNext;

    public IntIterator(int first, int last, int step) {
        this.source = new IntProgressionIterator(first, last, step);
        this.hasNext = source.hasNext();
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public int nextInt() {
        int value = source.nextInt();
        hasNext = source.hasNext();
        return value;
    }
}
