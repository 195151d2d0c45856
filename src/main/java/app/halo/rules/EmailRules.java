/*
 * Flags an address as restricted by its domain after the last '@', once it is trimmed and
 * lowercased. A null address, or one without '@', is never restricted.
 */
package app.halo.rules;

import java.util.Locale;

/**
 * Addresses that can't belong to a paying customer: names under the special-use top-level
 * domains of RFC 2606 and RFC 6761 (example, test, invalid, localhost), which no public mail
 * system serves.
 */
public final class EmailRules {
    private EmailRules() {
    }

    public static boolean isRestricted(String email) {
        if (email == null) {
            return false;
        }
        String address = email.trim().toLowerCase(Locale.ROOT);
        int at = address.lastIndexOf('@');
        if (at < 0) {
            return false;
        }
        String domain = address.substring(at + 1);
        while (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        for (String special : new String[]{"example", "test", "invalid", "localhost"}) {
            // Matches the name exactly or as a dotted suffix: "mail.example" is true, "myexample"
            // is false.
            if (domain.equals(special) || domain.endsWith("." + special)) {
                return true;
            }
        }
        return false;
    }
}
