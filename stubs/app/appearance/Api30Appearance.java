// Stand-in: androidx WindowInsetsControllerCompat's API 30 impl under an invented name.
package app.appearance;

import android.view.Window;
import android.view.WindowInsetsController;

public class Api30Appearance extends LegacyAppearance {
    public Api30Appearance(Window window) {
        super(window);
    }

    @Override
    public void setAppearanceLightStatusBars(boolean light) {
        // API 30 to 34 still let the decor's legacy flag override the controller, so both are set.
        setSystemUiFlag(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setAppearanceLightNavigationBars(boolean light) {
        setSystemUiFlag(android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    protected final void setAppearance(int appearance, boolean light) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
        }
    }
}
