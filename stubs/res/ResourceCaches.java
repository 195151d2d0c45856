// Stand-in: androidx ResourcesCompat's static colour-state-list caches under an invented name.
package res;

import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class ResourceCaches {
    public static final Object cacheLock = new Object();
    public static final WeakHashMap<ColorCacheKey, SparseArray<ColorCacheEntry>> colorStateCaches = new WeakHashMap<>(0);
    public static final ThreadLocal<TypedValue> tempTypedValue = new ThreadLocal<>();

    private ResourceCaches() {
    }
}
