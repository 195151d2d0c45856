/*
 * Holds shared text helpers: a fixed map from nouns to verbs, such as "tunnel" to "start" and
 * "account" to itself, and a bounded one-decimal number formatter.
 */
package app.halo.ui;

import collections.Maps;

import kotlin.Pair;

import java.util.Locale;

public abstract class UiFormats {

    public static final Object verbAliases = Maps.mapOf(new Pair("account", "account"), new Pair("assignment", "assign"), new Pair("registration", "register"), new Pair("tunnel", "start"), new Pair("decision", "decide"));

    // Formats finite values in [0, 600) with one decimal; anything else gives null
    public static String formatOneDecimal(double d) {
        // The abs check rejects NaN and infinities; Locale.ROOT keeps a dot separator, and
        // rounding means 599.96 prints "600.0".
        if (Math.abs(d) <= Double.MAX_VALUE && d >= 0.0d && d < 600.0d) {
            return String.format(Locale.ROOT, "%.1f", d);
        }
        return null;
    }
}
