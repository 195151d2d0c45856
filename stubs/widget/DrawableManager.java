// Stand-in: appcompat's ResourceManagerInternal under an invented name (hands on to the platform's drawable loading).
package widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableManager {
    private static final DrawableManager INSTANCE = new DrawableManager();

    private DrawableManager() {
    }

    public static DrawableManager get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int resId) {
        // Applies none of appcompat's tint or vector-drawable handling.
        return context.getDrawable(resId);
    }
}
