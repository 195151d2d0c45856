// Stand-in: emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader under R8's names.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontsContract;

import core.AppUtils;
import app.fontinfo.FontInfo;
import provider.FontRequest;

public final class t_2 {
    public final Context a;
    public final FontRequest b;
    /** The font-provider helper. */
    public final d_2 c;
    /** Guards h. */
    public final Object d = new Object();
    /** The load callback; null when nobody waits for the font. */
    public AppUtils h;

    public t_2(Context context, FontRequest request) {
        this.a = context.getApplicationContext();
        this.b = request;
        this.c = new d_2(0);
    }

    /** retrieveFontInfo: asks the font provider for the requested fonts and returns the first. */
    public FontInfo c() {
        FontsContract.FontFamilyResult result;
        try {
            // Calls the platform FontsContract directly and leaves helper c unused, where the
            // library fetches through its font-provider helper and FontsContractCompat.
            result = FontsContract.fetchFonts(a, null, b.toPlatform());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContract.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        FontsContract.FontInfo font = fonts[0];
        return new FontInfo(font.getUri(), font.getTtcIndex(), font.getWeight(), font.isItalic(), font.getResultCode());
    }

    /** cleanUp: drops the callback once the load has finished or failed. */
    public void b() {
        synchronized (d) {
            // Only clears the callback; the library also unregisters its content observer and
            // drops its handler.
            h = null;
        }
    }
}
