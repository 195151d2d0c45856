/*
 * Validates receipt strings by throwing IllegalArgumentException with a fixed message key at the
 * first broken rule. A call that returns means the value passed; nothing is normalised or
 * returned.
 */
package receipt;

import java.util.regex.Pattern;

/** Field rules of a UAT receipt (HaloUtils.validateReceipt). */
public final class ReceiptChecks {
    /**
     * Anchored: one to four groups of one to four digits, so "9.0.63" passes while "1.2.3.4.5",
     * "12345" or "9." fail.
     */
    private static final Pattern VERSION = Pattern.compile("^[0-9]{1,4}(\\.[0-9]{1,4}){0,3}$");

    private ReceiptChecks() {
    }

    /** 1 to 512 characters, none of them whitespace or control characters. */
    public static void checkField(String value) {
        if (value == null || value.isEmpty() || value.length() > 512) {
            throw new IllegalArgumentException("halo_account_uat_receipt_field_invalid");
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // c <= ' ' rejects space and the C0 controls, 127 is DEL, and isWhitespace catches the
            // remaining Unicode whitespace.
            if (c <= ' ' || c == 127 || Character.isWhitespace(c)) {
                throw new IllegalArgumentException("halo_account_uat_receipt_field_invalid");
            }
        }
    }

    /** A dotted version number such as 9.0.63. */
    public static void checkVersion(String version) {
        if (version == null || !VERSION.matcher(version).matches()) {
            throw new IllegalArgumentException("halo_account_uat_receipt_version_invalid");
        }
    }
}
