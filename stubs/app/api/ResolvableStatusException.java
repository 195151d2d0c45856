// Stand-in: com.google.android.gms.common.api.ResolvableApiException under an invented name.
package app.api;

import com.google.android.gms.common.api.Status;

public final class ResolvableStatusException extends StatusException {
    public ResolvableStatusException(Status status) {
        super(status);
    }
}
