/*
 * Static helpers grouped in the companion object of an abstract class, covering several unrelated
 * jobs. They copy font data into cache files and find an emoji table inside a font's meta table,
 * and they store and load the app locale choice in one small XML file. They also write canonical
 * JSON, check passkey option JSON, and search exception cause chains. Finally they open a socket
 * that bypasses the VPN over the device's underlying networks. A few helpers feed others:
 * closeQuietly serves the copy routines, getParentActivityName serves both parent-intent builders,
 * appendJsonString and appendCanonicalDouble serve appendCanonicalValue, and resolveOuterAddresses
 * supplies the candidates that connectOuterSocket tries in order. loadAppLocales and
 * saveAppLocales must agree on the same file name, the "locales" tag and the "application_locales"
 * attribute.
 */
package app.common.util

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.util.Xml
import android.widget.EdgeEffect
import app.halo.ApiException
import app.halo.ui.ConnectionFailure
import app.halo.ui.HaloTrustRow
import app.halo.ui.ProtectionState
import app.halo.ui.ProtectionUiModel
import app.halo.ui.ShieldView
import app.halo.ui.StatusLevel
import app.emoji.HaloUtils
import app.protection.ConnectFailedException
import app.protection.NetworkHandle
import app.protection.OrderComparator
import app.protection.SocketConnection
import app.protection.UnderlyingAddress
import app.session.Session
import clock.AllowedOrigins
import com.lightningflow.halo.HaloAccountActivity
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Locale
import java.util.Objects
import kotlin.reflect.KClass

/**
 * Only the two buildClient overloads need an instance. Every other helper is in the companion and
 * is called statically.
 */
abstract class AppUtils {

    /**
     * Casts both callback arguments to b2.o_2 and passes them to the second overload. If either
     * argument is not a b2.o_2, a ClassCastException is thrown before that overload runs.
     */
    open fun buildClient(
        context: Context,
        looper: Looper,
        clientSettings: c2.c_2,
        options: Any?,
        connectionCallbacks: a2.l_2,
        connectionFailedListener: a2.m_2,
    ): a2.c_2 {
        return buildClient(
            context,
            looper,
            clientSettings,
            options,
            connectionCallbacks as b2.o_2,
            connectionFailedListener as b2.o_2
        )
    }

    /**
     * The default body always throws. A subclass must override this overload, or the first one,
     * before buildClient can return a client.
     */
    open fun buildClient(
        context: Context,
        looper: Looper,
        clientSettings: c2.c_2,
        options: Any?,
        connectionCallbacks: b2.o_2,
        connectionFailedListener: b2.o_2,
    ): a2.c_2 {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    companion object {

        @JvmField
        var timeoutMillis: Long = 30000L

        @JvmField
        var maxRetries: Int = 3

        @JvmField
        @Volatile
        var enabled: Boolean = true

        /**
         * The default is 120 000 ms, which is 2 minutes.
         */
        @JvmField
        @Volatile
        var intervalMillis: Long = 120000L

        /**
         * Lifetime requested for provider protection proofs. EmpiricalValidator lowers it to
         * 15 000 ms for good once the backend reports a proof as not fresh.
         */
        @JvmField
        @Volatile
        var cacheExpiryMs: Long = 60000L

        /**
         * Returns true only if every read and write succeeds. An IOException is logged and turns
         * into false. The file is opened with append set to false, so any earlier content is
         * truncated. The input stream is not closed here; the caller owns it, as copyRawResource
         * shows.
         */
        @JvmStatic
        fun copyStreamToFile(file: File, inputStream: InputStream): Boolean {
            var result: Boolean
            // allowThreadDiskWrites returns the previous thread policy. The finally block restores
            // it, so the relaxed disk-write rule does not stay on this thread after the call.
            val scopedPolicy = StrictMode.allowThreadDiskWrites()
            var outputStream: FileOutputStream? = null
            try {
                outputStream = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // read returns -1 at end of stream. The also block stores the byte count before
                // the comparison, so the write below always uses the count from this read.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                result = true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                result = false
            } finally {
                // Closing the output stream comes before the policy is restored, so the close,
                // which may flush to disk, still runs under the relaxed policy.
                closeQuietly(outputStream)
                StrictMode.setThreadPolicy(scopedPolicy)
            }
            return result
        }

        /**
         * Opens the raw resource, copies it with copyStreamToFile, and closes the stream in
         * finally, even when the copy fails. A resource id that does not exist throws from
         * openRawResource and is not caught here.
         */
        @JvmStatic
        fun copyRawResource(file: File, resources: Resources, resId: Int): Boolean {
            var inputStream: InputStream? = null
            try {
                inputStream = resources.openRawResource(resId)
                return copyStreamToFile(file, inputStream)
            } finally {
                closeQuietly(inputStream)
            }
        }

        /**
         * Returns a new, empty file with a unique name in the cache directory, or null. Names look
         * like ".font1234-5678-0" for pid 1234 and tid 5678. Up to 100 suffixes, from 0 to 99, are
         * tried. The caller is responsible for deleting the file.
         */
        @JvmStatic
        fun createFontCacheFile(context: Context): File? {
            val cacheDir: File = context.cacheDir ?: return null
            val prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-"
            for (i in 0..99) {
                val file = File(cacheDir, prefix + i)
                try {
                    // createNewFile creates the file atomically and returns false when the name
                    // already exists, so the loop moves on to the next suffix. An IOException on
                    // one name is ignored in the same way.
                    if (file.createNewFile()) {
                        return file
                    }
                } catch (e: IOException) {
                }
            }
            // Reached when the cache directory exists but all 100 names are taken or fail to be
            // created.
            return null
        }

        /**
         * With ignoreCase, both characters are uppercased and then lowercased again, so letters
         * whose case mappings are not symmetric can still match. For example, 'a' and 'A' both
         * uppercase to 'A'. Without ignoreCase, only identical chars match.
         */
        @JvmStatic
        fun charEquals(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
            if (c1 == c2) return true
            if (!ignoreCase) return false
            val upper1 = c1.uppercaseChar()
            val upper2 = c2.uppercaseChar()
            return upper1 == upper2 || upper1.lowercaseChar() == upper2.lowercaseChar()
        }

        /**
         * Prefixes are tested top to bottom and the first match wins. "proof_stale" maps to
         * "verification", "session_config_x" to "authorization", and "session_x" or "" to
         * "secure_route". A code starting with "assignment" is classified before the other checks
         * run.
         */
        @JvmStatic
        fun classifyAuthCategory(code: String): String {
            return when {
                code.startsWith("assignment") -> "assignment"
                code.startsWith("empirical") || code.startsWith("proof") || code.startsWith("validation") -> "verification"
                listOf("management_", "admission", "credential", "session_config", "session_policy", "refresh", "entitlement").any { code.startsWith(it) } -> "authorization"
                else -> "secure_route"
            }
        }

        /**
         * Returns the application_locales attribute of the first "locales" element in the
         * app-private record file. It returns "" when the file is missing, when parsing fails, or
         * when the element never appears. An empty result also deletes the file.
         */
        @JvmStatic
        fun loadAppLocales(context: Context): String {
            val fis1: FileInputStream
            try {
                fis1 =
                    context.openFileInput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
            } catch (e: FileNotFoundException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    "Reading app Locales : Locales record file not found: androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                )
                return ""
            }
            var appLocales = ""
            try {
                val xmlPullParser = Xml.newPullParser()
                try {
                    xmlPullParser.setInput(fis1, "UTF-8")
                    // The loop stops at END_DOCUMENT, at an end tag no deeper than this starting
                    // depth, or as soon as the locales element has been read.
                    val outerDepth = xmlPullParser.depth
                    while (true) {
                        val type = xmlPullParser.next()
                        if ((type == XmlPullParser.END_DOCUMENT)
                            || ((type == XmlPullParser.END_TAG) && (
                                    xmlPullParser.depth <= outerDepth))
                        ) {
                            break
                        }
                        // End tags and text are skipped, so only events that carry a tag name
                        // reach the name check.
                        if (type != XmlPullParser.END_TAG
                            && type != XmlPullParser.TEXT
                        ) {
                            val tagName = xmlPullParser.name
                            if ((tagName == "locales")) {
                                appLocales = xmlPullParser.getAttributeValue(
                                    null,
                                    "application_locales"
                                )
                                break
                            }
                        }
                    }
                } catch (e: XmlPullParserException) {
                    Log.w(
                        "AppLocalesStorageHelper",
                        "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                    )
                } catch (e: IOException) {
                    Log.w(
                        "AppLocalesStorageHelper",
                        "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                    )
                }
            } finally {
                // A close failure is ignored because the value has already been read by this
                // point.
                try {
                    fis1.close()
                } catch (e: IOException) {
                    // Ignored.
                }
            }

            // On success the value is logged. Otherwise the blank or unreadable record is deleted,
            // so the next call takes the file-not-found path.
            if (appLocales.isNotEmpty()) {
                Log.d(
                    "AppLocalesStorageHelper",
                    "Reading app Locales : Locales read from file: androidx.appcompat.app.AppCompatDelegate.application_locales_record_file , appLocales: $appLocales"
                )
            } else {
                context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
            }
            return appLocales
        }

        /**
         * Drops everything from the first ':' onward, so "node-a:443" becomes "node-a". The
         * remainder is kept only if it is at most 160 characters and matches
         * ConnectionFailure.snakeCasePattern in full, since Regex.matches requires a whole-string
         * match. Null input and rejected values give null.
         */
        @JvmStatic
        fun sanitizeHost(raw: String?): String? {
            if (raw != null) {
                val value = raw.substringBefore(':')
                if (value.length <= 160 && ConnectionFailure.snakeCasePattern.matches(value)) {
                    return value
                }
            }
            return null
        }

        /**
         * This is the writer that loadAppLocales reads back. An empty value deletes the file
         * instead of writing an empty attribute. Otherwise it writes one locales element with the
         * value as its application_locales attribute. Every failure is logged and nothing is
         * thrown.
         */
        @JvmStatic
        fun saveAppLocales(context: Context, localesField: String) {
            if (localesField == "") {
                context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
                return
            }
            val fos: FileOutputStream
            try {
                fos = context.openFileOutput(
                    "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file",
                    Context.MODE_PRIVATE
                )
            } catch (e: FileNotFoundException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    "Storing App Locales : FileNotFoundException: Cannot open file androidx.appcompat.app.AppCompatDelegate.application_locales_record_file for writing "
                )
                return
            }
            // The document is UTF-8 with standalone set to true, which matches the "UTF-8"
            // encoding that loadAppLocales passes to its parser.
            val serializer = Xml.newSerializer()
            try {
                serializer.setOutput(fos, null)
                serializer.startDocument("UTF-8", true)
                serializer.startTag(null, "locales")
                serializer.attribute(null, "application_locales", localesField)
                serializer.endTag(null, "locales")
                serializer.endDocument()
                Log.d(
                    "AppLocalesStorageHelper",
                    "Storing App Locales : app-locales: $localesField persisted successfully."
                )
            } catch (e: Exception) {
                Log.w(
                    "AppLocalesStorageHelper",
                    "Storing App Locales : Failed to persist app-locales: $localesField", e
                )
            } finally {
                // The stream is closed even when serializing fails. Errors on close are dropped.
                try {
                    fos.close()
                } catch (e: IOException) {
                }
            }
        }

        /**
         * Walks a font's table directory to the meta table, then walks the meta table's data map
         * to the first entry with one of the two accepted tags. It returns an r0.b built from the
         * little-endian data found there. An IOException is thrown when there are more than 100
         * tables, when meta is absent, or when neither tag is present.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readFontMetadata(fontBuffer: MappedByteBuffer): r0.b {
            // The duplicate has its own position and byte order, so the caller's buffer cursor is
            // left untouched. The content is still shared.
            val buffer = fontBuffer.duplicate()

            buffer.order(ByteOrder.BIG_ENDIAN)

            // Skip fixed version.
            buffer.position(buffer.position() + 4)

            // The number of tables.
            val numTables = buffer.short.toInt() and 0xffff

            // Too many tables. Probably not a valid font.
            if (numTables > 100) {
                throw IOException("Cannot read metadata.")
            }

            // Skip searchRange, entrySelector and rangeShift
            buffer.position(buffer.position() + 6)

            // 4 bytes tag
            // 4 bytes checkSum followed.
            var offset: Long = -1
            // Each directory entry takes 16 bytes: a tag, a checksum, an offset and a length. The
            // position therefore advances by 16 per iteration.
            for (i in 0 until numTables) {
                val tag = buffer.getInt()

                // Skip checkSum
                buffer.position(buffer.position() + 4)
                // The mask reads the offset as an unsigned 32-bit value, so offsets above
                // Int.MAX_VALUE stay positive.
                offset = buffer.int.toLong() and 0xffffffffL

                // Skip length
                buffer.position(buffer.position() + 4)
                // "meta" table tag
                if (1835365473 == tag) {
                    break
                }
                // Resetting to -1 after every non-matching entry means offset stays -1 when the
                // loop ends without a match, which triggers the throw below.
                offset = -1
            }
            if (offset == -1L) {
                throw IOException("Cannot read metadata.")
            }

            // Go to metadata offset.
            val delta = (offset - buffer.position()).toInt()
            // The delta is relative to the current position, so afterwards the position equals
            // offset. For example, with the match in the first of two entries, the position is 28
            // and an offset of 1000 gives a delta of 972.
            buffer.position(buffer.position() + delta)

            // Skip to the table count.
            buffer.position(buffer.position() + 12)
            // Data-map entries follow the count. Each one is 12 bytes: a tag, an offset from the
            // start of the meta table, and a length.
            val tableCount = buffer.int.toLong() and 0xffffffffL
            var table = -1L
            for (j in 0 until tableCount) {
                val tag = buffer.int

                // Offset value is relative to metadata block.
                val off = buffer.int.toLong() and 0xffffffffL

                // Skip length value.
                buffer.int
                // "Emji" or "emji" table tag
                if (1164798569 == tag || 1701669481 == tag) {
                    // This offset is relative to the meta table. It is added to the meta table's
                    // absolute offset when the final position is set.
                    table = off
                    break
                }
            }
            if (table == -1L) {
                throw IOException("Cannot read metadata.")
            }

            // Read the text from the target metadata table as ByteBuffer.
            buffer.position((table + offset).toInt())

            // The buffer now sits at the meta offset plus the data offset. For example, 1000 + 64
            // puts it at position 1064.
            val metadata = r0.b()
            // Everything from here on is read little-endian, unlike the big-endian directory
            // fields above.
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            // The absolute read at the current position does not move the cursor. Its value is a
            // forward offset, so tableStart is 1064 + n for a stored n.
            val tableStart = buffer.position() + buffer.getInt(buffer.position())
            metadata.d = buffer
            metadata.a = tableStart
            // b is tableStart minus the signed int stored at tableStart. A negative stored value
            // puts b after tableStart.
            metadata.b = metadata.a - buffer.getInt(tableStart)
            // c is the signed short found at position b.
            metadata.c = (metadata.d as ByteBuffer).getShort(metadata.b).toInt()
            return metadata
        }

        // Returns the first valid HTTP status carried by an ApiException in the cause chain.
        @JvmStatic
        fun findCauseStatusCode(error: Throwable?): Int? {
            var current = error
            // At most 8 links are followed, so a very long or cyclic cause chain ends with null. A
            // status outside 100..599 is skipped and the walk continues. For example, a
            // RuntimeException wrapping ApiException(0), which wraps ApiException(503), yields
            // 503.
            repeat(8) {
                val throwable = current ?: return null
                (throwable as? ApiException)?.statusCode?.takeIf { it in 100..599 }?.let { return it }
                current = throwable.cause
            }
            return null
        }

        // Returns the first retry-after delay (seconds) carried by an ApiException in the cause chain.
        @JvmStatic
        fun findCauseRetryAfterSeconds(error: Throwable?): Long? {
            var current = error
            // Same 8-link bound as above. The first non-null retryAfterSeconds wins.
            repeat(8) {
                val throwable = current ?: return null
                (throwable as? ApiException)?.retryAfterSeconds?.let { return it }
                current = throwable.cause
            }
            return null
        }

        /**
         * Hashes "userId|deviceId|token|rooms" with SHA-256. Each field uses its string-template
         * form, and the text is encoded as UTF-8. Any change to the field order, the separator or
         * the rooms formatting changes every resulting hash.
         */
        @JvmStatic
        fun sessionHash(session: Session): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val raw = "${session.userId}|${session.deviceId}|${session.token}|${session.rooms}".toByteArray()
            val hash = digest.digest(raw)
            return buildString {
                hash.forEachIndexed { index, byte ->
                    if (index > 0) append("")
                    // Formatting a Byte with %02x gives two lowercase hex digits even for negative
                    // bytes. For example, (-1).toByte() gives "ff", so the result is always 64
                    // characters.
                    append("%02x".format(byte))
                }
            }
        }

        /**
         * Builds a ShieldView in the ACTION_NEEDED state at RED level with the "UNPROTECTED"
         * label. The model arguments are positional, so their order must follow
         * ProtectionUiModel's constructor. Exactly one boolean in the list is true.
         */
        @JvmStatic
        fun createUnprotectedBanner(activity: HaloAccountActivity): ShieldView {
            return ShieldView(activity, ProtectionUiModel(
                ProtectionState.ACTION_NEEDED,
                StatusLevel.RED,
                "UNPROTECTED",
                "",
                "",
                "",
                false, "", "", "", "", false, false, false, false, false, true, emptyList<HaloTrustRow>(), false, null,
                false, false, false
            )).apply {
                // Clearing contentDescription and setting IMPORTANT_FOR_ACCESSIBILITY_NO keep this
                // banner out of the accessibility tree.
                contentDescription = null
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }

        /**
         * Accepts both Java whitespace, such as tab and newline, and Unicode space characters. For
         * example, the no-break space U+00A0 fails isWhitespace but passes isSpaceChar.
         */
        @JvmStatic
        fun isWhitespaceOrSpace(char: Char): Boolean {
            return Character.isWhitespace(char) || Character.isSpaceChar(char)
        }

        /**
         * Writes value as compact JSON with no whitespace. Map keys are sorted, so equal data
         * always gives the same text: mapOf("b" to 1.50, "a" to listOf(true, null)) becomes
         * {"a":[true,null],"b":1.5}. Non-String keys and unsupported types, including Char, throw
         * IllegalArgumentException. Output appended before a nested failure stays in the buffer.
         */
        @JvmStatic
        fun appendCanonicalValue(buffer: StringBuilder, value: Any?) {
            when (value) {
                // Integral types use plain toString. A BigDecimal zero of any scale, such as
                // 0.000, becomes "0". Other BigDecimal values drop trailing zeros and are written
                // without an exponent, so 1.500 becomes "1.5" and 1E+3 becomes "1000".
                null -> buffer.append("null")
                is Boolean -> buffer.append(if (value) "true" else "false")
                is String -> appendJsonString(buffer, value)
                is Byte, is Short, is Int, is Long -> buffer.append(value.toString())
                is Float -> appendCanonicalDouble(buffer, value.toDouble())
                is Double -> appendCanonicalDouble(buffer, value)
                is BigDecimal -> buffer.append(
                    (if (value.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else value.stripTrailingZeros())
                        .toPlainString()
                )
                is Map<*, *> -> {
                    // The key check runs before '{' is appended, so a map with bad keys adds
                    // nothing to the buffer for itself.
                    require(value.keys.all { key -> key is String }) { "halo_canonical_json_key_invalid" }
                    buffer.append('{')
                    // Keys are sorted by String natural order, which compares UTF-16 code units,
                    // so the output does not depend on how the map iterates.
                    value.entries
                        .sortedBy { it.key as String }
                        .forEachIndexed { index, entry ->
                            if (index > 0) buffer.append(',')
                            appendJsonString(buffer, entry.key as String)
                            buffer.append(':')
                            appendCanonicalValue(buffer, entry.value)
                        }
                    buffer.append('}')
                }
                is Iterable<*> -> {
                    buffer.append('[')
                    // Iterables keep their own element order. Arrays reach this branch through
                    // asIterable. Map is tested before Iterable.
                    value.forEachIndexed { index, item ->
                        if (index > 0) buffer.append(',')
                        appendCanonicalValue(buffer, item)
                    }
                    buffer.append(']')
                }
                is Array<*> -> appendCanonicalValue(buffer, value.asIterable())
                else -> throw IllegalArgumentException("halo_canonical_json_type_invalid")
            }
        }

        /**
         * Rejects NaN and both infinities: abs(NaN) <= MAX_VALUE is false, and an infinity is
         * above MAX_VALUE. BigDecimal.valueOf goes through Double.toString, so 0.1 is written as
         * "0.1", -0.0 as "0", and 1e21 as "1000000000000000000000". A Float is widened first, so
         * 0.1f is written as "0.10000000149011612".
         */
        @JvmStatic
        fun appendCanonicalDouble(buffer: StringBuilder, value: Double) {
            require(Math.abs(value) <= Double.MAX_VALUE) { "halo_canonical_json_number_invalid" }
            val decimal = BigDecimal.valueOf(value)
            buffer.append(
                (if (decimal.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else decimal.stripTrailingZeros())
                    .toPlainString()
            )
        }

        @JvmStatic
        fun appendJsonString(buffer: StringBuilder, value: String) {
            buffer.append('"')
            value.forEach { char ->
                when (char) {
                    '"' -> buffer.append("\\\"")
                    '\\' -> buffer.append("\\\\")
                    '\b' -> buffer.append("\\b")
                    '\u000C' -> buffer.append("\\f")
                    '\n' -> buffer.append("\\n")
                    '\r' -> buffer.append("\\r")
                    '\t' -> buffer.append("\\t")
                    else -> if (char.code < 0x20) {
                        buffer.append("\\u")
                        // toString(16) gives 1 or 2 digits here. padStart pads them to exactly 4,
                        // so 0x01 becomes "0001".
                        buffer.append(char.code.toString(16).padStart(4, '0'))
                    } else {
                        buffer.append(char)
                    }
                }
            }
            buffer.append('"')
        }

        /**
         * Returns normally only when every check passes. Otherwise it throws
         * IllegalArgumentException("halo_passkey_options_invalid"). A malformed origin throws
         * URISyntaxException and malformed JSON throws JSONException, both before any check runs.
         */
        @JvmStatic
        @Throws(URISyntaxException::class, JSONException::class)
        fun validatePasskeyOptions(optionsJson: String, expectedOrigin: String, updateOptions: Boolean) {
            val origin = URI(expectedOrigin)
            val expectedHost = origin.host?.lowercase()
            val json = JSONObject(optionsJson)
            // When updateOptions is true, the relying-party id comes from the nested rp.id.
            // Otherwise it comes from the top-level rpId. optString returns "" for a missing key,
            // and a missing rp object makes rpId null; neither equals a non-empty host.
            val rpId = if (updateOptions) {
                json.optJSONObject("rp")
                    ?.optString("id")
            } else {
                json.optString("rpId")
            }
            val hostAllowed = rpId == expectedHost ||
                AllowedOrigins.origins.contains("https://$expectedHost") &&
                AllowedOrigins.origins.contains("https://$rpId")
            // The origin must be https with no explicit port (port -1), no user info and a
            // non-empty host. The challenge must be at least 22 characters. userVerification must
            // be "required" only when updateOptions is false.
            require(origin.scheme == "https" && origin.port == -1 && origin.userInfo == null &&
                expectedHost != null && expectedHost.isNotEmpty() && hostAllowed &&
                json.optString("challenge").length >= 22 &&
                (updateOptions || json.optString("userVerification") == "required"))
                { "halo_passkey_options_invalid" }
        }

        /**
         * The first pass sums the sizes and the second pass copies the chunks in argument order.
         * With no arguments the result is an empty array.
         */
        @JvmStatic
        fun concatBytes(vararg chunks: ByteArray): ByteArray {
            var length = 0
            for (chunk in chunks) {
                // This test catches Int overflow before it happens. For example, two chunks of 1
                // 500 000 000 bytes would wrap the sum negative, so the call throws
                // GeneralSecurityException instead.
                if (length > Int.MAX_VALUE - chunk.size) {
                    throw GeneralSecurityException("exceeded size limit")
                }
                length += chunk.size
            }
            val result = ByteArray(length)
            var cursor = 0
            for (chunk in chunks) {
                System.arraycopy(chunk, 0, result, cursor, chunk.size)
                cursor += chunk.size
            }
            return result
        }

        /**
         * Lowercases with Locale.ROOT, splits on single spaces only and title-cases the first char
         * of each piece. "hELLO wORLD" becomes "Hello World". Double spaces survive as empty
         * pieces, and "new-york" becomes "New-york" because '-' is not a split point.
         */
        @JvmStatic
        fun toTitleCase(text: String): String {
            return text.lowercase(Locale.ROOT).split(' ')
                .joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.ROOT) } }
        }

        @JvmStatic
        fun mapUriToBuffer(context: Context, uri: Uri): MappedByteBuffer? {
            try {
                // A null descriptor from the resolver gives null. Exceptions other than
                // IOException, such as SecurityException, are not caught.
                val fd = context.contentResolver.openFileDescriptor(uri, "r", null) ?: return null
                fd.use {
                    FileInputStream(it.fileDescriptor).use { stream ->
                        val channel = stream.channel
                        // Maps the whole file read-only. The mapping remains valid after use
                        // closes the stream and the descriptor, because closing a FileChannel does
                        // not unmap its buffers.
                        return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                    }
                }
            } catch (e: IOException) {
                return null
            }
        }

        /**
         * Unlike the Kotlin stdlib requireNotNull, which throws IllegalArgumentException, this
         * throws NullPointerException with the given message. Inside the companion, unqualified
         * calls resolve to this version.
         */
        @JvmStatic
        fun requireNotNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        /**
         * Only indices 0 until size are checked. A size larger than the array throws
         * ArrayIndexOutOfBoundsException rather than NullPointerException.
         */
        @JvmStatic
        fun checkElementsNotNull(size: Int, array: Array<Any?>) {
            for (i in 0 until size) {
                if (array[i] == null) {
                    throw NullPointerException("at index $i")
                }
            }
        }

        /**
         * A null argument is ignored. Only IOException from close is swallowed; runtime exceptions
         * still propagate.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (ignored: IOException) {
                }
            }
        }

        /**
         * Looks up the parent declared for componentName, then checks whether that parent has its
         * own parent. The returned intent targets the parent inside componentName's package. A
         * NameNotFoundException from either lookup reaches the caller. Null means no parent is
         * declared.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun createParentIntentFor(
            context: d.j_2,
            componentName: ComponentName,
        ): Intent? {
            val parentActivity = getParentActivityName(context, componentName)

            if (parentActivity != null) {
                val componentName1 = ComponentName(componentName.packageName, parentActivity)
                val parentActivity1 = getParentActivityName(context, componentName1)
                // A parent with no parent of its own gets a launcher-style intent, with action
                // MAIN and category LAUNCHER. Otherwise the intent sets only the component.
                return if (parentActivity1 == null) {
                    Intent.makeMainActivity(componentName1)
                } else {
                    Intent().setComponent(componentName1)
                }
            }
            return null
        }

        @JvmStatic
        fun createParentIntent(sourceActivity: d.j_2): Intent? {
            // A parent intent supplied by the activity itself takes precedence over the manifest
            // lookup below.
            val parentIntent = sourceActivity.parentActivityIntent
            if (parentIntent != null) {
                return parentIntent
            }

            // A missing entry for the source activity is rethrown as IllegalArgumentException. A
            // missing entry for the parent is logged below and gives null.
            val parentActivity = try {
                getParentActivityName(sourceActivity, sourceActivity.componentName)
            } catch (e: PackageManager.NameNotFoundException) {
                throw IllegalArgumentException(e)
            }
            if (parentActivity != null) {
                val componentName =
                    ComponentName(sourceActivity, parentActivity)
                // Same rule as in createParentIntentFor: a top-level parent gets makeMainActivity
                // and a nested parent gets a plain component intent.
                return try {
                    val grandparentActivity = getParentActivityName(sourceActivity, componentName)

                    if (grandparentActivity == null) {
                        Intent.makeMainActivity(componentName)
                    } else {
                        Intent().setComponent(componentName)
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e(
                        "NavUtils",
                        "getParentActivityIntent: bad parentActivityName '$parentActivity' in manifest"
                    )
                    null
                }
            }

            return null
        }

        /**
         * Reads the manifest parentActivityName first, then falls back to the
         * "android.support.PARENT_ACTIVITY" meta-data entry. Returns null when neither is present.
         * The flag value depends on the SDK level.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getParentActivityName(context: Context, componentName: ComponentName): String? {
            val flags =
                if (Build.VERSION.SDK_INT >= 29) 269222528 else 787072
            val info = context.packageManager
                .getActivityInfo(componentName, flags)
            val parentActivityName = info.parentActivityName
            if (parentActivityName != null) {
                return parentActivityName
            }

            val metaData = info.metaData ?: return null
            val parentActivity = metaData.getString("android.support.PARENT_ACTIVITY") ?: return null
            // A value starting with '.' is relative to the app package, so ".Settings" becomes the
            // package name followed by ".Settings".
            if (parentActivity[0] == '.') {
                return context.packageName + parentActivity
            }
            return parentActivity
        }

        /**
         * On API 31 and above, it returns whatever b0.c_2.c returns. Below 31, it calls b0.b.a and
         * returns deltaDistance unchanged.
         */
        @JvmStatic
        fun onPullDistance(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return b0.c_2.c(edgeEffect, deltaDistance, displacement)
            }
            b0.b.a(edgeEffect, deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun getDistance(edgeEffect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return b0.c_2.b(edgeEffect)
            }
            // Below API 31 the distance is always reported as 0.
            return 0.0f
        }

        // Falls back to a custom credential when the typed data can't be parsed.
        @JvmStatic
        fun credentialFromBundle(data: Bundle, type: String): c0.c_2 {
            // Parse failures in the public-key and digital branches are swallowed, so control
            // falls through to the generic credential below.
            when (type) {
                "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL" -> {
                    try {
                        // A missing key makes !! throw, and that exception is caught too. Any
                        // exception from c0.f_2 also falls through.
                        val response: String =
                            data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON")!!
                        return c0.f_2(data, response)
                    } catch (e: Exception) {
                    }
                }
                "android.credentials.TYPE_PASSWORD_CREDENTIAL" -> {
                    // The password type returns immediately with the original bundle and has no
                    // parse step.
                    return c0.d_2(data, "android.credentials.TYPE_PASSWORD_CREDENTIAL")
                }
                "androidx.credentials.TYPE_DIGITAL_CREDENTIAL" -> {
                    try {
                        val response: String =
                            data.getString("androidx.credentials.BUNDLE_KEY_RESPONSE_JSON")!!
                        val bundle = Bundle()
                        bundle.putString("androidx.credentials.BUNDLE_KEY_RESPONSE_JSON", response)
                        val credential = c0.d_2(bundle, "androidx.credentials.TYPE_DIGITAL_CREDENTIAL")
                        // The credential returned here carries only the response JSON copied into
                        // a fresh bundle, not the other entries in data. An empty string, or text
                        // that JSONObject cannot parse, reaches the throw.
                        if (response.isNotEmpty()) {
                            try {
                                JSONObject(response)
                                return credential
                            } catch (e: Exception) {
                            }
                        }
                        // This exception is caught by the outer catch, so invalid digital
                        // responses also end in the generic fallback.
                        throw IllegalArgumentException("responseJson must not be empty, and must be a valid JSON")
                    } catch (e: Exception) {
                    }
                }
            }
            // Unknown types and failed typed parses land here. The credential is built before the
            // empty-type check, so an empty type still throws after construction.
            val credential = c0.d_2(data, type)
            if (type.isEmpty()) {
                throw IllegalArgumentException("type should not be empty")
            }
            return credential
        }

        /**
         * Matches the whole type string exactly against 29 prefixed names and passes e0.a_2 codes
         * 0 through 28 to e1.h0_2.a, with msg and a fallback. Any unmatched string throws g0.a_2,
         * which is caught, and a d0.d_2 holding the raw type and msg is returned instead.
         */
        @JvmStatic
        fun toDomException(type: String, msg: String?): d0.e {
            try {
                // The fallback uses code 26, the same code the TYPE_UNKNOWN_ERROR branch passes.
                val fallback = f0.b(e0.a_2(26), null)
                val exception: Exception = when (type) {
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR" -> e1.h0_2.a(e0.a_2(0), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR" -> e1.h0_2.a(e0.a_2(1), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR" -> e1.h0_2.a(e0.a_2(2), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR" -> e1.h0_2.a(e0.a_2(3), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR" -> e1.h0_2.a(e0.a_2(4), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR" -> e1.h0_2.a(e0.a_2(5), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR" -> e1.h0_2.a(e0.a_2(6), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR" -> e1.h0_2.a(e0.a_2(7), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR" -> e1.h0_2.a(e0.a_2(8), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR" -> e1.h0_2.a(e0.a_2(9), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR" -> e1.h0_2.a(e0.a_2(10), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR" -> e1.h0_2.a(e0.a_2(11), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR" -> e1.h0_2.a(e0.a_2(12), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR" -> e1.h0_2.a(e0.a_2(13), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR" -> e1.h0_2.a(e0.a_2(14), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR" -> e1.h0_2.a(e0.a_2(15), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR" -> e1.h0_2.a(e0.a_2(16), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR" -> e1.h0_2.a(e0.a_2(17), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR" -> e1.h0_2.a(e0.a_2(18), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR" -> e1.h0_2.a(e0.a_2(19), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR" -> e1.h0_2.a(e0.a_2(20), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR" -> e1.h0_2.a(e0.a_2(21), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR" -> e1.h0_2.a(e0.a_2(22), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR" -> e1.h0_2.a(e0.a_2(23), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR" -> e1.h0_2.a(e0.a_2(24), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR" -> e1.h0_2.a(e0.a_2(25), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR" -> e1.h0_2.a(e0.a_2(26), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR" -> e1.h0_2.a(e0.a_2(27), msg, fallback)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR" -> e1.h0_2.a(e0.a_2(28), msg, fallback)
                    else -> throw g0.a_2()
                }
                return exception as d0.e
            } catch (e: g0.a_2) {
                // A g0.a_2 thrown from inside e1.h0_2.a is also caught here. A failed cast to d0.e
                // is not caught.
                return d0.d_2(type, msg)
            }
        }

        /**
         * Tries each candidate in the order resolveOuterAddresses gives and returns the first
         * socket that connects. Failures before protection, or failures that are not IOExceptions,
         * are rethrown at once. After-protection IOExceptions move on to the next candidate. When
         * every candidate fails, the last error is wrapped in ConnectFailedException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun connectOuterSocket(
            vpnService: VpnService,
            host: String,
            port: Int,
            timeout: Int,
            signedAddresses: List<String>,
        ): SocketConnection {
            val candidates = resolveOuterAddresses(vpnService, host, signedAddresses)
            val size = candidates.size
            // Only the last candidate gets the full timeout; earlier ones are capped at 3 seconds.
            val timeouts = ArrayList<Int>(size)
            for (index in 0 until size) {
                // With 3 candidates and timeout 10000, the timeouts are 3000, 3000 and 10000. With
                // timeout 2000, all three are 2000. A timeout of 0 stays 0, which Socket.connect
                // treats as no limit.
                timeouts.add(if (index == size - 1) timeout else Math.min(3000, timeout))
            }
            var lastError: Exception? = null
            for ((candidate, connectTimeout) in candidates.zip(timeouts)) {
                // The socket comes from the candidate network's own factory, so it is bound to
                // that underlying network rather than the default one.
                val socket = candidate.network.socketFactory.createSocket()
                var protectedSocket = false
                try {
                    // Port 0 asks for an ephemeral local port. The bind happens before protect and
                    // connect.
                    socket.bind(InetSocketAddress(0))
                    // VpnService.protect keeps this socket's traffic out of the VPN tunnel. A
                    // false result throws while protectedSocket is still false, so that failure is
                    // rethrown rather than skipped.
                    if (!vpnService.protect(socket)) {
                        throw IllegalStateException("sdpn_android_outer_socket_protect_failed")
                    }
                    protectedSocket = true
                    // Each candidate gets its own time budget from the timeouts list, and
                    // TCP_NODELAY is set only after the connection succeeds.
                    socket.connect(InetSocketAddress(candidate.address, port), connectTimeout)
                    socket.tcpNoDelay = true
                } catch (e: Exception) {
                    lastError = e
                    try {
                        socket.close()
                    } catch (ignored: Exception) {
                    }
                    // The socket is always closed before this decision. Only IOExceptions raised
                    // after a successful protect let the loop continue.
                    if (!protectedSocket || e !is IOException) {
                        throw e
                    }
                    continue
                }
                return SocketConnection(socket, InetSocketAddress(candidate.address, port))
            }
            // Reached only when every candidate failed with an after-protection IOException.
            // lastError is the failure of the final candidate.
            throw ConnectFailedException("sdpn_android_agent_node_unreachable", lastError)
        }

        /**
         * Lists (network, address) pairs to try. Only networks that have INTERNET and NOT_VPN and
         * lack a VPN transport are kept, and they are sorted with OrderComparator(0). No eligible
         * network throws IllegalArgumentException. Signed addresses bypass DNS entirely.
         */
        @JvmStatic
        fun resolveOuterAddresses(
            vpnService: VpnService,
            host: String,
            signedAddresses: List<String>,
        ): ArrayList<UnderlyingAddress> {
            // !! turns a missing ConnectivityManager into a NullPointerException.
            val connectivityManager = vpnService.getSystemService(ConnectivityManager::class.java)!!
            val allNetworks = connectivityManager.allNetworks
            val networks = ArrayList<NetworkHandle>()
            for (network in allNetworks) {
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // NetworkHandle records whether the network is VALIDATED, so the comparator can
                // use that flag when sorting.
                if (capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    networks.add(
                        NetworkHandle(
                            network,
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        )
                    )
                }
            }
            val sortedNetworks = networks.sortedWith(OrderComparator(0))
            if (sortedNetworks.isEmpty()) {
                throw IllegalArgumentException("sdpn_android_outer_network_unavailable")
            }
            // Every signed address is paired with every network, network by network. Two networks
            // and three addresses give six candidates, and all three addresses on the first
            // network come before any on the second. Exceptions from parseNumericIpLiteral are not
            // caught.
            if (signedAddresses.isNotEmpty()) {
                val parsed = signedAddresses.map { HaloUtils.parseNumericIpLiteral(it) }
                val result = ArrayList<UnderlyingAddress>()
                for (handle in sortedNetworks) {
                    result.addAll(parsed.map { address -> UnderlyingAddress(handle.network, address) })
                }
                return result
            }
            val result = ArrayList<UnderlyingAddress>()
            var lastError: UnknownHostException? = null
            for (handle in sortedNetworks) {
                val resolved: List<UnderlyingAddress> = try {
                    // Network.getAllByName resolves through that specific network. A lookup
                    // failure on one network is recorded and skipped so the others still
                    // contribute.
                    handle.network.getAllByName(host).map { address -> UnderlyingAddress(handle.network, address) }
                } catch (e: UnknownHostException) {
                    lastError = e
                    emptyList()
                }
                result.addAll(resolved)
            }
            // An empty result means no network resolved any address. The exception carries the
            // last lookup error, which is null if no lookup threw.
            if (result.isEmpty()) {
                throw ConnectFailedException("sdpn_android_outer_dns_unavailable", lastError)
            }
            return result
        }

        /**
         * Accepts 2 to 36 inclusive. A radix of 37 throws with the message "radix 37 was not in
         * valid range 2..36".
         */
        @JvmStatic
        fun checkRadix(radix: Int) {
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(2, 36)}")
            }
        }

        // Returns 0 when granted, -1 when the permission is denied and -2 when the app op is denied.
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int {
            // The permission check runs first. An app op is consulted only when the permission is
            // granted and the permission maps to an op; a permission with no op counts as granted.
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()
            val contextPackageName: String? = context.packageName
            if (context.checkPermission(permission, pid, uid) == -1) {
                return -1
            }
            val op = AppOpsManager.permissionToOp(permission) ?: return 0
            // A null context package name falls back to the first package for this uid. No
            // packages for the uid gives -1.
            val packageName: String = contextPackageName ?: run {
                val packages = context.packageManager.getPackagesForUid(uid)
                if (packages == null || packages.size <= 0) {
                    return -1
                }
                packages[0]
            }
            val myUid = android.os.Process.myUid()
            val myPackageName = context.packageName
            val mode: Int
            // pid and uid are this process's own values, so this branch is taken when the context
            // package name is non-null, which makes the two names equal. With a null context
            // package, the else branch is taken.
            if (myUid == uid && Objects.equals(myPackageName, packageName)) {
                if (Build.VERSION.SDK_INT >= 29) {
                    val appOps = context.getSystemService(AppOpsManager::class.java)
                    val callingUid = Binder.getCallingUid()
                    // Binder.getCallingUid returns the current process's uid outside an incoming
                    // binder call. A missing AppOpsManager yields 1, which counts as not allowed.
                    var result = appOps?.checkOpNoThrow(op, callingUid, packageName) ?: 1
                    // After the first check allows the op, a second check repeats it for this uid
                    // and the package name returned by o.f_2.a. Both checks must return 0.
                    if (result == 0) {
                        val opPackageName = o.f_2.a(context)
                        result = appOps?.checkOpNoThrow(op, uid, opPackageName) ?: 1
                    }
                    mode = result
                } else {
                    mode = context.getSystemService(AppOpsManager::class.java)!!
                        .noteProxyOpNoThrow(op, packageName)
                }
            } else {
                mode = context.getSystemService(AppOpsManager::class.java)!!
                    .noteProxyOpNoThrow(op, packageName)
            }
            // Any mode other than 0 (AppOpsManager.MODE_ALLOWED) is reported as -2.
            if (mode != 0) {
                return -2
            }
            return 0
        }

        /**
         * Int::class.java is the primitive int class, so Int::class maps to java.lang.Integer. A
         * class that is not primitive is returned unchanged.
         */
        @JvmStatic
        fun toJavaObjectType(kClass: KClass<*>): Class<*> {
            val javaClass = kClass.java
            if (javaClass.isPrimitive) {
                when (javaClass.name) {
                    "double" -> return java.lang.Double::class.java
                    "int" -> return java.lang.Integer::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return java.lang.Character::class.java
                    "long" -> return java.lang.Long::class.java
                    "void" -> return java.lang.Void::class.java
                    "boolean" -> return java.lang.Boolean::class.java
                    "float" -> return java.lang.Float::class.java
                    "short" -> return java.lang.Short::class.java
                }
            }
            return javaClass
        }

        /**
         * first must be as long as second or exactly one char longer. Chars alternate starting
         * with first, so ("ace", "bd") gives "abcde" and ("ab", "ab") gives "aabb". Two empty
         * strings give "". A longer second string throws.
         */
        @JvmStatic
        fun interleave(first: String, second: String): String {
            val difference = first.length - second.length
            if (difference < 0 || difference > 1) {
                throw IllegalArgumentException("Invalid input received")
            }
            val builder = StringBuilder(first.length + second.length)
            for (index in first.indices) {
                builder.append(first[index])
                if (second.length > index) {
                    builder.append(second[index])
                }
            }
            return builder.toString()
        }
    }
}
