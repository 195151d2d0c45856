// Stand-in: androidx TypefaceCompat (its static impl) under an invented name.
package typeface;

import core.AppUtils;

public final class TypefaceSupport {
    public static final AppUtils impl = new AppUtils();

    private TypefaceSupport() {
    }
}
