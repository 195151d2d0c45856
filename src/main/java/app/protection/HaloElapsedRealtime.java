/*
 * Exposes SystemClock.elapsedRealtime(), milliseconds since boot, as a boxed Long returned from
 * a(), so code holding a b4.a_2 can read that clock.
 */
package app.protection;

import android.os.SystemClock;

public final class HaloElapsedRealtime extends c4.g_2 implements b4.a_2 {
	public static final HaloElapsedRealtime ELAPSED_REALTIME = new HaloElapsedRealtime(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J");

	public HaloElapsedRealtime(int arity, Class owner, String name, String signature) {
		super(arity, owner, name, signature);
	}

	@Override
	public Object a() {
		return Long.valueOf(SystemClock.elapsedRealtime());
	}
}
