/*
 * Turns a failure reason string, an optional HTTP status and whether the session was connected
 * into retry, reconnect, stop or intent-clearing decisions, and computes randomized backoff
 * delays. The three-argument isRetryable is the core: classifyFailure calls it directly,
 * isRetryableOperation and shouldReconnect go through the mask overload, and it leans on the
 * smaller reason predicates plus reason sets held by HaloVpnService, EmpiricalCodec and
 * InputChecks. These static rules read no fields. Instances carry only kind, which picks the clock
 * and whether profile-install results are logged; a span-aware text deletion helper sits
 * alongside.
 */
package vpn.internal;

import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;

import androidx.emoji2.text.z_2;
import androidx.lifecycle.p0_2;
import androidx.lifecycle.s0_2;

import app.halo.ApiException;
import app.halo.HaloException;
import app.halo.InputChecks;
import app.protection.EmpiricalCodec;

import com.lightningflow.halo.vpn.HaloVpnService;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class RetryPolicy implements s4.a_2, s0_2, y0.d_2 {
    public static RetryPolicy instance;
    /**
     * Selects instance behaviour: 5 makes currentTime use elapsedRealtime, 10 makes h and i log
     * nothing, and any other value takes the default branches.
     */
    public final int kind;

    public RetryPolicy(int kind) {
        this.kind = kind;
    }

    /**
     * Retryable failures, by the three-argument isRetryable, come first; otherwise the three
     * account-session reasons stop but keep the intent, and any other reason stops and clears it.
     * Example: status 503 yields RETRY before the reason is read, while a non-retryable failure
     * reaches the switch, where a null reason would throw NullPointerException.
     */
    public static RecoveryAction classifyFailure(String reason, Integer httpStatus, boolean wasConnected) {
        if (isRetryable(reason, httpStatus, wasConnected)) {
            return RecoveryAction.RETRY;
        }
        switch (reason) {
            case "halo_account_session_missing":
            case "halo_account_session_invalid":
            case "halo_account_session_expired":
                return RecoveryAction.STOP_KEEP_INTENT;
            default:
                return RecoveryAction.STOP_CLEAR_INTENT;
        }
    }

    /**
     * Removes text around a collapsed cursor only when the range overlaps at least one z_2 span;
     * each overlapping span is then deleted whole and the result is true. Lengths count chars, or
     * code points when inCodePoints is set, and a null editable, a negative length, a selection, a
     * broken surrogate pair or a span-free range each return false without editing.
     */
    public static boolean deleteSurroundingText(s0.b inputConnection, Editable editable, int beforeLength,
            int afterLength, boolean inCodePoints) {
        if (editable != null && beforeLength >= 0 && afterLength >= 0) {
            int start = Selection.getSelectionStart(editable);
            int end = Selection.getSelectionEnd(editable);
            // -1 means the editable has no cursor; equal ends mean nothing is selected.
            if (start != -1 && end != -1 && start == end) {
                int deleteEnd;
                if (inCodePoints) {
                    // Step back over whole code points; -1 marks a broken surrogate pair.
                    int remaining = Math.max(beforeLength, 0);
                    int textLength = editable.length();
                    backward: {
                        // remaining counts code points still to pass; start moves left one char
                        // per step, and a low surrogate sets awaitingHigh so the next char must be
                        // its high half before the count drops. Example: text a plus one emoji
                        // pair, cursor 3, beforeLength 1: index 2 is low, index 1 high, so start
                        // ends at 1. Hitting the text start mid-pair is invalid, otherwise start
                        // stops at 0.
                        if (start >= 0 && textLength >= start && remaining >= 0) {
                            invalidBackward: while (true) {
                                boolean awaitingHigh = false;
                                while (true) {
                                    if (remaining == 0) {
                                        break backward;
                                    }
                                    if (--start < 0) {
                                        if (awaitingHigh) {
                                            break invalidBackward;
                                        }
                                        start = 0;
                                        break backward;
                                    }
                                    char charAt = editable.charAt(start);
                                    if (awaitingHigh) {
                                        if (!Character.isHighSurrogate(charAt)) {
                                            break invalidBackward;
                                        }
                                        remaining--;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt)) {
                                        remaining--;
                                        continue;
                                    }
                                    if (Character.isHighSurrogate(charAt)) {
                                        break invalidBackward;
                                    }
                                    awaitingHigh = true;
                                }
                            }
                        }
                        // Reached by breaking out of invalidBackward (a high surrogate met first,
                        // or a low one without its high half) or when the cursor lies outside the
                        // text.
                        start = -1;
                    }
                    // Step forward over whole code points; -1 marks a broken surrogate pair.
                    int remainingAfter = Math.max(afterLength, 0);
                    deleteEnd = editable.length();
                    forward: {
                        // Mirror of the backward walk: end moves right, a high surrogate must be
                        // followed by a low one, and running off the end leaves deleteEnd at the
                        // text length unless a pair was half-read; a lone low surrogate is
                        // invalid.
                        if (end >= 0 && deleteEnd >= end && remainingAfter >= 0) {
                            invalidForward: while (true) {
                                boolean awaitingLow = false;
                                while (true) {
                                    if (remainingAfter == 0) {
                                        // All requested code points were passed, so the range ends
                                        // where end stopped.
                                        deleteEnd = end;
                                        break forward;
                                    }
                                    if (end >= deleteEnd) {
                                        if (awaitingLow) {
                                            break invalidForward;
                                        }
                                        break forward;
                                    }
                                    char charAt = editable.charAt(end);
                                    if (awaitingLow) {
                                        if (!Character.isLowSurrogate(charAt)) {
                                            break invalidForward;
                                        }
                                        remainingAfter--;
                                        end++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(charAt)) {
                                        remainingAfter--;
                                        end++;
                                        continue;
                                    }
                                    if (Character.isLowSurrogate(charAt)) {
                                        break invalidForward;
                                    }
                                    end++;
                                    awaitingLow = true;
                                }
                            }
                        }
                        deleteEnd = -1;
                    }
                    // An invalid bound on either side cancels the whole deletion.
                    if (start == -1 || deleteEnd == -1) {
                        return false;
                    }
                } else {
                    // Char counts are only clamped to the text: cursor 5, before 2, after 3 in a
                    // 6-char text gives 3..6, even if that splits a surrogate pair.
                    start = Math.max(start - beforeLength, 0);
                    deleteEnd = Math.min(end + afterLength, editable.length());
                }
                // Nothing is deleted unless a z_2 span overlaps the range; the range then grows to
                // cover every such span from its start to its end.
                z_2[] spans = editable.getSpans(start, deleteEnd, z_2.class);
                if (spans != null && spans.length > 0) {
                    for (z_2 span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        start = Math.min(spanStart, start);
                        deleteEnd = Math.max(spanEnd, deleteEnd);
                    }
                    // Span bounds can widen the range, so it is clamped to the text again before
                    // the single delete.
                    int from = Math.max(start, 0);
                    int to = Math.min(deleteEnd, editable.length());
                    inputConnection.beginBatchEdit();
                    editable.delete(from, to);
                    inputConnection.endBatchEdit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as an element of the sequence built from error with the g4 objects and
     * i0.d_2(20) is an ApiException or HaloException, and false once that sequence is exhausted.
     */
    public static boolean hasApiFailureCause(Throwable error) {
        i0.d_2 nextCause = new i0.d_2(20);
        g4.c_2 causes = new g4.c_2(new g4.i_2(0, error), nextCause, 1);
        for (Iterator iterator = new g4.m_2(causes).iterator(); iterator.hasNext();) {
            Throwable cause = (Throwable) iterator.next();
            if (cause instanceof ApiException || cause instanceof HaloException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every test uses the A0(':') form of reason. The not-excluded tests run first, so a reason
     * passing the h0 check for sdpn_android_ or listed in RECOVERABLE_REASONS stays not excluded
     * even if a later test would match; after that, CONNECTED_TERMINAL_REASONS, the
     * sdpn_/credential/_replayed combination, any CONNECTED_TERMINAL_SUFFIXES entry and the
     * _inactive e0 check each mark it excluded.
     */
    public static boolean isExcludedReason(String reason) {
        String baseReason = h4.f_2.A0(reason, ':');
        if (h4.n_2.h0(baseReason, "sdpn_android_") || HaloVpnService.RECOVERABLE_REASONS.contains(baseReason)) {
            return false;
        }
        if (HaloVpnService.CONNECTED_TERMINAL_REASONS.contains(baseReason)
                || h4.n_2.h0(baseReason, "sdpn_") && h4.f_2.i0(baseReason, "credential", false)
                        && h4.n_2.e0(baseReason, "_replayed")) {
            return true;
        }
        List suffixes = HaloVpnService.CONNECTED_TERMINAL_SUFFIXES;
        for (Object suffix : suffixes) {
            if (h4.n_2.e0(baseReason, (String) suffix)) {
                return true;
            }
        }
        return h4.n_2.e0(baseReason, "_inactive");
    }

    /**
     * The activation-changed test compares the A0(':') form, while the custody prefix test uses
     * the raw reason.
     */
    public static boolean isCustodyEvent(String reason) {
        return h4.f_2.A0(reason, ':').equals("halo_entitlement_activation_changed")
                || h4.n_2.h0(reason, "halo_account_session_custody_");
    }

    /**
     * Both tests must pass: the h0 check for the relay prefix and an e0 check for either _required
     * or _not_current.
     */
    public static boolean isCloudflareRelayReason(String reason) {
        return h4.n_2.h0(reason, "sdpn_cloudflare_relay_")
                && (h4.n_2.e0(reason, "_required") || h4.n_2.e0(reason, "_not_current"));
    }

    /**
     * Only status 403 qualifies, and a null status returns false before the reason is read; relay
     * reasons are left out, so isRetryable can still admit them.
     */
    public static boolean isForbiddenSdpnReason(String reason, Integer httpStatus) {
        return httpStatus != null && httpStatus.intValue() == 403 && h4.n_2.h0(reason, "sdpn_")
                && !isCloudflareRelayReason(reason);
    }

    /**
     * Narrows isRetryable by operation. Mask 6 leaves bit 0x10 clear, so wasConnected passes
     * through unchanged, and a connected session with a CONNECTED_RETRYABLE_REASONS entry (A0
     * form) is retried for any operation. Otherwise discovery needs a status, sync follows the
     * rules below, and any other operation is not retried.
     */
    public static boolean isRetryableOperation(String operation, String reason, Integer httpStatus,
            boolean wasConnected) {
        if (!isRetryable(reason, httpStatus, wasConnected, 6)) {
            return false;
        }
        if (wasConnected && HaloVpnService.CONNECTED_RETRYABLE_REASONS.contains(h4.f_2.A0(reason, ':'))) {
            return true;
        }
        if ("discovery".equals(operation)) {
            if (httpStatus == null) {
                return false;
            }
        } else {
            // sync refuses NON_SYNC_RETRYABLE_REASONS, then keeps transient reasons, 408, 425, 429
            // and 5xx. Example: sync with 404 and a reason in neither set returns false here even
            // when isRetryable allowed it.
            if (!"sync".equals(operation) || HaloVpnService.NON_SYNC_RETRYABLE_REASONS.contains(reason)) {
                return false;
            }
            if (!HaloVpnService.TRANSIENT_REASONS.contains(reason) && (httpStatus == null || httpStatus.intValue() != 408)
                    && (httpStatus == null || httpStatus.intValue() != 425)
                    && (httpStatus == null || httpStatus.intValue() != 429)) {
                if (httpStatus == null) {
                    return false;
                }
                int status = httpStatus;
                if (500 > status || status >= 600) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reasons are compared whole, so a reason with anything appended fails; a null status gives
     * false.
     */
    public static boolean isExpiredRefresh(String reason, Integer httpStatus) {
        return httpStatus != null && httpStatus.intValue() == 410
                && (reason.equals("sdpn_refresh_capability_expired") || reason.equals("sdpn_refresh_response_expired"))
                || httpStatus != null && httpStatus.intValue() == 409 && reason.equals("sdpn_refresh_capability_replayed");
    }

    /**
     * Applies only to a previously connected session whose failure isRetryable (mask 6) admits.
     * Statuses 408, 425, 429 and 5xx are left out, as are transient, non-sync, expired-refresh,
     * receipt-error and connected-retryable reasons, so it is true only for retryable failures
     * none of those rules covers; wasConnected false always gives false.
     */
    public static boolean shouldReconnect(String reason, Integer httpStatus, boolean wasConnected) {
        if (wasConnected && isRetryable(reason, httpStatus, wasConnected, 6)
                && (httpStatus == null || httpStatus.intValue() != 408)
                && (httpStatus == null || httpStatus.intValue() != 425)
                && (httpStatus == null || httpStatus.intValue() != 429)) {
            if (httpStatus != null) {
                int status = httpStatus;
                if (500 <= status && status < 600) {
                    return false;
                }
            }
            if (!HaloVpnService.TRANSIENT_REASONS.contains(reason)
                    && !HaloVpnService.NON_SYNC_RETRYABLE_REASONS.contains(reason)
                    && !isExpiredRefresh(reason, httpStatus)
                    && !EmpiricalCodec.receiptErrorCodes.contains(h4.f_2.A0(reason, ':'))
                    && !HaloVpnService.CONNECTED_RETRYABLE_REASONS.contains(h4.f_2.A0(reason, ':'))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Connect-phase attempts below 8 use 250 ms; attempt 8 onward, and every attempt outside the
     * connect phase, use 2000 ms.
     */
    public static long backoffBaseMillis(int attempt, boolean connectPhase) {
        if (connectPhase && attempt < 8) {
            return 250L;
        }
        return 2000L;
    }

    private final void ignoreDiagnostic() {}

    private final void ignoreResult(int code, Object data) {}

    // From the tenth attempt on: 4 to 6 minutes. Before that: random jitter up to the
    // clamped base (1..30 s), but never less than the clamped retry-after (0..120 s).
    public static long backoffDelayMillis(long baseSeconds, Long retryAfterSeconds, int attempt) {
        if (attempt >= 10) {
            // nextLong(120001) draws 0..120000 inclusive, so the result lies in 240000..360000 ms
            // and ignores baseSeconds and retryAfterSeconds.
            return ThreadLocalRandom.current().nextLong(120001L) + 240000L;
        }
        // Example: base 45 becomes 30 and base 0 becomes 1, so jitter is drawn from 0..30000 or
        // 0..1000 ms; the +1 makes the upper value reachable because nextLong excludes its bound.
        // A null retryAfterSeconds counts as 0.
        long seconds = Math.min(30L, Math.max(1L, baseSeconds));
        long millisPerSecond = 1000;
        return Math.max(ThreadLocalRandom.current().nextLong(seconds * millisPerSecond + 1L),
                i2.a_2.h(retryAfterSeconds != null ? retryAfterSeconds.longValue() : 0L, 0L, 120L) * millisPerSecond);
    }

    /**
     * All six conditions must hold and are checked left to right, so
     * InputChecks.isIntentClearingReason runs only when the others pass; STOP_KEEP_INTENT or RETRY
     * never clears.
     */
    public static boolean shouldClearIntent(String reason, boolean hasSession, boolean manualStopRequested,
            boolean autoReconnect, RecoveryAction action, boolean decisionValid) {
        return action == RecoveryAction.STOP_CLEAR_INTENT && decisionValid && hasSession && manualStopRequested
                && autoReconnect && InputChecks.isIntentClearingReason(reason);
    }

    /**
     * Core retry rule, in tiers: 408, 425, 429 and any 5xx retry whatever the reason; then account
     * errors, another account's subscription, intent-clearing reasons and
     * halo_entitlement_not_current never retry; then a long list of reason sets and checks
     * retries; only then do connection state, status and the session and custody rules decide the
     * rest.
     */
    public static boolean isRetryable(String reason, Integer httpStatus, boolean wasConnected) {
        // A null status passes this gate; 408, 425 and 429 skip the body and reach true at the
        // end.
        if ((httpStatus == null || httpStatus.intValue() != 408) && (httpStatus == null || httpStatus.intValue() != 425)
                && (httpStatus == null || httpStatus.intValue() != 429)) {
            if (httpStatus != null) {
                int status = httpStatus;
                if (500 <= status && status < 600) {
                    return true;
                }
            }
            if (!InputChecks.isAccountErrorCode(reason) && !reason.equals("halo_subscription_owned_by_other_account")
                    && !InputChecks.isIntentClearingReason(reason)
                    && !h4.f_2.A0(reason, ':').equals("halo_entitlement_not_current")) {
                // The list checks use the A0(':') form, while the account checks above and the
                // status rules below use the raw reason.
                String failureReason = h4.f_2.A0(reason, ':');
                if (HaloVpnService.TRANSIENT_REASONS.contains(failureReason)
                        || HaloVpnService.NON_SYNC_RETRYABLE_REASONS.contains(failureReason)
                        || isExpiredRefresh(failureReason, httpStatus)
                        || failureReason.equals("sdpn_refresh_capability_replayed")
                        || failureReason.equals("halo_deployment_capability_unavailable")
                        || HaloVpnService.RETRYABLE_REASONS.contains(h4.f_2.A0(failureReason, ':'))
                        || h4.n_2.h0(failureReason, "halo_") && h4.f_2.i0(failureReason, "clock", false)
                        || EmpiricalCodec.receiptErrorCodes.contains(failureReason)
                        || HaloVpnService.RECOVERABLE_REASONS.contains(failureReason)
                        || isCloudflareRelayReason(failureReason)
                        || HaloVpnService.CONNECTED_RETRYABLE_REASONS.contains(failureReason)) {
                    return true;
                }
                // From here, a connected session whose reason isExcludedReason marks, or status
                // 400 or 409, ends at false.
                if ((!wasConnected || !isExcludedReason(reason)) && (httpStatus == null || httpStatus.intValue() != 400)
                        && (httpStatus == null || httpStatus.intValue() != 409)) {
                    // Status 401 takes the else branch: it retries only reasons failing both the
                    // halo_ and sdpn_ h0 checks, or the management-request failure.
                    if (httpStatus == null || httpStatus.intValue() != 401) {
                        if (!isForbiddenSdpnReason(reason, httpStatus)) {
                            if (httpStatus != null) {
                                int status = httpStatus;
                                // Remaining 4xx statuses, 403 included when the reason is not a
                                // forbidden sdpn_ one, retry a reason failing the halo_ check, and
                                // among halo_ reasons only the management-request failure.
                                if (400 <= status && status < 500) {
                                    return !h4.n_2.h0(reason, "halo_")
                                            || h4.f_2.A0(reason, ':').equals("halo_management_request_failed");
                                }
                            }
                            // Reached with no status or a status outside 4xx and 5xx: the three
                            // account-session reasons and custody events are not retried,
                            // everything else is. A forbidden sdpn_ 403 skips all this and ends at
                            // false below.
                            switch (reason) {
                                case "halo_account_session_missing":
                                case "halo_account_session_invalid":
                                case "halo_account_session_expired":
                                    return false;
                                default:
                                    return !isCustodyEvent(reason);
                            }
                        }
                    } else if (!h4.n_2.h0(reason, "halo_") && !h4.n_2.h0(reason, "sdpn_")
                            || h4.f_2.A0(reason, ':').equals("halo_management_request_failed")) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Bit 0x10 replaces wasConnected with whether a status was given; other bits are ignored.
     * Example: mask 0x10 with status 503 counts as connected, with a null status as not connected.
     */
    public static boolean isRetryable(String reason, Integer httpStatus, boolean wasConnected, int defaultsMask) {
        if ((defaultsMask & 0x10) != 0) {
            wasConnected = httpStatus != null;
        }
        return isRetryable(reason, httpStatus, wasConnected);
    }

    /**
     * Counts consecutive expired-refresh failures: such a failure adds one, anything else resets
     * to 0. Example: 410 with sdpn_refresh_response_expired turns 2 into 3, and a later 503
     * returns 0.
     */
    public static int nextFailureCount(String reason, Integer httpStatus, int currentCount) {
        if (isExpiredRefresh(reason, httpStatus)) {
            return currentCount + 1;
        }
        return 0;
    }

    /**
     * CharSequence values are returned as they are, anything else as its toString; null throws
     * NullPointerException.
     */
    public static final CharSequence toCharSequence(Object value) {
        if (value instanceof CharSequence) {
            return (CharSequence) value;
        }
        return value.toString();
    }

    /**
     * Ignores name and returns u4.b.c on every call.
     */
    @Override
    public s4.b a(String name) {
        return u4.b.c;
    }

    /**
     * Ignores modelClass and builds a new w0.b on every call.
     */
    @Override
    public p0_2 b(Class modelClass) {
        return new w0.b();
    }

    /**
     * kind 5 reads boot-relative elapsedRealtime, which keeps counting through sleep and does not
     * move with wall-clock changes; every other kind returns currentTimeMillis, so times from the
     * two kinds can't be compared.
     */
    public long currentTime() {
        switch (kind) {
            case 5:
                return SystemClock.elapsedRealtime();
            default:
                return System.currentTimeMillis();
        }
    }

    /**
     * Kind 10 stays silent; any other kind writes one debug line under the ProfileInstaller tag.
     */
    @Override
    public void h() {
        switch (kind) {
            case 10:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    /**
     * Kind 10 logs nothing; any other kind names the result code and logs it under
     * ProfileInstaller. Unmapped codes, such as 9, log an empty message at debug level.
     */
    @Override
    public void i(int code, Object data) {
        switch (kind) {
            case 10:
                break;
            default:
                {
                    String message;
                    switch (code) {
                        case 1:
                            message = "RESULT_INSTALL_SUCCESS";
                            break;
                        case 2:
                            message = "RESULT_ALREADY_INSTALLED";
                            break;
                        case 3:
                            message = "RESULT_UNSUPPORTED_ART_VERSION";
                            break;
                        case 4:
                            message = "RESULT_NOT_WRITABLE";
                            break;
                        case 5:
                            message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                            break;
                        case 6:
                            message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                            break;
                        case 7:
                            message = "RESULT_IO_EXCEPTION";
                            break;
                        case 8:
                            message = "RESULT_PARSE_EXCEPTION";
                            break;
                        case 10:
                            message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                            break;
                        case 11:
                            message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                            break;
                        default:
                            message = "";
                            break;
                    }
                    // Codes 6, 7 and 8 log at error level with data as the Throwable, so for them
                    // data must be a Throwable or null or the cast throws ClassCastException;
                    // other codes ignore data.
                    if (code != 6 && code != 7 && code != 8) {
                        Log.d("ProfileInstaller", message);
                        break;
                    }
                    Log.e("ProfileInstaller", message, (Throwable) data);
                    break;
                }
        }
    }
}
