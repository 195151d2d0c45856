// Stand-in: googleid's API 33 bundle helper; the same code sits in app.halo.compat.SystemCompat.
package app.googleid;

import android.os.Bundle;

import app.halo.compat.SystemCompat;

public final class GoogleIdBundles {
    private GoogleIdBundles() {
    }

    public static Object getProfilePictureUri(Bundle data) {
        return SystemCompat.getProfilePictureUri(data);
    }
}
