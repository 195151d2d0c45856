// Stand-in: com.google.android.gms.common.api.ApiException under an invented name.
package app.api;

import api.ApiException;

import com.google.android.gms.common.api.Status;

public class StatusException extends ApiException {
    public StatusException(Status status) {
        super(status);
    }
}
