// Stand-in: androidx ViewCompat's static view map under an invented name.
package view;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewCompatStore {
    public static final WeakHashMap<View, Object> tagMap = new WeakHashMap<>();

    private ViewCompatStore() {
    }
}
