// Stand-in: Kotlin's kotlin.collections.CollectionsKt (contains, distinct, plus, sortedWith, zip) under invented names.
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import app.core.Pair;
import kotlin.collections.CollectionsKt;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> boolean contains(Iterable<? extends T> items, T element) {
        return CollectionsKt.contains(items, element);
    }

    public static <T> List<T> distinct(Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    public static <T> List<T> plus(Collection<? extends T> items, Iterable<? extends T> elements) {
        return CollectionsKt.plus(items, elements);
    }

    /** sortedWith(comparator). */
    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /** zip(other): Kotlin's pairs, handed back as the app.core.Pair the callers read. */
    public static <A, B> List<Pair<A, B>> zipPairs(Iterable<? extends A> items, Iterable<? extends B> other) {
        List<kotlin.Pair<A, B>> zipped = CollectionsKt.zip(items, other);
        List<Pair<A, B>> pairs = new ArrayList<>(zipped.size());
        for (kotlin.Pair<A, B> pair : zipped) {
            pairs.add(new Pair<>(pair.getFirst(), pair.getSecond()));
        }
        return pairs;
    }
}
