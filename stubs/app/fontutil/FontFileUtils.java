// Stand-in: androidx TypefaceCompatUtil's temp-file helpers, kept in app.common.util.AppUtils.
package app.fontutil;

import android.content.Context;
import android.content.res.Resources;

import app.common.util.AppUtils;

import java.io.File;

public final class FontFileUtils {
    private FontFileUtils() {
    }

    public static File getTempFile(Context context) {
        return AppUtils.createFontCacheFile(context);
    }

    public static boolean copyToFile(File file, Resources resources, int id) {
        return AppUtils.copyRawResource(file, resources, id);
    }
}
