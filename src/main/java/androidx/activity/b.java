/*
 * Runs one of several unrelated deferred actions as a single Runnable, with c choosing the branch
 * in run() and d holding the object that branch casts and works on. Callers post an instance to a
 * handler or executor, and a c that does not match the type of d fails with a ClassCastException
 * when run. The branches cover an emoji font load, dispatching lifecycle pause and stop events,
 * billing reconnection, credential UI launch errors, activity recreation across platform versions,
 * and handing work to VPN and queued runners.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import androidx.emoji2.text.t_2;
import androidx.emoji2.text.w_2;
import androidx.lifecycle.d0_2;
import androidx.lifecycle.u_2;

import com.google.android.gms.internal.play_billing.v1_2;
import com.google.android.gms.internal.play_billing.x0_2;
import com.lightningflow.halo.billing.PlaySubscriptionManager;
import com.lightningflow.halo.vpn.HaloVpnService;

import core.AppUtils;
import core.BillingConnection;
import credentialflow.CredentialFlowController;
import credentialui.CredentialRequestController;
import errors.UnknownDomException;
import app.fontinfo.FontInfo;
import queue.QueuedTaskRunner;
import vpn.internal.ConnectionRecorder;
import recreate.RecreationCallbacks;
import recreate.RecreationSupport;
import app.halo.common.HaloSupportUtils;
import app.telemetry.DispatchingTask;
import trace.TraceSupport;
import typeface.TypefaceSupport;
import util.BufferUtils;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

public final class b implements Runnable {
    /**
     * Selects the branch in run(); each value from 0 to 11 has its own case, and any other value
     * takes the default.
     */
    public final int c;
    /**
     * Target of the action; its required type depends on c, and it is cast without a check.
     */
    public final Object d;

    public b(int id, Object target) {
        c = id;
        d = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.c) {
            case 0:
                ((k_2) this.d).invalidateOptionsMenu();
                return;
            case 1:
                l_2.b((l_2) this.d);
                return;
            case 2:
                ((p) this.d).b();
                return;
            case 3:
                t_2 loader = (t_2) this.d;
                // The lock loader.d guards loader.h; if h is already null, the load is abandoned
                // before any font is fetched.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }
                // Any failure while fetching, mapping or parsing is caught below and passed to the
                // onFailure of loader.h instead of propagating.
                try {
                    FontInfo font = loader.c();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any result code other than 0 aborts the load; for example, a code of 1
                    // throws "fetchFonts result is not OK. (1)", which the catch then reports.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    int traceLevel = TraceSupport.apiLevel;
                    // This section is closed by the outermost finally, so it spans both typeface
                    // creation and metadata parsing.
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                    w_2 metadataRepo;
                    try {
                        androidx.emoji2.text.d_2 fontHelper = loader.c;
                        Context context = loader.a;
                        fontHelper.getClass();
                        FontInfo[] fonts = {font};
                        HaloSupportUtils.beginTrace("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = TypefaceSupport.impl.createTypeface(context, fonts, 0);
                        } finally {
                            Trace.endSection();
                        }
                        // The font file is memory-mapped separately from the Typeface, and both
                        // are required; a null from either aborts with "Unable to open file."
                        MappedByteBuffer fontBuffer = BufferUtils.mapUriToBuffer(loader.a, font.uri);
                        if (fontBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new w_2(typeface, BufferUtils.readFontMetadata(fontBuffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock because loader.h may have been
                    // cleared while the font loaded; if it is null, nobody is notified.
                    synchronized (loader.d) {
                        AppUtils loadCallback = loader.h;
                        if (loadCallback != null) {
                            loadCallback.initEmojiCompat(metadataRepo);
                        }
                    }
                    // loader.b() is called on both the success path and the failure path.
                    loader.b();
                    return;
                } catch (Throwable th) {
                    synchronized (loader.d) {
                        AppUtils failureCallback = loader.h;
                        if (failureCallback != null) {
                            failureCallback.onFailure(th);
                        }
                    }
                    loader.b();
                    return;
                }
            case 4:
                d0_2 processOwner = (d0_2) this.d;
                u_2 registry = processOwner.h;
                // When d is zero, ON_PAUSE is dispatched and e records it; ON_STOP follows only
                // when c is also zero and a pause was recorded, and f then records the stop.
                if (processOwner.d == 0) {
                    processOwner.e = true;
                    registry.d(androidx.lifecycle.m_2.ON_PAUSE);
                }
                if (processOwner.c == 0 && processOwner.e) {
                    registry.d(androidx.lifecycle.m_2.ON_STOP);
                    processOwner.f = true;
                    return;
                }
                return;
            case 5:
                PlaySubscriptionManager playSubscriptionManager = (PlaySubscriptionManager) this.d;
                // Does nothing once the manager is destroyed or the client is already ready, so a
                // late retry cannot reconnect a torn-down manager.
                if (playSubscriptionManager.destroyed || playSubscriptionManager.billingClient.isReady()) {
                    return;
                }
                BillingConnection billingConnection = playSubscriptionManager.billingClient;
                int connectionState;
                // The state is read under the client's own lock so the value is consistent with
                // concurrent updates.
                synchronized (billingConnection.lock) {
                    connectionState = billingConnection.connectionState;
                }
                // A state of 1 is reported through handleResponseCode(-1) rather than starting
                // another connect(); any other state starts a new connection.
                if (connectionState != 1) {
                    playSubscriptionManager.connect();
                    return;
                } else {
                    playSubscriptionManager.handleResponseCode(-1);
                    return;
                }
            // Both credential branches report the same error, with code 4, when the selector UI
            // cannot be launched.
            case 6:
                ((CredentialRequestController) this.d).getCallback().onError(new UnknownDomException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 4));
                return;
            case 7:
                ((CredentialFlowController) this.d).getResultCallback().onError(new UnknownDomException("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.", 4));
                return;
            case 8:
                Activity activity = (Activity) this.d;
                // An activity that is already finishing is left alone.
                if (!activity.isFinishing()) {
                    Handler handler = RecreationSupport.mainHandler;
                    Method method = RecreationSupport.relaunchMethod;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // From API 28 on, the platform recreate() is used directly.
                    if (sdkInt >= 28) {
                        activity.recreate();
                    } else {
                        // On API 26/27 the activity is relaunched through the reflected method instead of recreate()
                        boolean isLegacy = sdkInt == 26 || sdkInt == 27;
                        // Reflection is attempted only when a stop method was found and, on 26 or
                        // 27, the relaunch method as well; for example, SDK 27 with no relaunch
                        // method goes straight to the plain recreate() at the end.
                        if ((!isLegacy || method != null) && (RecreationSupport.stopMethod != null || RecreationSupport.legacyStopMethod != null)) {
                            try {
                                // A null token, a null activity thread, or any exception during
                                // reflection also ends in the plain recreate() fallback.
                                Object token = RecreationSupport.tokenField.get(activity);
                                if (token != null) {
                                    Object activityThread = RecreationSupport.threadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        // The first task is queued before the relaunch, and the
                                        // second, given the application and callbacks, is posted
                                        // in finally, so it is queued even if the relaunch throws.
                                        handler.post(new x0_2(callbacks, 8, token));
                                        try {
                                            if (isLegacy) {
                                                Boolean bool = Boolean.FALSE;
                                                // The relaunch is invoked on the activity thread
                                                // with the token, null for the other object
                                                // arguments, 0 for the int and false for the three
                                                // booleans.
                                                method.invoke(activityThread, token, null, null, 0, bool, null, null, bool, bool);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new x0_2(application, 9, callbacks));
                                        }
                                        // Returning here skips the fallback recreate(), so the
                                        // activity is restarted only once.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
            case 9:
                ConnectionRecorder connectionRecorder = (ConnectionRecorder) this.d;
                connectionRecorder.invoke();
                return;
            case 10:
                HaloVpnService haloVpnService = (HaloVpnService) this.d;
                // The connect loop runs on whichever thread executes this Runnable.
                haloVpnService.runConnectLoop();
                return;
            case 11:
                w_2 metadata = (w_2) this.d;
                ((QueuedTaskRunner) metadata.f).execute(new DispatchingTask(25, metadata));
                return;
            default:
                // Any c outside 0 to 11 lands here, and d must then be a v1_2.
                v1_2 billingTask = (v1_2) this.d;
                billingTask.getClass();
                return;
        }
    }
}
