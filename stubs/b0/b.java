// Stand-in: androidx EdgeEffectCompat's pre-API-31 pull under R8's name.
package b0;

import android.widget.EdgeEffect;

public final class b {
    private b() {
    }

    public static void a(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
