// Stand-in: androidx EdgeEffectCompat.Api31Impl under R8's names.
package b0;

import android.widget.EdgeEffect;

public final class c_2 {
    private c_2() {
    }

    /** onPullDistance. */
    public static float c(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        // androidx catches a throw here, falling back to onPull.
        return edgeEffect.onPullDistance(deltaDistance, displacement);
    }

    /** getDistance. */
    public static float b(EdgeEffect edgeEffect) {
        return edgeEffect.getDistance();
    }
}
