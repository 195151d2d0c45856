/*
 * Decodes the two strict text forms used by signed documents, and per instance reads a package's
 * signing certificates. i limits the input to the unpadded base64url alphabet, decodes it, then
 * re-encodes the bytes so that any other spelling of the same value is rejected. n checks the RFC
 * 3339 shape with a regex before OffsetDateTime parses the text. Instances only carry kind; the
 * subclass e replaces l for newer platforms.
 */
package androidx.emoji2.text;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * R8 merged emoji2's small helpers and the app's codec statics into this class.
 * <ul>
 * <li>Instances (kind 0): emoji2's font-provider helper (FontRequestEmojiCompatConfig's
 * FontProviderHelper and DefaultEmojiCompatConfig's helper); {@link e} is its API 28 form.</li>
 * <li>Statics: the strict decoders for signed documents, {@link #i} and {@link #n}.</li>
 * </ul>
 */
public class d_2 {
    /** Unpadded base64url, the only spelling the signed documents use. */
    private static final Pattern BASE64URL = Pattern.compile("^[A-Za-z0-9_-]*$");

    /**
     * RFC 3339 date-time: upper-case T, seconds required, at most nanosecond fractions, and Z or a
     * numeric offset.
     */
    private static final Pattern RFC3339 = Pattern.compile(
            "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,9})?(Z|[+-]\\d{2}:\\d{2})$");

    public final int kind;

    public d_2(int kind) {
        this.kind = kind;
    }

    /** The signing certificates of a package (the provider's, to match a font request). */
    @SuppressWarnings("deprecation")
    public Signature[] l(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        // GET_SIGNATURES and the signatures array are the deprecated lookup; the subclass e reads
        // SigningInfo instead.
        PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return info.signatures;
    }

    /**
     * Decodes unpadded base64url text to exactly length bytes. Any other alphabet, padding, length
     * or a non-canonical last character throws IllegalArgumentException(errorCode), so each value
     * has one accepted spelling.
     */
    public static byte[] i(int length, String text, String errorCode) {
        // Null, or any character outside A-Z, a-z, 0-9, '_' and '-', fails here, which also rules
        // out '=' padding before decoding starts.
        if (text == null || !BASE64URL.matcher(text).matches()) {
            throw new IllegalArgumentException(errorCode);
        }
        byte[] decoded;
        try {
            decoded = Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(errorCode, ex);
        }
        // The decoder ignores leftover low bits in the last character, so for length 1 both "AA"
        // and "AB" decode to one zero byte; only "AA" re-encodes equal and passes. Empty text
        // passes only when length is 0.
        if (decoded.length != length || !Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(text)) {
            throw new IllegalArgumentException(errorCode);
        }
        return decoded;
    }

    /**
     * Parses an RFC 3339 timestamp (for example 2025-01-31T12:00:00Z or
     * 2025-01-31T13:00:00.5+01:00) into an Instant. Other forms, and impossible dates, throw
     * IllegalArgumentException.
     */
    public static Instant n(String text) {
        // The regex demands an upper-case T and seconds, so "2025-01-31 12:00Z" or a lower-case t
        // fails here, before any parsing.
        if (text == null || !RFC3339.matcher(text).matches()) {
            throw new IllegalArgumentException("Not an RFC 3339 timestamp: " + text);
        }
        try {
            // Parsing rejects what the regex lets through, such as month 13 or February 30; the
            // offset is applied, so 13:00+01:00 becomes 12:00Z.
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException("Not an RFC 3339 timestamp: " + text, ex);
        }
    }
}
