// Stand-in: googleid's GoogleIdTokenCredential (a custom credential of type TYPE_GOOGLE_ID_TOKEN_CREDENTIAL).
package app.googleid;

import android.net.Uri;
import android.os.Bundle;

public final class GoogleIdCredential extends c0.n_2 {
    public final String id;
    public final String idToken;
    public final String displayName;
    public final String familyName;
    public final String givenName;
    public final Uri profilePictureUri;
    public final String phoneNumber;

    public GoogleIdCredential(String id, String idToken, String displayName, String familyName, String givenName,
            Uri profilePictureUri, String phoneNumber) {
        super(toBundle(id, idToken, displayName, familyName, givenName, profilePictureUri, phoneNumber),
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL");
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("id should not be empty");
        }
        if (idToken == null || idToken.isEmpty()) {
            throw new IllegalArgumentException("idToken should not be empty");
        }
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.familyName = familyName;
        this.givenName = givenName;
        this.profilePictureUri = profilePictureUri;
        this.phoneNumber = phoneNumber;
    }

    private static Bundle toBundle(String id, String idToken, String displayName, String familyName, String givenName,
            Uri profilePictureUri, String phoneNumber) {
        String prefix = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_";
        Bundle bundle = new Bundle();
        bundle.putString(prefix + "ID", id);
        bundle.putString(prefix + "ID_TOKEN", idToken);
        bundle.putString(prefix + "DISPLAY_NAME", displayName);
        bundle.putString(prefix + "FAMILY_NAME", familyName);
        bundle.putString(prefix + "GIVEN_NAME", givenName);
        bundle.putParcelable(prefix + "PROFILE_PICTURE_URI", profilePictureUri);
        bundle.putString(prefix + "PHONE_NUMBER", phoneNumber);
        return bundle;
    }
}
