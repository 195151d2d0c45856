/*
 * Holds one shared, immutable empty set of codes in a class that cannot be instantiated.
 */
package account;

import java.util.Collections;
import java.util.Set;

/** A set that is only touched (its content is never read). */
public final class EntitlementErrors {
    public static final Set<String> CODES = Collections.emptySet();

    private EntitlementErrors() {
    }
}
