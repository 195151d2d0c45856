// Stand-in: Tink's Random.localRandom under the name the callers use.
package crypto;

import java.security.SecureRandom;

public final class SecureRandomProvider {
    public static final ThreadLocal<SecureRandom> localRandom = c3.f_2.a;

    private SecureRandomProvider() {
    }
}
