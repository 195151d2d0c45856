// Stand-in: androidx.credentials.CredentialOption under an invented name.
package credentials;

import android.os.Bundle;

import java.util.Set;

public abstract class CredentialRequestOption {
    public final String type;
    public final Bundle requestData;
    public final Bundle candidateQueryData;
    public final boolean isSystemProviderRequired;
    public final Set allowedProviders;
    public final int typePriorityHint;

    /**
     * Unlike the library's CredentialOption, which writes its priority hint into both bundles,
     * this stub stores the bundles untouched.
     */
    public CredentialRequestOption(String type, Bundle requestData, Bundle candidateQueryData,
            boolean isSystemProviderRequired, Set allowedProviders, int typePriorityHint) {
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type should not be empty");
        }
        this.type = type;
        this.requestData = requestData;
        this.candidateQueryData = candidateQueryData;
        this.isSystemProviderRequired = isSystemProviderRequired;
        this.allowedProviders = allowedProviders;
        this.typePriorityHint = typePriorityHint;
    }
}
