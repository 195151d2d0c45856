/*
 * Holds two shared constant maps that pair the key "enforced" with true and with false.
 */
package app.protection;

import java.util.Map;

public abstract class EnforcementFlags {
    public static final Map enforcedTrue = r3.r_2.Q(new q3.a_2("enforced", Boolean.TRUE));
    public static final Map enforcedFalse = r3.r_2.Q(new q3.a_2("enforced", Boolean.FALSE));
}
