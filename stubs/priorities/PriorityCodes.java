// Stand-in: datatransport's runtime.util.PriorityMapping under the name the callers use (toCode = toInt, fromValue = valueOf).
package priorities;

import encoding.EventPriority;

public final class PriorityCodes {
    private PriorityCodes() {
    }

    public static int toCode(EventPriority priority) {
        // A null priority throws NullPointerException from this switch, while the library's map
        // lookup finds nothing and throws IllegalStateException.
        switch (priority) {
            case DEFAULT:
                return 0;
            case VERY_LOW:
                return 1;
            case HIGHEST:
                return 2;
            default:
                throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
    }

    public static EventPriority fromValue(int value) {
        switch (value) {
            case 0:
                return EventPriority.DEFAULT;
            case 1:
                return EventPriority.VERY_LOW;
            case 2:
                return EventPriority.HIGHEST;
            default:
                throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
    }
}
