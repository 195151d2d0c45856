// Stand-in: androidx.credentials.GetCredentialResponse under R8's name (a = credential).
package c0;

import credentials.CredentialResponse;

public final class q_2 extends CredentialResponse {
    public final g_2 a;

    public q_2(g_2 credential) {
        this.a = credential;
    }
}
