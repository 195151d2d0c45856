/*
 * Bundles what one empirical probe phase needs: the command JSON, the packet observer, probe
 * targets, request bounds and a window on the elapsed-realtime clock. Callers such as
 * HaloEmpiricalRouteSource call remainingWindowMs before each probe, and it turns a closed window
 * into an exception. Otherwise the class is an immutable value with field-wise equality.
 */
package app.protection;

import android.os.SystemClock;

import org.json.JSONObject;

public final class HaloEmpiricalPhaseContext {
	public final JSONObject command;
	public final HaloEmpiricalObserver observer;
	public final HaloProbeTargets probeTargets;
	/**
	 * Both window bounds are SystemClock.elapsedRealtime milliseconds, not wall-clock time.
	 */
	public final long windowStartsMs;
	public final long windowEndsMs;
	public final HaloEmpiricalRequestBounds requestBounds;

	public HaloEmpiricalPhaseContext(
		JSONObject command,
		HaloEmpiricalObserver observer,
		HaloProbeTargets probeTargets,
		long windowStartsElapsedMs,
		long windowEndsElapsedMs,
		HaloEmpiricalRequestBounds requestBounds
	) {
		this.command = command;
		this.observer = observer;
		this.probeTargets = probeTargets;
		this.windowStartsMs = windowStartsElapsedMs;
		this.windowEndsMs = windowEndsElapsedMs;
		this.requestBounds = requestBounds;
	}

	public long remainingWindowMs() {
		final long now = SystemClock.elapsedRealtime();
		// requestBounds is checked with the same reading that the window test uses.
		this.requestBounds.verifyReceivedElapsed(now);
		// The window is half-open: with start 1000 and end 5000, now 4000 returns 1000 and now
		// 5000 throws, so a returned value is always positive.
		if (now < this.windowStartsMs || now >= this.windowEndsMs) {
			throw new IllegalArgumentException("sdpn_android_empirical_window_expired");
		}
		return this.windowEndsMs - now;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HaloEmpiricalPhaseContext)) {
			return false;
		}
		final HaloEmpiricalPhaseContext that = (HaloEmpiricalPhaseContext) other;
		if (!c4.i_2.a(command, that.command)) {
			return false;
		}
		if (!c4.i_2.a(observer, that.observer)) {
			return false;
		}
		if (!c4.i_2.a(probeTargets, that.probeTargets)) {
			return false;
		}
		if (windowStartsMs != that.windowStartsMs) {
			return false;
		}
		if (windowEndsMs != that.windowEndsMs) {
			return false;
		}
		return c4.i_2.a(requestBounds, that.requestBounds);
	}

	@Override
	public int hashCode() {
		int result = command.hashCode() * 31;
		result = (observer.hashCode() + result) * 31;
		result = (probeTargets.hashCode() + result) * 31;
		result = androidx.activity.f_2.h(windowStartsMs, result, 31);
		result = androidx.activity.f_2.h(windowEndsMs, result, 31);
		return requestBounds.hashCode() + result;
	}

	@Override
	public String toString() {
		return "HaloEmpiricalPhaseContext(command=" + command + ", observer=" + observer + ", probeTargets="
			+ probeTargets + ", windowStartsElapsedMs=" + windowStartsMs + ", windowEndsElapsedMs=" + windowEndsMs
			+ ", requestBounds=" + requestBounds + ")";
	}
}
