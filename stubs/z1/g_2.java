// Stand-in: androidx.credentials.CredentialProviderFactory under R8's name.
package z1;

import android.content.Context;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

public final class g_2 {
    public final Context context;
    public final int kind;

    public g_2(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /** getBestAvailableProvider(request): the Play services provider, this build's only one. */
    public static c0.j_2 b(g_2 factory, c0.e request) {
        return a(factory);
    }

    /** getBestAvailableProvider(): the Play services provider, this build's only one. */
    public static c0.j_2 a(g_2 factory) {
        // Never null here; androidx gives null when no provider is present.
        return new CredentialProviderPlayServicesImpl(factory.context);
    }
}
