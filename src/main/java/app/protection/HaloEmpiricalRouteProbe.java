/*
 * Runs one timed route probe for a route id and logs how it went. e() takes the remaining window
 * in milliseconds and caps it. It then looks up the route's probe id in the phase command and
 * calls EmpiricalRouteProbe.fetchRouteResponse. A log line with the status, elapsed time and
 * window is written on success and failure alike.
 */
package app.protection;

import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

public final class HaloEmpiricalRouteProbe implements b4.l_2 {
	public final c4.g_2 probeFunction;
	public final String routeId;
	public final ProbeTarget target;
	public final HaloEmpiricalPhaseContext phaseContext;
	public final boolean extendedTimeout;

	public HaloEmpiricalRouteProbe(
		final b4.l_2 function,
		final String routeId,
		final ProbeTarget target,
		final HaloEmpiricalPhaseContext phaseContext,
		final boolean extendedTimeout
	) {
		this.target = target;
		this.extendedTimeout = extendedTimeout;
		this.probeFunction = (c4.g_2) function;
		this.phaseContext = phaseContext;
		this.routeId = routeId;
	}

	@Override
	public Object e(final Object elapsedTimeoutMs) {
		final ProbeTarget target = this.target;
		final c4.g_2 function = this.probeFunction;
		final HaloEmpiricalPhaseContext phaseContext = this.phaseContext;
		final String routeId = this.routeId;
		final long timeoutMs = (Long) elapsedTimeoutMs;
		final long now = SystemClock.elapsedRealtime();
		// The timeout is the smaller of cap and window: a 2500 ms window gives 600 normally and
		// 2500 in extended mode.
		final int capMs = this.extendedTimeout ? 4000 : 600;
		final int windowMs = (int) timeoutMs;
		Object obj;
		try {
			final int effectiveTimeout = Math.min(capMs, windowMs);
			final JSONObject command = phaseContext.command;
			// A missing route_probe_ids object or route id throws JSONException inside the try, so
			// it is logged like a probe failure.
			final String probeId = command.getJSONObject("route_probe_ids").getString(routeId);
			obj = EmpiricalRouteProbe.fetchRouteResponse(target, effectiveTimeout, (b4.l_2) function, command, routeId, probeId, new g4.i_2(2, phaseContext));
		} catch (final Throwable t) {
			obj = new q3.b(t);
		}
		final Throwable ex = q3.c_2.a(obj);
		String status = "answered";
		if (ex != null) {
			final String message = ex.getMessage();
			// Only the app's own error codes are logged verbatim
			if (message != null && h4.n_2.h0(message, "sdpn_")) {
				status = message;
			} else {
				status = ex.getClass().getSimpleName();
			}
		}
		final long elapsedMs = SystemClock.elapsedRealtime() - now;
		final StringBuilder sb = new StringBuilder();
		sb.append("route probe ");
		sb.append(routeId);
		sb.append(" ");
		sb.append(status);
		sb.append(" in ");
		sb.append(elapsedMs);
		sb.append(" ms, window ");
		sb.append(timeoutMs);
		sb.append(" ms");
		Log.i("HaloEmpiricalProbes", sb.toString());
		u4.h_2.H(obj);
		return (String) obj;
	}
}
