// Stand-in: androidx.credentials.CreateCredentialResponse under R8's name.
package c0;

import android.os.Bundle;

import credentials.CredentialResponse;

public abstract class c_2 extends CredentialResponse {
    public final String type;
    public final Bundle data;

    public c_2(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }
}
