// Stand-in: Tink's Random.localRandom under R8's names (a = localRandom).
package c3;

import java.security.SecureRandom;

public final class f_2 {
    public static final ThreadLocal<SecureRandom> a = ThreadLocal.withInitial(() -> {
        SecureRandom random = new SecureRandom();
        // Forces seeding now, as Tink does.
        random.nextLong();
        return random;
    });

    private f_2() {
    }
}
