// Stand-in: androidx.core.graphics.ColorUtils.setAlphaComponent under an invented name.
package app.graphics;

public final class ColorTools {
    private ColorTools() {
    }

    /** The colour with its alpha replaced by alpha (0..255). */
    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
