// Stand-in: com.google.android.gms.tasks.OnFailureListener under R8's name (a = onFailure).
package z2;

public interface b {
    void a(Exception exception);
}
