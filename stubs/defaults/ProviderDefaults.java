// Stand-in: the default (empty) allowedProviders set of androidx.credentials options.
package defaults;

import java.util.Collections;
import java.util.Set;

public final class ProviderDefaults {
    private ProviderDefaults() {
    }

    public static final Set ALLOWED_PROVIDERS = Collections.emptySet();
}
