// Stand-in: com.google.android.gms.common.api.Api.ApiOptions (NoOptions) under an invented name.
package app.options;

public class ApiOptions {
    public ApiOptions() {
    }
}
