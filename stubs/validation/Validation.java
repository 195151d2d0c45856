// Stand-in: com.google.android.gms.common.internal.Preconditions under an invented name.
package validation;

import app.precondition.Preconditions;

public final class Validation {
    private Validation() {
    }

    public static Object checkNotNull(Object reference) {
        return Preconditions.checkNotNull(reference);
    }
}
