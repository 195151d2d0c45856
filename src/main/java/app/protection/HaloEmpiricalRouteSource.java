/*
 * Gets a route source answer by running HaloEmpiricalRouteProbe up to three times inside the phase
 * window.
 */
package app.protection;

import java.util.ArrayList;
import java.util.List;

public final class HaloEmpiricalRouteSource implements b4.a_2 {
	public final c4.g_2 probeCall;
	public final String routeId;
	public final ProbeTarget target;
	public final HaloEmpiricalPhaseContext phaseContext;
	public final boolean requireStable;

	public HaloEmpiricalRouteSource(
		b4.l_2 probeRoute,
		String routeId,
		ProbeTarget target,
		HaloEmpiricalPhaseContext phaseContext,
		boolean requireStable
	) {
		this.probeCall = (c4.g_2) probeRoute;
		this.routeId = routeId;
		this.target = target;
		this.phaseContext = phaseContext;
		this.requireStable = requireStable;
	}

	@Override
	public Object a() {
		final HaloEmpiricalRouteProbe routeProbe =
			new HaloEmpiricalRouteProbe(
				(b4.l_2) this.probeCall,
				this.routeId,
				this.target,
				this.phaseContext,
				this.requireStable
			);
		final List<String> answers = new ArrayList<String>();
		for (int attempt = 0; attempt < 3; ++attempt) {
			// With requireStable set, the first successful answer ends the loop early; otherwise
			// all three attempts run, and failed ones add nothing.
			if (this.requireStable && !answers.isEmpty()) {
				return answers.get(0);
			}
			// This call sits outside the try, so a closed window throws out of a() instead of
			// being ignored like probe failures.
			final long probeTimeout = this.phaseContext.remainingWindowMs();
			try {
				answers.add((String) routeProbe.e(Long.valueOf(probeTimeout)));
			} catch (final Exception ignored) {
			}
		}
		// All successful attempts must report the same route source
		if (r3.e.Y(answers).size() > 1) {
			throw new IllegalArgumentException(
				"sdpn_android_empirical_route_source_changed"
			);
		}
		return r3.e.a0(answers);
	}
}
