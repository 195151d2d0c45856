// Stand-in: Kotlin's kotlin.ranges.IntProgression under R8's name; its iterator is an e4.b.
package e4;

public class a_2 extends ranges.IntProgression {
    public a_2(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }

    @Override
    public b iterator() {
        return new b(getFirst(), getLast(), getStep());
    }
}
