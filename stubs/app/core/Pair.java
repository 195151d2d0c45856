// Stand-in: Kotlin's kotlin.Pair under R8's names (its fields read directly).
package app.core;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Compares exact classes, so a ValuePair never equals a Pair with equal values;
        // kotlin.Pair checks only for a Pair.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) other;
        return Intrinsics.areEqual(first, that.first) && Intrinsics.areEqual(second, that.second);
    }

    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
