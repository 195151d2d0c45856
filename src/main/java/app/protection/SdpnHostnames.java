/*
 * Static checks only: isDnsName validates syntax, and certificateMatches applies it to both the
 * host and a wildcard's remainder before comparing any names.
 */
package app.protection;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Host-name rules for the gateway's TLS names. A DNS name is one or more LDH labels (1 to 63
 * characters, no leading or trailing hyphen, at most 253 characters in all) whose last label holds
 * a letter, so IPv4 and IPv6 literals are not DNS names.
 */
public final class SdpnHostnames {
    private SdpnHostnames() {
    }

    public static boolean isDnsName(String name) {
        if (name == null || name.isEmpty() || name.length() > 253) {
            return false;
        }
        // The -1 limit keeps empty labels, so "a..b", ".a" and a trailing dot as in "example.com."
        // fail the length check instead of being silently dropped.
        String[] labels = name.split("\\.", -1);
        for (String label : labels) {
            int length = label.length();
            if (length < 1 || length > 63 || label.charAt(0) == '-' || label.charAt(length - 1) == '-') {
                return false;
            }
            for (int i = 0; i < length; i++) {
                char c = label.charAt(i);
                boolean ldh = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-';
                if (!ldh) {
                    return false;
                }
            }
        }
        String last = labels[labels.length - 1];
        for (int i = 0; i < last.length(); i++) {
            if (Character.isLetter(last.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the certificate names the host in a subjectAltName dNSName entry (RFC 6125): an exact
     * match, ignoring case, or a wildcard "*.rest" that stands for exactly one leftmost label and
     * leaves at least two labels. The subject CN is not consulted.
     */
    public static boolean certificateMatches(X509Certificate certificate, String host) {
        if (!isDnsName(host)) {
            return false;
        }
        // Both sides are lowered with Locale.ROOT so the comparison does not depend on the device
        // locale.
        String wanted = host.toLowerCase(Locale.ROOT);
        Collection<List<?>> names;
        try {
            names = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            // An unparsable extension counts as no match rather than an error.
            return false;
        }
        if (names == null) {
            return false;
        }
        for (List<?> entry : names) {
            // Entry type 2 is dNSName.
            if (entry.size() < 2 || !Integer.valueOf(2).equals(entry.get(0)) || !(entry.get(1) instanceof String)) {
                continue;
            }
            String pattern = ((String) entry.get(1)).toLowerCase(Locale.ROOT);
            if (pattern.equals(wanted)) {
                return true;
            }
            if (pattern.startsWith("*.")) {
                String rest = pattern.substring(2);
                int dot = wanted.indexOf('.');
                // rest needs an inner dot, so "*.com" never matches; "*.example.com" matches
                // "api.example.com" (everything after its first dot is "example.com") but not
                // "a.b.example.com" or "example.com".
                if (rest.indexOf('.') > 0 && isDnsName(rest) && dot > 0 && wanted.substring(dot + 1).equals(rest)) {
                    return true;
                }
            }
        }
        return false;
    }
}
