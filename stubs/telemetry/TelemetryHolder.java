// Stand-in: an R8-merged one-value holder (ActivityResultContract.SynchronousResult and a Play services client wrapper).
package telemetry;

public final class TelemetryHolder {
    public final Object payload;

    public TelemetryHolder(Object payload) {
        this.payload = payload;
    }
}
