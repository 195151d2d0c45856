// Stand-in: androidx.credentials.CredentialProviderFactory under R8's name.
package z1;

import android.content.Context;

public final class g_2 {
    public final Context context;
    public final int kind;

    public g_2(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /** getBestAvailableProvider: no provider library stands behind this build, so there is none (null). */
    public static c0.j_2 b(g_2 factory, c0.e request) {
        return null;
    }
}
