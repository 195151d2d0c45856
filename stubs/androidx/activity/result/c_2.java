// Stand-in: androidx.activity.result.ActivityResultCallback under R8's names (c = onActivityResult).
package androidx.activity.result;

public interface c_2 {
    void c(Object result);
}
