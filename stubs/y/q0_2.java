// Stand-in: androidx.core.view.WindowInsetsCompat under R8's names (a = its impl: g = getInsetsIgnoringVisibility, f = getInsets).
package y;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public final class q0_2 {
    public final Impl a;

    public q0_2(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    /** Type masks are WindowInsets.Type's: 1 status, 2 navigation, 4 caption, 8 IME, 128 display cutout. */
    public static final class Impl {
        private final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public r.b g(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                return of(insets.getInsetsIgnoringVisibility(typeMask));
            }
            return legacy(typeMask, true);
        }

        public r.b f(int typeMask) {
            if (Build.VERSION.SDK_INT >= 30) {
                return of(insets.getInsets(typeMask));
            }
            return legacy(typeMask, false);
        }

        private static r.b of(android.graphics.Insets value) {
            return new r.b(value.left, value.top, value.right, value.bottom);
        }

        /** Before API 30 the bars come from the system-window (or stable) insets and the IME from what the bottom exceeds. */
        @SuppressWarnings("deprecation")
        private r.b legacy(int typeMask, boolean ignoringVisibility) {
            r.b result = new r.b(0, 0, 0, 0);
            // Any of the status, navigation or caption bits takes all four sides here; androidx
            // splits them, status bars to the top edge and navigation bars to the others.
            if ((typeMask & 7) != 0) {
                result = ignoringVisibility
                        ? new r.b(insets.getStableInsetLeft(), insets.getStableInsetTop(), insets.getStableInsetRight(), insets.getStableInsetBottom())
                        : new r.b(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // With ignoringVisibility the IME bit is dropped here, where androidx throws
            // IllegalArgumentException for it.
            if ((typeMask & 8) != 0 && !ignoringVisibility) {
                int ime = Math.max(0, insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom());
                result = r.b.a(result, new r.b(0, 0, 0, ime));
            }
            if ((typeMask & 128) != 0 && Build.VERSION.SDK_INT >= 28) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    result = r.b.a(result, new r.b(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
                }
            }
            return result;
        }
    }
}
