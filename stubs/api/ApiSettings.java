// Stand-in: com.google.android.gms.common.api.GoogleApi.Settings under an invented name.
package api;

public final class ApiSettings {
    public ApiSettings() {
    }
}
