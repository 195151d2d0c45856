// Stand-in: Kotlin's kotlin.ranges.IntProgressionIterator under R8's name (e = hasNext).
package e4;

public final class b extends ranges.IntIterator {
    public boolean e;

    public b(int first, int last, int step) {
        super(first, last, step);
        this.e = hasNext;
    }

    @Override
    public int nextInt() {
        int value = super.nextInt();
        e = hasNext;
        return value;
    }
}
