/*
 * Dispatches a Runnable to one of many unrelated small jobs chosen by the integer code c. Most
 * jobs cast the stored object d to the type they need, make one call and return. Codes 5 and 13
 * reschedule themselves. Code 5 reposts on each animation frame while an auto-scroll continues.
 * Code 13 reposts every second on the activity's main handler unless it returns early. Code 15 is
 * the body of a socket writer thread: run names the thread, b moves the frame queue onto the
 * output stream, and a closes the socket in a finally block.
 */
package androidx.activity;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.c0_2;
import androidx.fragment.app.j_2;
import androidx.fragment.app.m_2;
import androidx.lifecycle.y_2;

import app.halo.account.AccountUpdateTask;
import app.halo.account.EntitlementPendingKeys;
import app.halo.account.EntitlementUtils;
import app.halo.account.TimeWindow;
import auth.AuthClient;
import client.ClientHandle;
import client.ClientWrapper;
import client.ConnectionHost;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.CheckCache;
import app.halo.session.Session;
import event.StatusEvent;
import app.halo.ApiClient;
import app.halo.InputChecks;
import websocket.FrameQueue;
import app.protection.WebSocketConnection;
import scroll.FlingCalculator;
import scroll.ScrollerTask;
import telemetry.TelemetryHolder;
import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;
import app.halo.ui.ProtectionUiModel;
import runtime.Checks;
import view.ViewCompatStore;
import app.vpn.AppUtils;
import vpn.Directions;
import vpn.Option;
import vpn.Options;
import vpn.PacketBuilder;
import vpn.VpnTarget;
import widget.OverflowPresenter;
import widget.ScrollableView;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLException;

import com.lightningflow.halo.HaloAccountActivity;

/**
 * Runnable that performs one of several small tasks; {@link #c} selects the task and
 * {@link #d} is the object it works on.
 */
public final class e implements Runnable {
    public final int c;
    public final Object d;

    /**
     * General constructor: d must have the type that the case for i casts it to, or run fails with
     * ClassCastException.
     */
    public e(int i, Object obj) {
        this.c = i;
        this.d = obj;
    }

    /** Closes the connection's socket, reporting a failure to the connection. */
    public void a() {
        // Any IOException from close goes to onFailure instead of escaping, so calling this from
        // the finally block in run cannot throw.
        WebSocketConnection webSocketConnection = (WebSocketConnection) this.d;
        try {
            Socket socket = webSocketConnection.socket;
            // socket may be null, in which case there is nothing to close.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            webSocketConnection.onFailure(e);
        }
    }

    /** Writes queued frames until interrupted, then writes whatever is still queued. */
    public void b() throws IOException {
        WebSocketConnection webSocketConnection = (WebSocketConnection) this.d;
        FrameQueue frameQueue = webSocketConnection.frameQueue;
        try {
            // If the interrupt flag is seen here, the loop ends without draining; only an
            // interrupt that arrives while take is waiting reaches the drain in the catch below.
            while (!Thread.interrupted()) {
                // take blocks until a frame is queued. Each buffer is written from index 0 up to
                // its limit out of its backing array, so it must be array-backed and its position
                // is ignored. Flushing after each frame sends it at once.
                ByteBuffer byteBuffer = (ByteBuffer) frameQueue.queue.take();
                webSocketConnection.output.write(byteBuffer.array(), 0, byteBuffer.limit());
                webSocketConnection.output.flush();
            }
        } catch (InterruptedException interrupted) {
            // The remaining frames are read by iteration without being removed, so frames already
            // queued at the interrupt still reach the stream.
            for (ByteBuffer byteBuffer2 : (LinkedBlockingQueue<ByteBuffer>) frameQueue.queue) {
                webSocketConnection.output.write(byteBuffer2.array(), 0, byteBuffer2.limit());
                webSocketConnection.output.flush();
            }
            // The InterruptedException cleared the interrupt status; setting it again lets code
            // further up the stack see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fixes the task code to 15, the socket writer, for the given connection.
     */
    public e(WebSocketConnection webSocketConnection, WebSocketConnection webSocketConnection2) {
        this.c = 15;
        this.d = webSocketConnection;
    }

    @Override
    public final void run() {
        int i = this.c;
        // Code 3 is handled in the else branch at the end; every other code goes through the
        // switches.
        if (i != 3) {
            switch (i) {
                case 0:
                    try {
                        k_2.d((k_2) this.d);
                        return;
                    } catch (IllegalStateException e) {
                        // Only an IllegalStateException with exactly this message is swallowed, so
                        // the call is dropped silently once state has been saved; any other
                        // IllegalStateException is rethrown.
                        if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                            return;
                        }
                        throw e;
                    }
                case 1:
                    j_2 dismissibleFragment = (j_2) this.d;
                    dismissibleFragment.U.onDismiss(dismissibleFragment.c0);
                    return;
                case 2:
                    if (((m_2) this.d).I != null) {
                        m_2 fragmentHost = (m_2) this.d;
                        Objects.requireNonNull(fragmentHost.d());
                        return;
                    }
                    return;
                default:
                    switch (i) {
                        case 4:
                            Object pendingValue;
                            // The pending value is taken, and f reset to y_2.k, while the lock on
                            // a is held. i is called only after the lock is released, so i runs
                            // without holding it.
                            synchronized (((y_2) this.d).a) {
                                pendingValue = ((y_2) this.d).f;
                                ((y_2) this.d).f = y_2.k;
                            }
                            ((y_2) this.d).i(pendingValue);
                            return;
                        case 6:
                            ((ClientWrapper) this.d).reconnect();
                            return;
                        case 7:
                            // Only a log line naming the client's runtime class is written here.
                            AuthClient authClient = ((ClientWrapper) ((TelemetryHolder) this.d).payload).client;
                            authClient.log(authClient.getClass().getName().concat(" disconnecting because it was signed out."));
                            return;
                        case 8:
                            ((ConnectionHost) this.d).events.post(new StatusEvent(4, null, null));
                            return;
                        case 9:
                            throw null;
                        case 10:
                            Directions directions = (Directions) this.d;
                            PacketBuilder packetBuilder = directions.builder;
                            // Flags are cleared before option 24 is set to Options.DEFAULT, and
                            // that same DEFAULT option is then applied to directions.
                            packetBuilder.setFlags(0);
                            Option option = Options.DEFAULT;
                            packetBuilder.setOption(24, option);
                            directions.apply(option);
                            return;
                        case 11:
                            ScrollableView scrollableView = (ScrollableView) this.d;
                            // Dropping the background and then calling drawableStateChanged makes
                            // the view recompute its drawable state without it.
                            scrollableView.background = null;
                            scrollableView.drawableStateChanged();
                            return;
                        case 12:
                            // A missing menu view or a missing presenter makes this a no-op.
                            ActionMenuView actionMenuView = ((Toolbar) this.d).c_3;
                            if (actionMenuView != null) {
                                OverflowPresenter overflowPresenter = actionMenuView.v;
                                if (overflowPresenter != null) {
                                    overflowPresenter.hideOverflowMenu();
                                    return;
                                }
                                return;
                            }
                            return;
                        case 13:
                            ProtectionUiModel previousState = null;
                            // The refresh work runs only while hasPendingRefresh is set and the
                            // activity is neither finishing nor destroyed. The live-details
                            // refresh and the repost further down run either way, except after the
                            // early returns.
                            if (((HaloAccountActivity) this.d).hasPendingRefresh && !((HaloAccountActivity) this.d).isFinishing() && !((HaloAccountActivity) this.d).isDestroyed()) {
                                // A true result ends the tick here without reposting, which stops
                                // the one-second loop.
                                if (((HaloAccountActivity) this.d).handleSessionError()) {
                                    return;
                                }
                                HaloTunnelProofSnapshot proofSnapshot = HaloTunnelProofStore.get();
                                // A proof snapshot is kept only if it reports the stage "stopped",
                                // an inactive service and a failure reason that
                                // InputChecks.isValid accepts.
                                if (proofSnapshot == null || !Checks.equal(proofSnapshot.connectStage, "stopped") || proofSnapshot.serviceActive || !InputChecks.isValid(proofSnapshot.failureReason)) {
                                    proofSnapshot = null;
                                } else {
                                    HaloAccountActivity haloAccountActivity = (HaloAccountActivity) this.d;
                                    long j = proofSnapshot.proofTimestampMs;
                                    CheckCache cache = haloAccountActivity.getCheckCache();
                                    SharedPreferences prefs = cache.prefs;
                                    // A stored check time later than the proof timestamp discards
                                    // the snapshot: with proofTimestampMs 1000, a checked_at_ms of
                                    // 1500 drops it and 900 keeps it. The contains test keeps the
                                    // 0 default out of the comparison.
                                    if (prefs.contains("checked_at_ms") && prefs.getLong("checked_at_ms", 0L) > j) {
                                        proofSnapshot = null;
                                    }
                                }
                                // With a usable snapshot and a session, the proof store is cleared
                                // before the subscription-ended path runs, and the tick returns
                                // without reposting.
                                if (proofSnapshot != null && ((HaloAccountActivity) this.d).session != null) {
                                    HaloTunnelProofStore.clear();
                                    HaloAccountActivity.handleSubscriptionEnded((HaloAccountActivity) this.d, proofSnapshot.failureReason, 3);
                                    return;
                                }
                                HaloAccountActivity haloAccountActivity2 = (HaloAccountActivity) this.d;
                                long currentTimeMillis = System.currentTimeMillis();
                                TimeWindow timeWindow = haloAccountActivity2.recheckWindow;
                                String str = haloAccountActivity2.activationStatus;
                                Instant instant = haloAccountActivity2.expiresAt;
                                // An account update is considered only when the recheck window is
                                // not consumed, its expiresAt has passed, and
                                // EntitlementUtils.isStatusExpired judges the status and expiry
                                // instant expired at the current time.
                                if (!timeWindow.consumed && currentTimeMillis >= timeWindow.expiresAt && EntitlementUtils.isStatusExpired(str, instant, Instant.ofEpochMilli(currentTimeMillis))) {
                                    Session session = haloAccountActivity2.session;
                                    if (session != null) {
                                        ActivationStore activationStore = haloAccountActivity2.activationStore;
                                        if (activationStore == null) {
                                            // activationStore must be set before ticks reach this
                                            // point; a null value fails here.
                                            Checks.throwUninitialized("activationStore");
                                            throw null;
                                        }
                                        Activation activation = activationStore.current();
                                        if (activation != null) {
                                            ApiClient apiClient = haloAccountActivity2.apiClient;
                                            // With no activation or no apiClient, nothing is
                                            // queued and the window is left unchanged, so a later
                                            // tick can try again.
                                            if (apiClient != null) {
                                                TimeWindow timeWindow2 = haloAccountActivity2.recheckWindow;
                                                // Marking the window consumed blocks this branch on
                                                // later ticks while the flag stays true. The next
                                                // expiry is now plus the current interval, and the
                                                // interval doubles up to 300000 ms: an issuedAt of
                                                // 1000 gives expiresAt now+1000 and issuedAt 2000,
                                                // while 200000 becomes 300000 rather than 400000.
                                                timeWindow2.consumed = true;
                                                long j2 = timeWindow2.issuedAt;
                                                timeWindow2.expiresAt = currentTimeMillis + j2;
                                                timeWindow2.issuedAt = Math.min(300000L, j2 * 2);
                                                // The update task runs on backgroundExecutor rather
                                                // than on the handler thread that runs this tick.
                                                haloAccountActivity2.backgroundExecutor.execute(new AccountUpdateTask(apiClient, activation, haloAccountActivity2, session));
                                            }
                                        }
                                    }
                                }
                                String str2 = ((HaloAccountActivity) this.d).lastError;
                                HaloTunnelProofSnapshot proofSnapshot2 = HaloTunnelProofStore.get();
                                Set set = EntitlementPendingKeys.KEYS;
                                // The two progress messages are cleared and the screen re-rendered
                                // only when a snapshot exists and isKillSwitchSafe accepts it at
                                // the current time; any other lastError is left as it is.
                                if ((proofSnapshot2 == null || !HaloTunnelProofSnapshot.isKillSwitchSafe(proofSnapshot2, System.currentTimeMillis())) ? false : true) {
                                    if (Checks.equal(str2, "Securing your connection…") || Checks.equal(str2, "Recovering your secure connection…")) {
                                        ((HaloAccountActivity) this.d).lastError = null;
                                        ((HaloAccountActivity) this.d).renderState();
                                    }
                                }
                                ProtectionUiModel screenState = ((HaloAccountActivity) this.d).buildScreenState();
                                // The newly built state and the shown state are both copied with
                                // the same mask before they are compared. A null currentState
                                // leaves previousState null. renderState runs only when
                                // Checks.equal reports a difference, so a tick with nothing new
                                // draws nothing.
                                ProtectionUiModel screenCopy = ProtectionUiModel.copy(screenState, 8387071);
                                ProtectionUiModel shownState = ((HaloAccountActivity) this.d).currentState;
                                if (shownState != null) {
                                    previousState = ProtectionUiModel.copy(shownState, 8387071);
                                }
                                if (!Checks.equal(screenCopy, previousState)) {
                                    ((HaloAccountActivity) this.d).renderState();
                                }
                            }
                            // Live details refresh on every tick that reaches this point while the
                            // activity is alive, whether or not hasPendingRefresh is set. The
                            // repost that follows schedules this same runnable one second later
                            // with no condition.
                            if (!((HaloAccountActivity) this.d).isFinishing() && !((HaloAccountActivity) this.d).isDestroyed()) {
                                ((HaloAccountActivity) this.d).refreshLiveDetails();
                            }
                            ((HaloAccountActivity) this.d).mainHandler.postDelayed(this, 1000L);
                            return;
                        case 14:
                            // Any Exception from the wrapped runnable is logged under the Executor
                            // tag instead of propagating out of run; Errors still propagate.
                            try {
                                ((Runnable) this.d).run();
                                return;
                            } catch (Exception e2) {
                                AppUtils.error("Executor", "Background execution failure.", e2);
                                return;
                            }
                        case 15:
                            // Adding the thread id to the name keeps writer threads of separate
                            // connections apart.
                            Thread.currentThread().setName("WebSocketWriteThread-" + Thread.currentThread().getId());
                            try {
                                b();
                                return;
                            } catch (IOException e3) {
                                // Only SSL failures are reported through onFailure. Every
                                // IOException closes the frame queue, and the finally block closes
                                // the socket on every path.
                                if (e3 instanceof SSLException) {
                                    ((WebSocketConnection) this.d).onFailure(e3);
                                }
                                ((WebSocketConnection) this.d).frameQueue.close();
                                return;
                            } finally {
                                a();
                            }
                        // Case 5 sits below default, but Java matches case labels by value, so
                        // code 5 still lands there; default takes code 16 and any other unmatched
                        // code.
                        default:
                            Object obj2 = ((TelemetryHolder) this.d).payload;
                            return;
                        case 5:
                            ScrollableView scrollableView2 = ((ScrollerTask) this.d).view;
                            FlingCalculator flingCalculator = ((ScrollerTask) this.d).calc;
                            // Nothing happens once active is false, and with no repost the frame
                            // loop ends.
                            if (((ScrollerTask) this.d).active) {
                                // On the first frame the calculator starts at the current
                                // animation time with velocity 0.5. endTime -1 passes the endTime
                                // <= 0 test below, so the scroll cannot time out until an end is
                                // set.
                                if (((ScrollerTask) this.d).justStarted) {
                                    ((ScrollerTask) this.d).justStarted = false;
                                    flingCalculator.startTime = AnimationUtils.currentAnimationTimeMillis();
                                    flingCalculator.endTime = -1L;
                                    flingCalculator.lastTime = flingCalculator.startTime;
                                    flingCalculator.velocity = 0.5f;
                                }
                                // The scroll continues while no end time is set, or while the end
                                // time plus timeout has not yet passed, and only while
                                // canScrollFurther agrees. Otherwise active is cleared and no
                                // repost happens.
                                if ((flingCalculator.endTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= flingCalculator.endTime + flingCalculator.timeout) && ((ScrollerTask) this.d).canScrollFurther()) {
                                    // A pending cancel is sent once, as a synthetic ACTION_CANCEL
                                    // at (0, 0). The event is recycled afterwards, as events from
                                    // MotionEvent.obtain must be.
                                    if (((ScrollerTask) this.d).cancelPending) {
                                        ((ScrollerTask) this.d).cancelPending = false;
                                        long uptimeMillis = SystemClock.uptimeMillis();
                                        MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                                        scrollableView2.onTouchEvent(obtain);
                                        obtain.recycle();
                                    }
                                    // lastTime is 0 only if the start step never ran, because
                                    // justStarted sets it to the start time.
                                    if (flingCalculator.lastTime == 0) {
                                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                                    }
                                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                                    float interpolate = flingCalculator.interpolate(currentAnimationTimeMillis);
                                    long j3 = currentAnimationTimeMillis - flingCalculator.lastTime;
                                    flingCalculator.lastTime = currentAnimationTimeMillis;
                                    ((ScrollerTask) this.d).list.scrollListBy((int) (j3 * (interpolate * 4.0f + -4.0f * interpolate * interpolate) * flingCalculator.scrollSpeed));
                                    WeakHashMap weakHashMap = ViewCompatStore.tagMap;
                                    // Reposting itself for the next animation frame continues the
                                    // scroll loop.
                                    scrollableView2.postOnAnimation(this);
                                    return;
                                }
                                ((ScrollerTask) this.d).active = false;
                                return;
                            }
                            return;
                    }
            }
        } else {
            ((c0_2) this.d).y(true);
        }
    }

    /**
     * Fixes the task code to 9 and stores the target in d.
     */
    public e(ClientHandle clientHandle, VpnTarget vpnTarget2) {
        this.c = 9;
        this.d = vpnTarget2;
    }

    /**
     * Code 16 has no case of its own and falls to the default branch.
     */
    public e(TelemetryHolder telemetryHolder, int i) {
        this.c = 16;
        this.d = telemetryHolder;
    }
}
