// Stand-in: com.google.android.gms.common.api.GoogleApi (holds its API, options and settings; no service connection here).
package api;

import android.content.Context;

import app.options.ApiOptions;

public abstract class GoogleApi {
    public final Context context;
    public final Api api;
    public final ApiSettings settings;
    public final ApiOptions options;

    public GoogleApi(Context context, Api api, ApiSettings settings, ApiOptions options) {
        if (context == null) {
            throw new NullPointerException("Null context is not permitted.");
        }
        if (api == null) {
            throw new NullPointerException("Api must not be null.");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.api = api;
        // A null settings is kept here, unlike Play services, which rejects it.
        this.settings = settings;
        this.options = options;
    }
}
