/*
 * Collects static helpers for the app's account, protection and credential code. They read a
 * stored connection failure from private preferences, validate session identifiers, parse session
 * and device-receipt JSON, convert org.json trees into plain maps and lists, and map state values
 * to user-facing text. A group of Parcel writers emits tagged fields whose header holds a field id
 * plus a byte length, either packed into one int or written as a placeholder that is back-filled
 * after the payload. Other helpers cover tracing, cached color-state-list lookup, emoji font setup
 * and credential error mapping. Some static fields cache reflection handles and feature flags
 * after the first lookup and are shared by every caller without locking.
 */
package app.halo.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import androidx.emoji2.text.t_2;
import androidx.emoji2.text.u_2;

import app.halo.session.Session;
import account.SessionMissingException;

import runtime.Checks;

import collections.CollectionUtils2;

import com.lightningflow.halo.HaloAccountActivity;

import app.common.util.AppUtils;

import credentials.CreateException;
import credentials.CredentialError;

import app.dom.DomErrorCode;

import domutils.ExceptionFactory;

import entitlement.ClockHolder;
import app.halo.session.EntitlementException;

import kotlin.NoWhenBranchMatchedException;

import hooks.LifecycleHooks;

import app.emoji.HaloUtils;

import app.credentials.UnsupportedCredentialException;

import provider.FontRequest;

import publickey.PublicKeyDomException;

import ranges.IntIterator;
import ranges.IntProgression;

import app.protection.HaloEmpiricalReceiptRecord;
import app.protection.ReceiptProof;

import res.ColorCacheEntry;
import res.ColorCacheKey;
import res.ColorStateListInflater;
import res.ResourceCaches;

import app.result.ErrorWrapper;

import sequences.IteratorUtils;
import sequences.Sequence;

import text.BlankChecker;
import strings.StringPrefixes;
import text.StringUtils;

import tracing.TraceApi29;

import app.halo.ui.ConnectionFailure;
import app.halo.ui.ProtectionState;
import app.halo.ui.StageCopy;
import app.halo.ui.ProtectionUiModel;
import app.halo.ui.StatusLevel;

import widget.DrawableManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HaloSupportUtils implements LifecycleHooks {
    /**
     * Value of Trace.TRACE_TAG_APP read by reflection in isTraceEnabled below API 29; it is
     * assigned before isTagEnabledMethod, so a non-null method means this is already loaded.
     */
    public static long traceTagApp;
    /**
     * Reflected Trace.isTagEnabled handle; null means the lookup has not succeeded yet, and
     * isTraceEnabled retries the lookup on every call until it does.
     */
    public static Method isTagEnabledMethod;
    /**
     * Cached watch-feature answer, null until isRestrictedDevice first runs.
     */
    public static Boolean hasWatchFeature;
    /**
     * Cached "cn.google" feature answer; once set, later calls to isRestrictedDevice skip the
     * package manager query for the rest of the process.
     */
    public static Boolean hasCnFeature;
    public static boolean initialized;
    public static SharedState cachedState;
    public static Boolean cachedFlagOne;
    public static Boolean cachedFlagTwo;

    /**
     * Rebuilds the last recorded connection failure from private preferences. It returns null when
     * no stage was stored, or when the stored code is missing or AppUtils.sanitizeHost returns
     * null for it, so callers must treat null as "nothing recorded". The platform error may be
     * null in the result.
     */
    public static ConnectionFailure loadConnectionFailure(HaloAccountActivity context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("halo_connection_failure_v1", Context.MODE_PRIVATE);
        String stage = prefs.getString("stage", null);
        if (stage == null) return null;

        BlankChecker blankChecker = ConnectionFailure.snakeCasePattern;
        String code = AppUtils.sanitizeHost(prefs.getString("code", null));
        if (code == null) return null;

        String platformErrorCode = prefs.getString("platform_error", null);
        // A missing http_status reads as 0, which falls outside 100..599 and becomes null; for
        // example 503 is kept, while 0, 99 or 600 are all dropped to null.
        int rawHttpStatus = prefs.getInt("http_status", 0);
        Integer httpStatus = null;
        if (100 <= rawHttpStatus && rawHttpStatus < 600) {
            httpStatus = rawHttpStatus;
        }

        // A missing timestamp yields 0 rather than null, so a failure with no recorded time still
        // loads.
        long recordedAtEpochMillis = prefs.getLong("recorded_at_ms", 0L);
        return new ConnectionFailure(stage, code, platformErrorCode, httpStatus, recordedAtEpochMillis);
    }

    /**
     * Returns "Protected" whenever protection is on and no visual was requested. Traced: (false,
     * true, any) gives "Protected"; (true, false, 12000) gives "Connecting"; (true, false, 5000)
     * gives null because the third argument is under 10000; (true, true, any) and (false, false,
     * any) give null.
     */
    public static final String connectionStatusLabel(boolean visualRequested, boolean protectionEnabled, long connectStartedAtMs) {
        if (!protectionEnabled || visualRequested) {
            if (protectionEnabled || !visualRequested) return null;
            return connectStartedAtMs >= 10_000L ? "Connecting" : null;
        }
        return "Protected";
    }

    /**
     * Accepts only a String of 1 to 128 chars containing no char that AppUtils.isWhitespaceOrSpace
     * flags, no control char below space and no DEL (127), and returns it unchanged. Anything else
     * throws IllegalArgumentException with one fixed code, including non-strings such as a number
     * or JSONObject.NULL. Example: "abc 1" fails at the space; a 129-char string fails before any
     * char is scanned; "" fails the length check.
     */
    public static final String requireSessionId(Object value) {
        boolean invalid = false;
        if (value instanceof String) {
            String text = (String) value;
            int len = text.length();
            boolean validLength = 1 <= len && len < 129;
            if (validLength) {
                int i = 0;
                // The scan stops at the first bad char; invalid stays false only when every char
                // passed, and only then is the text returned.
                while (true) {
                    if (i < text.length()) {
                        char c = text.charAt(i);
                        if (AppUtils.isWhitespaceOrSpace(c) || c < ' ' || c == 127) {
                            invalid = true;
                            break;
                        }
                        i++;
                    } else {
                        break;
                    }
                }
                if (!invalid) return text;
            }
        }
        throw new IllegalArgumentException("halo_account_session_id_invalid");
    }

    /**
     * If given an ErrorWrapper, throws its wrapped exception as is, checked or not, through
     * sneakyThrow; any other value, including null, returns normally, so it can be called on every
     * result unconditionally.
     */
    public static final void throwFailure(Object object) {
        if (object instanceof ErrorWrapper) {
            throw sneakyThrow(((ErrorWrapper) object).exception);
        }
    }

    /**
     * Recursively converts a JSONArray into an ArrayList, walking the indices from
     * HaloUtils.untilRange(0, length). Nested objects become LinkedHashMaps through
     * jsonObjectToMap, nested arrays become lists through this method, and the JSONObject.NULL
     * sentinel becomes a real Java null; every other value is added unchanged. JSONException from
     * array.get propagates to the caller.
     */
    public static final ArrayList jsonArrayToList(JSONArray array) throws JSONException {
        IntProgression range = HaloUtils.untilRange(0, array.length());
        ArrayList list = new ArrayList(CollectionUtils2.sizeOrDefault(range));
        IntIterator i = (IntIterator) range.iterator();
        while (i.hasNext) {
            int index = i.nextInt();
            Object item = array.get(index);
            if (item instanceof JSONObject) {
                item = jsonObjectToMap((JSONObject) item);
            } else if (item instanceof JSONArray) {
                item = jsonArrayToList((JSONArray) item);
            } else if (Checks.equal(item, JSONObject.NULL)) {
                item = null;
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Converts a JSONObject into a LinkedHashMap, keeping keys in the order JSONObject.keys()
     * yields them and converting values the same way jsonArrayToList does. Any throwable,
     * including JSONException from get, is rethrown as is through sneakyThrow, so the method
     * declares no checked exception even though it can still throw one.
     */
    public static final LinkedHashMap jsonObjectToMap(JSONObject json) {
        try {
            Checks.checkNotNullParameter(json, "<this>");
            Iterator keys = json.keys();
            Checks.checkNotNullExpressionValue(keys, "keys(...)");
            Sequence keySequence = IteratorUtils.asSequence(keys);
            LinkedHashMap map = new LinkedHashMap();
            Iterator keyIterator = keySequence.iterator();
            while (keyIterator.hasNext()) {
                Object key = keyIterator.next();
                // Keys are cast to String only for the lookup; the map stores the original key
                // object.
                String keyString = (String) key;
                Object value = json.get(keyString);
                if (value instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                } else if (Checks.equal(value, JSONObject.NULL)) {
                    value = null;
                }
                map.put(key, value);
            }
            return map;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Turns any RuntimeException into an EntitlementException, passing one through unchanged if it
     * already is one. Otherwise the message becomes the error code only when it fully matches the
     * pattern: "halo_" followed by 1 to 155 chars drawn from lowercase letters, digits,
     * underscore, dot, colon or hyphen. A null or non-matching message is replaced by a fixed
     * malformed code. Example: "halo_uat_device_binding_invalid" is kept; "Timeout" or "halo_Bad"
     * (uppercase) is replaced. The original exception is kept as the cause.
     */
    public static EntitlementException toEntitlementException(RuntimeException exception) {
        if (exception instanceof EntitlementException) {
            return (EntitlementException) exception;
        }

        String message = exception.getMessage();
        boolean needsFallback;
        if (message != null) {
            // The pattern is compiled on each call; the anchors make it a whole-message match
            // rather than a search.
            Pattern pattern = Pattern.compile("^halo_[a-z0-9_.:-]{1,155}$");
            Checks.checkNotNullExpressionValue(pattern, "compile(...)");
            needsFallback = !pattern.matcher(message).matches();
        } else {
            needsFallback = true;
        }

        String errorCode = needsFallback ? "halo_entitlement_malformed" : message;

        ClockHolder.instance.getClass();

        if (!StringPrefixes.startsWith(errorCode, "halo_signed_document_") &&
                !errorCode.equals("halo_uat_entitlement_expectation_missing") &&
                !errorCode.equals("halo_uat_entitlement_deployment_invalid") &&
                !errorCode.equals("halo_uat_device_binding_invalid") &&
                !StringUtils.contains(errorCode, "schema", false) &&
                !StringUtils.contains(errorCode, "contract", false) &&
                !StringUtils.contains(errorCode, "binding", false) &&
                !StringUtils.contains(errorCode, "source", false) &&
                !StringUtils.contains(errorCode, "status", false) &&
                !StringUtils.contains(errorCode, "expired", false) &&
                !StringUtils.contains(errorCode, "revoked", false)) {
            StringUtils.contains(errorCode, "time", false);
        }

        return new EntitlementException(errorCode, exception);
    }

    /**
     * Every field writer below follows one rule: a null value writes nothing, so the parcel has no
     * entry for that field id instead of an empty one. Non-null bundles go inside a long-form
     * header whose length is back-filled after parcel.writeBundle.
     */
    public static void writeBundleField(Parcel parcel, int fieldId, Bundle value) {
        if (value == null) return;
        int start = beginObjectHeader(parcel, fieldId);
        parcel.writeBundle(value);
        finishObjectHeader(parcel, start);
    }

    /**
     * Wrapped in a long-form header because the array's encoded size is only known after
     * writeByteArray runs.
     */
    public static void writeByteArrayField(Parcel parcel, int fieldId, byte[] value) {
        if (value == null) return;
        int start = beginObjectHeader(parcel, fieldId);
        parcel.writeByteArray(value);
        finishObjectHeader(parcel, start);
    }

    /**
     * An int payload is always 4 bytes, so the short header can carry its size directly. Example:
     * field id 3 gives header 3 | (4 << 16) = 262147, followed by the int itself.
     */
    public static void writeIntegerField(Parcel parcel, int fieldId, Integer value) {
        if (value == null) return;
        writeShortHeader(parcel, fieldId, 4);
        parcel.writeInt(value);
    }

    /**
     * parentFlags are passed straight to the value's writeToParcel; the payload length is filled
     * in afterwards by finishObjectHeader.
     */
    public static void writeParcelableField(Parcel parcel, int fieldId, Parcelable value, int parentFlags) {
        if (value == null) return;
        int start = beginObjectHeader(parcel, fieldId);
        value.writeToParcel(parcel, parentFlags);
        finishObjectHeader(parcel, start);
    }

    /**
     * Same long-form wrapping as the bundle writer; the string's encoded length depends on its
     * content, so it is measured after writing.
     */
    public static void writeStringField(Parcel parcel, int fieldId, String value) {
        if (value == null) return;
        int start = beginObjectHeader(parcel, fieldId);
        parcel.writeString(value);
        finishObjectHeader(parcel, start);
    }

    // Header with the size packed into the upper 16 bits of the field id.
    public static void writeShortHeader(Parcel parcel, int fieldId, int size) {
        parcel.writeInt(fieldId | (size << 16));
    }

    /**
     * Inside one long-form field it writes the element count, then for each element either 0 for
     * null, or a length int followed by that element's bytes. The 1 written first only reserves
     * the slot and is overwritten with the byte length once the element has been written.
     * elementFlags go to every element's writeToParcel.
     */
    public static void writeParcelableArrayField(Parcel parcel, int fieldId, Parcelable[] values, int elementFlags) {
        if (values == null) return;
        int start = beginObjectHeader(parcel, fieldId);
        int size = values.length;
        parcel.writeInt(size);
        for (Parcelable value : values) {
            if (value == null) {
                parcel.writeInt(0);
            } else {
                int parcelableStart = parcel.dataPosition();
                parcel.writeInt(1);
                int contentStart = parcel.dataPosition();
                value.writeToParcel(parcel, elementFlags);
                int end = parcel.dataPosition();
                // Seeking back to parcelableStart replaces the reserved int with end -
                // contentStart; restoring the position to end makes the next element follow this
                // one instead of overwriting it.
                parcel.setDataPosition(parcelableStart);
                parcel.writeInt(end - contentStart);
                parcel.setDataPosition(end);
            }
        }
        finishObjectHeader(parcel, start);
    }

    /**
     * Uses the same layout as writeParcelableArrayField, but every element is written with flags
     * 0. Each non-null list item must be a Parcelable, or the cast throws ClassCastException
     * partway through, leaving the header unfinished.
     */
    public static void writeParcelableListField(Parcel parcel, int fieldId, List values) {
        if (values == null) return;
        int start = beginObjectHeader(parcel, fieldId);
        int size = values.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            Parcelable value = (Parcelable) values.get(i);
            if (value == null) {
                parcel.writeInt(0);
            } else {
                int parcelableStart = parcel.dataPosition();
                parcel.writeInt(1);
                int contentStart = parcel.dataPosition();
                value.writeToParcel(parcel, 0);
                int end = parcel.dataPosition();
                parcel.setDataPosition(parcelableStart);
                parcel.writeInt(end - contentStart);
                parcel.setDataPosition(end);
            }
        }
        finishObjectHeader(parcel, start);
    }

    // Writes a long-form header with a size placeholder; returns the content start position.
    public static int beginObjectHeader(Parcel parcel, int fieldId) {
        // OR-ing with -65536 sets the upper 16 bits to all ones, marking the long form; for
        // example field 2 becomes 0xFFFF0002. The zero after it is the length placeholder, and the
        // returned position is where the payload begins; it must be passed unchanged to
        // finishObjectHeader once the payload is written.
        parcel.writeInt(fieldId | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Back-fills the size placeholder written by beginObjectHeader.
    public static void finishObjectHeader(Parcel parcel, int contentStart) {
        // The placeholder sits 4 bytes before contentStart. Example: content starting at 108 and
        // ending at 140 writes 32 at position 104, then returns to 140 so later writes append.
        // Nested fields work because each begin/finish pair keeps its own start.
        int end = parcel.dataPosition();
        parcel.setDataPosition(contentStart - 4);
        parcel.writeInt(end - contentStart);
        parcel.setDataPosition(end);
    }

    /**
     * Builds the request bundle for the Google identity library's sign-in ID-token credential. It
     * uses the library's bundle key strings, passes the caller's nonce through, turns auto-select
     * on and stores the hosted-domain filter as an explicit null entry.
     */
    public static final Bundle buildSignInBundle(String nonce) {
        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID", "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
        bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE", nonce);
        bundle.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER", null);
        bundle.putBoolean("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED", true);
        bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE", "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL");
        return bundle;
    }

    /**
     * Replaces each "%s" in order with lenientToString of the next argument and never throws on a
     * mismatch. Leftover arguments are appended in square brackets, and "%s" markers with no
     * argument left stay literal. Examples: ("a %s b %s", 1) gives "a 1 b %s"; ("x %s", 1, 2, 3)
     * gives "x 1 [2, 3]". The buffer is presized to the template length plus 16 chars per
     * argument.
     */
    public static String lenientFormat(String template, Object... args) {
        String bracketedArg;
        int argCount = args.length;
        int capacity = template.length() + argCount * 16;
        StringBuilder builder = new StringBuilder(capacity);

        int start = 0;
        int placeholderIndex = 0;
        while (true) {
            int placeholderPos;
            // Argument exhaustion is tested before searching, so scanning stops as soon as every
            // argument has been placed.
            if (placeholderIndex >= args.length) break;

            placeholderPos = template.indexOf("%s", start);
            if (placeholderPos == -1) break;

            builder.append(template, start, placeholderPos);
            builder.append(lenientToString(args[placeholderIndex]));
            // Skips the two chars of the "%s" marker so the next search starts after it.
            start = placeholderPos + 2;
            placeholderIndex++;
        }

        builder.append(template, start, template.length());

        int formatArgCount = args.length;
        if (placeholderIndex < formatArgCount) {
            int argSeparatorIndex = placeholderIndex;
            // The separator starts as " [" for the first leftover argument and becomes ", " for
            // the rest; the closing bracket is added once after the loop.
            bracketedArg = " [";
            while (argSeparatorIndex < args.length) {
                builder.append((CharSequence) bracketedArg);
                builder.append(lenientToString(args[argSeparatorIndex]));
                bracketedArg = ", ";
                argSeparatorIndex++;
            }
            builder.append(']');
        }

        return builder.toString();
    }

    /**
     * Returns "null" for null and the value's own toString otherwise. If toString throws, it logs
     * a warning carrying the exception and returns a replacement string built from the class name,
     * the identity hash and the thrown exception's class name, so the failure never reaches the
     * formatter's caller.
     */
    public static String lenientToString(Object value) {
        String toString;
        String hash;
        String prefix;
        String str;
        if (value == null) return "null";

        try {
            toString = value.toString();
        } catch (Exception exception) {
            String className = value.getClass().getName();
            hash = Integer.toHexString(System.identityHashCode(value));
            int classNameLen = className.length();
            int hashLen = String.valueOf(hash).length();
            // The prefix is the class name, '@', then the identity hash in hex; the identity hash
            // is used because hashCode could throw too.
            prefix = new StringBuilder(classNameLen + 1 + hashLen).append(className).append('@').append(hash).toString();
            Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(prefix), (Throwable) exception);

            String exceptionName = exception.getClass().getName();
            int formatLength = prefix.length() + 8;
            int exceptionNameLen = exceptionName.length();
            StringBuilder sb = new StringBuilder(formatLength + exceptionNameLen + 1);
            androidx.activity.f_2.n(sb, "<", prefix, " threw ", exceptionName);
            sb.append(">");
            str = sb.toString();
            return str;
        }
        return toString;
    }

    /**
     * Returns map[key] only when it is a String that is not blank and at most 512 chars. A missing
     * key, a non-string value, a blank string and a 513-char string all throw the same
     * IllegalArgumentException code, so the message does not say which check failed.
     */
    public static final String requireStringField(LinkedHashMap map, String key) {
        Object rawValue = map.get(key);
        String strValue = null;
        if (rawValue instanceof String) {
            strValue = (String) rawValue;
        }

        if (strValue != null) {
            if (!(StringUtils.isBlank(strValue) || strValue.length() > 512)) {
                return strValue;
            }
        }
        throw new IllegalArgumentException("sdpn_android_runtime_field_invalid");
    }

    /**
     * Reads every entry with getString and requires each to be non-blank and at most 512 chars.
     * The first bad entry aborts the whole list with one error code, so no partial list is ever
     * returned; JSONException from getString propagates.
     */
    public static final ArrayList requireStringList(JSONArray array) throws JSONException {
        IntProgression range = HaloUtils.untilRange(0, array.length());
        ArrayList list = new ArrayList(CollectionUtils2.sizeOrDefault(range));
        IntIterator i = (IntIterator) range.iterator();
        while (i.hasNext) {
            int index = i.nextInt();
            String value = array.getString(index);
            Checks.checkNotNull(value);
            if (StringUtils.isBlank(value) || value.length() > 512) {
                throw new IllegalArgumentException("sdpn_android_string_list_invalid");
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Renders each byte as two lowercase hex digits with no separators. Negative bytes print as
     * their unsigned bit pattern because %02x on a Byte formats two's complement; for example
     * bytes {10, -1} give "0aff".
     */
    public static final String toHex(byte[] array) throws IOException {
        StringBuilder result = new StringBuilder();
        result.append("");
        int count = 0;
        for (byte value : array) {
            if (++count > 1) {
                result.append("");
            }
            result.append(String.format("%02x", value));
        }
        result.append("");
        return result.toString();
    }

    public static void beginTrace(String name) {
        // Trace.beginSection rejects section names longer than 127 chars, so longer names are cut
        // rather than throwing; a matching Trace.endSection is still needed on the same thread.
        if (name.length() > 127) {
            name = name.substring(0, 127);
        }
        Trace.beginSection(name);
    }

    /**
     * Picks status copy by the state's ordinal, so the order of ProtectionState's constants
     * decides which text appears, and any ordinal above 3 throws NoWhenBranchMatchedException.
     * Ordinals 2 and 3 always enable the action; ordinal 1 enables it only with a usable access
     * token.
     */
    public static StageCopy buildProtectionStatus(ProtectionState state, boolean hasUsableAccessToken, boolean accessTokenRequestInFlight, boolean hasUsableEntitlement) {
        int ordinal = state.ordinal();
        StatusLevel statusLevel;
        String eyebrow;
        String title;
        String detail;
        String actionLabel;
        boolean actionEnabled;

        if (ordinal == 0) {
            statusLevel = StatusLevel.MUTED;
            eyebrow = "SUBSCRIPTION NEEDED";
            title = "Choose your plan";
            detail = "Your personal Halo account is ready. Continue with Google Play to activate protection on this device.";
            String str = accessTokenRequestInFlight ? "Subscribe with Google Play" : "Checking Google Play…";
            actionLabel = str;
            // Enabled only when both flags are true; for example a usable token with the in-flight
            // flag false shows the checking label and the action stays disabled.
            actionEnabled = hasUsableAccessToken && accessTokenRequestInFlight;
        } else if (ordinal == 1) {
            statusLevel = StatusLevel.AMBER;
            eyebrow = "PAYMENT PROCESSING";
            title = "Google Play is confirming your plan";
            detail = "Halo SuperVPN will verify the subscription before any protection control becomes available.";
            actionLabel = "Check subscription again";
            actionEnabled = hasUsableAccessToken;
        } else if (ordinal == 2) {
            StatusLevel statusLevel2 = StatusLevel.RED;
            eyebrow = "UNPROTECTED";
            // Three outcomes: no usable token gives the sign-in copy; a token with an entitlement
            // gives the connect copy; a token without one gives the retry copy.
            title = hasUsableAccessToken ? "Not connected" : "Sign in to continue";
            detail = hasUsableAccessToken ? (hasUsableEntitlement ? "Your connection is currently unsecured" : "Halo SuperVPN needs your attention before it can connect") : "Halo SuperVPN needs a verified personal account before it can check your subscription and protection status.";
            actionLabel = hasUsableAccessToken ? (hasUsableEntitlement ? "Connect" : "Try Again") : "Return to sign in";
            actionEnabled = true;
            statusLevel = statusLevel2;
        } else if (ordinal == 3) {
            statusLevel = StatusLevel.GREEN;
            eyebrow = "PROTECTED";
            title = "Protected";
            detail = "Your connection is protected";
            actionLabel = "Disconnect";
            actionEnabled = true;
        } else {
            throw new NoWhenBranchMatchedException();
        }

        return new StageCopy(statusLevel, eyebrow, title, detail, actionLabel, actionEnabled);
    }

    /**
     * Accepts index equal to size as an exclusive end bound and throws only when it is strictly
     * greater; negative values are not checked here.
     */
    public static final void checkToIndex(int index, int size) {
        if (index > size) {
            throw new IndexOutOfBoundsException("toIndex (" + index + ") is greater than size (" + size + ").");
        }
    }

    /**
     * Builds an emoji configuration from the first content provider that answers the emoji font
     * intent and passes the system-app check. The provider's package signatures are read through a
     * helper chosen by API level (one type on 28 and up, another below), and every certificate is
     * turned into bytes for the FontRequest. Returns null when no matching provider exists or when
     * the package lookup fails.
     */
    public static u_2 createEmojiConfig(Context context) {
        androidx.emoji2.text.d_2 fontRequest;
        if (Build.VERSION.SDK_INT >= 28) {
            fontRequest = new androidx.emoji2.text.e(0);
        } else {
            fontRequest = new androidx.emoji2.text.d_2(0);
        }

        PackageManager pm = context.getPackageManager();
        AppUtils.requireNotNull(pm, "Package manager required to locate emoji font provider");

        // Use the first emoji font provider that belongs to a system app.
        ProviderInfo providerInfo = null;
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        for (ResolveInfo resolveInfo : pm.queryIntentContentProviders(intent, 0)) {
            ProviderInfo pi = resolveInfo.providerInfo;
            if (pi != null && pi.applicationInfo != null && (pi.applicationInfo.flags & 1) == 1) {
                providerInfo = pi;
                break;
            }
        }

        FontRequest config = null;
        if (providerInfo != null) {
            try {
                String authority = providerInfo.authority;
                String pkg = providerInfo.packageName;
                Signature[] sigs = fontRequest.l(pm, pkg);
                ArrayList certs = new ArrayList();
                for (Signature sig : sigs) {
                    certs.add(sig.toByteArray());
                }
                // All certificates of the package go into one inner list, so the request carries a
                // single certificate set.
                List signatures = Collections.singletonList(certs);
                config = new FontRequest(authority, pkg, "emojicompat-emoji-font", signatures);
            } catch (PackageManager.NameNotFoundException e) {
                // The failure is only logged; config stays null and the method returns null.
                Log.wtf("emoji2.text.DefaultEmojiConfig", e);
            }
        }

        if (config != null) {
            return new u_2(new t_2(context, config));
        }
        return null;
    }

    /**
     * Maps a create-public-key DOM exception type string to a DomErrorCode index: the 29 names
     * from TYPE_ABORT_ERROR to TYPE_WRONG_DOCUMENT_ERROR map to 0 through 28 in the order listed,
     * for example TYPE_NETWORK_ERROR to 12. Each match goes through ExceptionFactory.wrapException
     * with the message and a fallback built on code 26. An unknown type becomes a CreateException
     * carrying the raw type and message, so adding a code means keeping both this order and
     * DomErrorCode in step.
     */
    public static CredentialError toCredentialException(String errorType, String errorMessage) {
        try {
            PublicKeyDomException fallback = new PublicKeyDomException(new DomErrorCode(26), null);
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(0), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(1), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(2), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(3), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(4), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(5), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(6), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(7), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(8), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(9), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(10), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(11), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(12), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(13), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(14), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(15), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(16), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(17), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(18), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(19), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(20), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(21), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(22), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(23), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(24), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(25), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(26), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(27), errorMessage, fallback);
            }
            if (errorType.equals("androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR")) {
                return (CredentialError) ExceptionFactory.wrapException(new DomErrorCode(28), errorMessage, fallback);
            }
            // Throwing and catching here routes every unmatched type to the generic
            // CreateException; an UnsupportedCredentialException thrown inside wrapException would
            // take the same route.
            throw new UnsupportedCredentialException();
        } catch (UnsupportedCredentialException exception) {
            return new CreateException(errorType, errorMessage);
        }
    }

    /**
     * Requires bearer_token, tenant_id, account_id, app_account_token and expires_at; a missing
     * key throws JSONException and a bad timestamp throws from Instant.parse. session_id is
     * optional, but if the key exists it must pass requireSessionId. The token must be 32 to 512
     * chars, otherwise it throws IllegalArgumentException("Failed requirement."); for example a
     * 20-char token fails even when not expired. The session must also expire strictly after now,
     * otherwise SessionMissingException is thrown.
     */
    public static final Session parseSession(JSONObject value, Instant now) throws JSONException {
        String bearerToken = value.getString("bearer_token");
        Checks.checkNotNullExpressionValue(bearerToken, "getString(...)");

        String tenantId = value.getString("tenant_id");
        Checks.checkNotNullExpressionValue(tenantId, "getString(...)");

        String accountId = value.getString("account_id");
        Checks.checkNotNullExpressionValue(accountId, "getString(...)");

        String appAccountToken = value.getString("app_account_token");
        Checks.checkNotNullExpressionValue(appAccountToken, "getString(...)");

        Instant expiresAt = Instant.parse(value.getString("expires_at"));
        Checks.checkNotNullExpressionValue(expiresAt, "parse(...)");

        // A key holding JSON null makes opt return the JSONObject.NULL sentinel, which is not a
        // String, so requireSessionId throws instead of treating the id as absent.
        Object sessionIdValue = value.has("session_id") ? requireSessionId(value.opt("session_id")) : null;

        Session session = new Session(bearerToken, tenantId, accountId, appAccountToken, expiresAt, (String) sessionIdValue);
        int tokenLength = bearerToken.length();
        if (32 <= tokenLength && tokenLength < 513) {
            // isAfter is strict, so an expiry equal to now already counts as expired.
            if (expiresAt.isAfter(now)) {
                return session;
            }
            throw new SessionMissingException("halo_account_session_expired");
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * The key must be one of ReceiptProof.requiredProofKeys, otherwise it throws
     * IllegalStateException even when the receipt is null. A null receipt or a missing key reads
     * as false.
     */
    public static final boolean readReceiptFlag(JSONObject receipt, String key) {
        if (!ReceiptProof.requiredProofKeys.contains(key)) {
            throw new IllegalStateException("sdpn_android_receipt_key_unread");
        }
        return receipt != null && receipt.optBoolean(key, false);
    }

    /**
     * Reads a device receipt record from required string fields, a receipt object and an ISO-8601
     * expires_at; any missing field throws JSONException. Unlike parseSession, no expiry check is
     * made here, so an expired record still parses.
     */
    public static HaloEmpiricalReceiptRecord parseDeviceReceipt(JSONObject json) throws JSONException {
        String deviceId = json.getString("device_id");
        Checks.checkNotNullExpressionValue(deviceId, "getString(...)");

        String tenantId = json.getString("tenant_id");
        Checks.checkNotNullExpressionValue(tenantId, "getString(...)");

        String agentNodeId = json.getString("agent_node_id");
        Checks.checkNotNullExpressionValue(agentNodeId, "getString(...)");

        String policyBindingSha256 = json.getString("policy_binding_sha256");
        Checks.checkNotNullExpressionValue(policyBindingSha256, "getString(...)");

        String providerKeyId = json.getString("provider_key_id");
        Checks.checkNotNullExpressionValue(providerKeyId, "getString(...)");

        // Decoded with the URL-safe base64 alphabet, which throws IllegalArgumentException on '+'
        // or '/'. The result must be exactly 32 bytes; for example 43 unpadded chars decode to 32
        // bytes, while 44 chars without padding do not.
        byte[] providerKeySeed = Base64.getUrlDecoder().decode(json.getString("provider_key_seed"));
        if (providerKeySeed.length != 32) {
            throw new IllegalArgumentException("sdpn_android_provider_key_seed_invalid");
        }

        JSONObject receipt = json.getJSONObject("receipt");
        Checks.checkNotNullExpressionValue(receipt, "getJSONObject(...)");

        Instant expiresAt = Instant.parse(json.getString("expires_at"));
        Checks.checkNotNullExpressionValue(expiresAt, "parse(...)");

        return new HaloEmpiricalReceiptRecord(deviceId, tenantId, agentNodeId, policyBindingSha256, providerKeyId, providerKeySeed, receipt, expiresAt);
    }

    /**
     * Looks up a color state list through a cache keyed by (Resources, Theme), then by resource
     * id. A cached entry is reused only while its stored configuration equals the current one and
     * its theme hash matches (0 stands for a null theme); otherwise it is removed. On a miss,
     * inflated XML results are cached, and plain colors or inflation failures fall through to
     * Resources.getColorStateList(id, theme).
     */
    public static ColorStateList getColorStateListCompat(Context context, int colorRes) {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ColorCacheKey cacheKey = new ColorCacheKey(resources, theme);
        Object lock = ResourceCaches.cacheLock;
        ColorStateList cachedColor = null;

        // The lock is held only while reading or writing the shared cache and is released during
        // inflation, so two threads missing at once may each inflate and append.
        synchronized (lock) {
            SparseArray colorArray = (SparseArray) ResourceCaches.colorStateCaches.get(cacheKey);
            if (colorArray != null && colorArray.size() > 0) {
                ColorCacheEntry cachedItem = (ColorCacheEntry) colorArray.get(colorRes);
                if (cachedItem != null) {
                    boolean sameConfig = cachedItem.configuration.equals(resources.getConfiguration());
                    boolean sameTheme = (theme == null && cachedItem.themeHash == 0) || (theme != null && cachedItem.themeHash == theme.hashCode());

                    if (sameConfig && sameTheme) {
                        cachedColor = cachedItem.value;
                    } else {
                        colorArray.remove(colorRes);
                    }
                }
            }
        }

        ColorStateList result;
        if (cachedColor != null) {
            result = cachedColor;
        } else {
            ThreadLocal tempValueHolder = ResourceCaches.tempTypedValue;
            // One TypedValue per thread is reused to avoid allocating on every lookup; passing
            // true to getValue resolves references first.
            TypedValue value = (TypedValue) tempValueHolder.get();
            if (value == null) {
                value = new TypedValue();
                tempValueHolder.set(value);
            }
            resources.getValue(colorRes, value, true);
            int type = value.type;

            // Plain color values are left to the framework; anything else is inflated from XML.
            if (type < 28 || type > 31) {
                XmlResourceParser parser = resources.getXml(colorRes);
                try {
                    cachedColor = ColorStateListInflater.createFromXml(resources, parser, theme);
                } catch (Exception exception) {
                    Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", exception);
                }
            }

            if (cachedColor != null) {
                synchronized (lock) {
                    SparseArray colorArray = (SparseArray) ResourceCaches.colorStateCaches.get(cacheKey);
                    if (colorArray == null) {
                        colorArray = new SparseArray();
                        ResourceCaches.colorStateCaches.put(cacheKey, colorArray);
                    }
                    // The entry stores the configuration and theme that were current at inflation;
                    // the next lookup compares against them.
                    colorArray.append(colorRes, new ColorCacheEntry(cachedColor, cacheKey.resources.getConfiguration(), theme));
                }
                result = cachedColor;
            } else {
                result = resources.getColorStateList(colorRes, theme);
            }
        }

        return result;
    }

    public static Drawable getDrawableCompat(Context context, int drawableRes) {
        // Delegates to the shared DrawableManager instance.
        return DrawableManager.get().getDrawable(context, drawableRes);
    }

    /**
     * Chooses text by precedence: an explicit primaryActionTitle wins, then the PROTECTED stage,
     * then busy, then an exact "RECONNECTING" status, then canDisconnect. Example: busy with stage
     * PROTECTED gives "Connected". statusLabel must be non-null when reached.
     */
    public static final String describeSessionState(ProtectionUiModel uiModel) {
        if (uiModel.primaryActionTitle != null) {
            return uiModel.primaryActionTitle;
        }
        if (uiModel.stage == ProtectionState.PROTECTED) {
            return "Connected";
        }
        if (uiModel.busy) {
            return "Checking protection";
        }
        if (uiModel.statusLabel.equals("RECONNECTING")) {
            return "Reconnecting";
        }
        return uiModel.canDisconnect ? "Connecting" : "Disconnected";
    }

    /**
     * Only the exact lowercase values "active", "grace_period" and "billing_retry" get their own
     * label; null, other values or different case ("ACTIVE") give "Not verified".
     */
    public static String subscriptionStatusLabel(String status) {
        String label;
        if (status != null) {
            switch (status) {
                case "active":
                    label = "Active";
                    return label;
                case "grace_period":
                    label = "Grace period";
                    return label;
                case "billing_retry":
                    label = "Billing retry";
                    return label;
            }
        }
        return "Not verified";
    }

    /**
     * API 29 and up goes through TraceApi29. Below that it reflects Trace.TRACE_TAG_APP and
     * isTagEnabled once and caches both in statics. If the lookup fails, it logs and returns
     * false, and retries on the next call. Exceptions thrown by isTagEnabled itself are unwrapped
     * and rethrown unchecked instead of returning false.
     */
    public static boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= 29) {
            return TraceApi29.isEnabled();
        }
        try {
            if (isTagEnabledMethod == null) {
                Field traceTagAppField = Trace.class.getField("TRACE_TAG_APP");
                traceTagApp = traceTagAppField.getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            return ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTagApp))).booleanValue();
        } catch (Exception exception) {
            if (exception instanceof InvocationTargetException) {
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", exception);
            return false;
        }
    }

    /**
     * Returns true only on API 30 and up when the "cn.google" system feature is present; the
     * feature lookups are cached in statics for the life of the process.
     */
    public static boolean isRestrictedDevice(Context context) {
        PackageManager pm = context.getPackageManager();
        if (hasWatchFeature == null) {
            hasWatchFeature = pm.hasSystemFeature("android.hardware.type.watch");
        }
        hasWatchFeature.booleanValue();
        if (hasCnFeature == null) {
            hasCnFeature = context.getPackageManager().hasSystemFeature("cn.google");
        }
        return hasCnFeature && Build.VERSION.SDK_INT >= 30;
    }

    /**
     * Collects the object's keys into a Set through IteratorUtils.toSet.
     */
    public static final Set keySet(JSONObject json) {
        Checks.checkNotNullParameter(json, "<this>");
        Iterator keys = json.keys();
        Checks.checkNotNullExpressionValue(keys, "keys(...)");
        Sequence keySequence = IteratorUtils.asSequence(keys);
        return IteratorUtils.toSet(keySequence);
    }

    public abstract void setBusy(boolean busy);

    public abstract void setLoading(boolean loading);

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    public abstract InputFilter[] applyInputFilters(InputFilter[] filters);

    public abstract View findViewById(int id);

    public abstract boolean isLocked();

    // Rethrows any throwable without the compiler requiring it to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // is. The declared RuntimeException return type lets callers write "throw sneakyThrow(t)"
        // so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
