/*
 * A one-argument function object whose e() does one of several actions picked by caseIndex, using
 * the receiver given to the superclass, cast to a different type in each case. Cases 0 to 3 save a
 * Session to a SessionStore, 4, 6 and 7 open a link on the activity, and 8 to 13 and the default
 * bind a socket to a Network. Case 14 turns a VPN connection failure into a ReconnectAction; all
 * other cases return Unit. Anything thrown is passed on unchanged through sneakyThrow.
 */
package app.halo.account;

import android.net.Network;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.vpn.HaloVpnService;

import app.halo.InputChecks;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import vpn.internal.ReconnectAction;
import vpn.internal.RecoveryAction;
import vpn.internal.RetryPolicy;

import app.halo.session.Session;
import app.halo.session.SessionStore;

import app.halo.ui.ConnectionFailure;

import app.common.util.AppUtils;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Objects;

// Function adapter whose behaviour is selected by caseIndex.
public final class VpnCallbackAdapter extends c4.g_2 implements b4.l_2 {
    /**
     * Values 0 to 14 have their own case; any other value binds a DatagramSocket, the same as the
     * odd-numbered socket cases.
     */
    public final int caseIndex;

    /**
     * arity, receiver, owner, name and signature go to the superclass; only caseIndex is kept
     * here.
     */
    public VpnCallbackAdapter(int arity, Object receiver, Class owner, String name, String signature, int caseIndex) {
        super(arity, receiver, owner, name, signature);
        this.caseIndex = caseIndex;
    }

    @Override
    public final Object e(Object obj) {
        try {
            switch (this.caseIndex) {
                case 0:
                    ((SessionStore) this.d).save((Session) obj);
                    return Unit.INSTANCE;
                case 1:
                    ((SessionStore) this.d).save((Session) obj);
                    return Unit.INSTANCE;
                case 2:
                    ((SessionStore) this.d).save((Session) obj);
                    return Unit.INSTANCE;
                case 3:
                    ((SessionStore) this.d).save((Session) obj);
                    return Unit.INSTANCE;
                case 4: {
                    String link = (String) obj;
                    // A null link throws here, before openLink is reached.
                    Intrinsics.checkNotNullParameter(link, "p0");
                    ((HaloAccountActivity) this.d).openLink(link);
                    return Unit.INSTANCE;
                }
                case 5: {
                    String key = (String) obj;
                    Intrinsics.checkNotNullParameter(key, "p0");
                    ((Map) ((HaloAccountActivity) this.d).plansById).get(key);
                    return Unit.INSTANCE;
                }
                case 6: {
                    String link = (String) obj;
                    Intrinsics.checkNotNullParameter(link, "p0");
                    ((HaloAccountActivity) this.d).openLink(link);
                    return Unit.INSTANCE;
                }
                case 7: {
                    String link = (String) obj;
                    Intrinsics.checkNotNullParameter(link, "p0");
                    ((HaloAccountActivity) this.d).openLink(link);
                    return Unit.INSTANCE;
                }
                case 8:
                    ((Network) this.d).bindSocket((Socket) obj);
                    return Unit.INSTANCE;
                case 9:
                    ((Network) this.d).bindSocket((DatagramSocket) obj);
                    return Unit.INSTANCE;
                case 10:
                    ((Network) this.d).bindSocket((Socket) obj);
                    return Unit.INSTANCE;
                case 11:
                    ((Network) this.d).bindSocket((DatagramSocket) obj);
                    return Unit.INSTANCE;
                case 12:
                    ((Network) this.d).bindSocket((Socket) obj);
                    return Unit.INSTANCE;
                case 13:
                    ((Network) this.d).bindSocket((DatagramSocket) obj);
                    return Unit.INSTANCE;
                case 14: {
                    Throwable err = (Throwable) obj;
                    Intrinsics.checkNotNullParameter(err, "p0");
                    HaloVpnService haloVpnService = (HaloVpnService) this.d;
                    h4.e codeRegex = HaloVpnService.FAILURE_CODE_REGEX;
                    Objects.requireNonNull(haloVpnService);
                    // httpStatus may be null when no status is found in the cause chain; usesHalo
                    // records whether an API failure is among the causes.
                    String failureCodeOf = HaloVpnService.failureCodeOf(err);
                    h4.e snakeCase = ConnectionFailure.snakeCasePattern;
                    Integer httpStatus = AppUtils.findCauseStatusCode(err);
                    h4.e codeRegex2 = HaloVpnService.FAILURE_CODE_REGEX;
                    boolean usesHalo = RetryPolicy.hasApiFailureCause(err);
                    // Ordinary failures go straight to the retry decision; account and session
                    // failures are classified first and may end the session.
                    if (!InputChecks.isAccountErrorCode(failureCodeOf)
                            && !failureCodeOf.equals("halo_subscription_owned_by_other_account")
                            && !h4.f_2.A0(failureCodeOf, ':').equals("halo_entitlement_not_current")) {
                        if (!failureCodeOf.equals("halo_account_session_missing")
                                && !failureCodeOf.equals("halo_account_session_invalid")
                                && !failureCodeOf.equals("halo_account_session_expired")
                                && !RetryPolicy.isCustodyEvent(failureCodeOf)
                                && (!usesHalo || !RetryPolicy.isExcludedReason(failureCodeOf))
                                && !RetryPolicy.isForbiddenSdpnReason(failureCodeOf, httpStatus)) {
                            // On this path the result is only ever RETRY or HOLD, never
                            // END_SESSION.
                            return RetryPolicy.isRetryable(failureCodeOf, httpStatus, usesHalo, 4) ? ReconnectAction.RETRY : ReconnectAction.HOLD;
                        }
                    }
                    // For account, session and policy failures, any classification other than
                    // RETRY ends the session; a RETRY still has to pass isRetryable.
                    if (RetryPolicy.classifyFailure(failureCodeOf, httpStatus, usesHalo) != RecoveryAction.RETRY) {
                        return ReconnectAction.END_SESSION;
                    }
                    return RetryPolicy.isRetryable(failureCodeOf, httpStatus, usesHalo, 4) ? ReconnectAction.RETRY : ReconnectAction.HOLD;
                }
                default:
                    ((Network) this.d).bindSocket((DatagramSocket) obj);
                    return Unit.INSTANCE;
            }
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping it.
            throw sneakyThrow(t);
        }
    }

    // Lets checked exceptions from bindSocket pass through e(), which declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at run time, so the throwable is thrown as is and the method
        // never returns normally.
        throw (T) thrown;
    }
}
