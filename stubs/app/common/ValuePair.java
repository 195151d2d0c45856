// Stand-in: Kotlin's kotlin.Pair under another R8 name; one class with app.core.Pair.
package app.common;

public final class ValuePair extends app.core.Pair<Object, Object> {
    public ValuePair(Object first, Object second) {
        super(first, second);
    }
}
