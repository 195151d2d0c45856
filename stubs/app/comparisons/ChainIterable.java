// Stand-in: the comparator Kotlin's kotlin.comparisons.compareBy(vararg selectors) returns, under an invented name.
package app.comparisons;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

public final class ChainIterable implements Comparator<Object> {
    private final Comparator<Object> comparator;

    public ChainIterable(Function1[] selectors) {
        this.comparator = ComparisonsKt.compareBy(selectors);
    }

    @Override
    public int compare(Object a, Object b) {
        return comparator.compare(a, b);
    }
}
