// Stand-in: androidx.activity.result.ActivityResultRegistry under R8's names.
package androidx.activity.result;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class h_2 {
    /** Request code to key. */
    public final Map<Integer, String> b = new HashMap<>();
    /** Keys launched and waiting for their result. */
    public final ArrayList<String> e = new ArrayList<>();
    /** Key to callback and contract. */
    public final Map<String, f_2> f = new HashMap<>();
    /** Parsed results kept for a callback not registered yet. */
    public final Map<String, Object> g = new HashMap<>();
    /** Raw results kept for a callback not registered yet. */
    public final Map<String, ActivityResult> h = new HashMap<>();

    /** dispatchResult: false when the request code is not this registry's. */
    public final boolean a(int requestCode, int resultCode, Intent data) {
        String key = b.get(requestCode);
        if (key == null) {
            return false;
        }
        f_2 entry = f.get(key);
        if (entry != null && entry.a != null && e.contains(key)) {
            entry.a.c(entry.b.parseResult(resultCode, data));
            e.remove(key);
        } else {
            g.remove(key);
            h.put(key, new ActivityResult(resultCode, data));
        }
        return true;
    }
}
