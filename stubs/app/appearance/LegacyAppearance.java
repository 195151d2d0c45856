// Stand-in: androidx WindowInsetsControllerCompat's pre-API-30 impl under an invented name (system-UI flags).
package app.appearance;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.emoji2.text.w_2;

import app.fontinfo.FontInfo;
import app.fontres.FontFamilyFilesEntry;
import app.future.FutureBase;
import app.future.Listener;
import app.future.Waiter;
import app.vpn.AppUtils;

/**
 * R8 merged several library bases into app.vpn.AppUtils; this class takes only the window-appearance
 * role, and the other roles' members fail plainly.
 */
public class LegacyAppearance extends AppUtils {
    protected final Window window;

    public LegacyAppearance(Window window) {
        super(0);
        this.window = window;
    }

    @Override
    public void setAppearanceLightStatusBars(boolean light) {
        // Applies at every API level below 30, whereas androidx leaves light status bars unchanged
        // below API 23.
        if (light) {
            // The light flag only shows on a bar the window draws itself.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setAppearanceLightNavigationBars(boolean light) {
        // Likewise applied at every level below 30, where androidx skips light navigation bars
        // below API 26.
        if (light) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }

    @SuppressWarnings("deprecation")
    protected final void setSystemUiFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    private static UnsupportedOperationException notThisRole() {
        return new UnsupportedOperationException("a window-appearance controller has no such role");
    }

    @Override
    public void onLoaded(w_2 repo) {
        throw notThisRole();
    }

    @Override
    public void onFailed(Throwable throwable) {
        throw notThisRole();
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        throw notThisRole();
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        throw notThisRole();
    }

    @Override
    public void putNext(Waiter waiter, Waiter next) {
        throw notThisRole();
    }

    @Override
    public void putThread(Waiter waiter, Thread thread) {
        throw notThisRole();
    }

    @Override
    public boolean casListeners(FutureBase future, Listener expect, Listener update) {
        throw notThisRole();
    }

    @Override
    public boolean casValue(FutureBase future, Object expect, Object update) {
        throw notThisRole();
    }

    @Override
    public boolean casWaiters(FutureBase future, Waiter expect, Waiter update) {
        throw notThisRole();
    }

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesEntry entry, Resources resources, int style) {
        throw notThisRole();
    }

    @Override
    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        throw notThisRole();
    }
}
