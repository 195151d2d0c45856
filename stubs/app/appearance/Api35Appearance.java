// Stand-in: androidx WindowInsetsControllerCompat's API 35 impl under an invented name (controller only).
package app.appearance;

import android.view.Window;
import android.view.WindowInsetsController;

public final class Api35Appearance extends Api30Appearance {
    public Api35Appearance(Window window) {
        super(window);
    }

    @Override
    public void setAppearanceLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setAppearanceLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }
}
