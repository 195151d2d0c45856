// Stand-in: androidx.credentials.playservices.controllers.CredentialProviderController under R8's name.
package i0;

public abstract class c_2 {
    public c_2() {
    }
}
