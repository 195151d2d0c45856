// Stand-in: an R8-merged lambda class (Kotlin lambdas given to stdlib calls); kind selects the body.
package app.iterables;

import kotlin.jvm.functions.Function0;

public final class PredicateFilter implements Function0<Object> {
    private final int kind;
    private final Object target;

    public PredicateFilter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 5:
                // The iterator factory of withIndex(): { items.iterator() }.
                return ((Iterable<?>) target).iterator();
            // Only kind 5 has a body here; any other kind throws.
            default:
                throw new IllegalStateException("unknown kind " + kind);
        }
    }
}
