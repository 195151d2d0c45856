// Stand-in: androidx.core.graphics.ColorUtils.compositeColors under R8's names.
package color;

import android.graphics.Color;

public final class ColorBlend {
    private ColorBlend() {
    }

    /** Draws {@code foreground} over {@code background} (source-over) and returns the result. */
    public static int compositeColors(int foreground, int background) {
        int fgAlpha = Color.alpha(foreground);
        int bgAlpha = Color.alpha(background);
        int alpha = 0xFF - (0xFF - bgAlpha) * (0xFF - fgAlpha) / 0xFF;
        return Color.argb(alpha,
                component(Color.red(foreground), fgAlpha, Color.red(background), bgAlpha, alpha),
                component(Color.green(foreground), fgAlpha, Color.green(background), bgAlpha, alpha),
                component(Color.blue(foreground), fgAlpha, Color.blue(background), bgAlpha, alpha));
    }

    public static int composite(int foreground, int background) {
        return compositeColors(foreground, background);
    }

    private static int component(int fg, int fgAlpha, int bg, int bgAlpha, int alpha) {
        if (alpha == 0) {
            return 0;
        }
        return (0xFF * fg * fgAlpha + bg * bgAlpha * (0xFF - fgAlpha)) / (alpha * 0xFF);
    }
}
