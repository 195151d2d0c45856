/*
 * Runs one of two account operations as a Runnable, chosen by mode: logging a session out on the
 * server, or deleting the account. Logout uses the given session or, if none is given, the one
 * loaded from the activity's pending sign-out store. It posts to the logout endpoint up to twice
 * and then clears that store. Deletion waits for the activity to report a disconnect, then posts
 * to the delete endpoint and clears the local session and activation stores. It then resets the
 * shared DeletionState.inProgress flag and hands a LogoutResult to the activity on the UI thread.
 */
package app.halo.account;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.ApiClient;
import app.halo.ApiException;
import clock.Deployment;
import app.halo.session.DeletionState;
import session.LogoutResult;
import session.Pause;
import app.halo.session.Session;
import app.halo.session.SessionStore;
import app.tasks.PostAction;
import util.StoreProvider;

import java.util.Objects;

import org.json.JSONObject;

public final class AccountTask implements Runnable {
    /**
     * May be null in logout mode, where the stored pending session is used instead; deletion mode
     * reads it without a null check.
     */
    public final Session session;
    public final HaloAccountActivity activity;
    public final ApiClient apiClient;
    public final Deployment deployment;
    // 0 logs the session out; any other value deletes the account
    public final int mode;

    public AccountTask(
            Session session,
            HaloAccountActivity activity,
            ApiClient apiClient,
            Deployment deployment,
            int mode
    ) {
        this.mode = mode;
        this.session = session;
        this.activity = activity;
        this.apiClient = apiClient;
        this.deployment = deployment;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0: {
                    Session session = this.session;
                    StoreProvider pendingSignOutStore = activity.pendingSignOutStore;
                    ApiClient apiClient1 = apiClient;
                    Deployment deployment1 = deployment;
                    if (session == null) {
                        try {
                            // A failing load is treated like an empty store, so the task ends
                            // quietly with nothing to log out.
                            session = ((SessionStore) pendingSignOutStore.get()).load();
                        } catch (Throwable loadError) {
                            session = null;
                        }
                        if (session == null) return;
                    }
                    String token = session.token;
                    int attempt = 0;
                    // Two attempts at most: each failure other than an invalid-session error
                    // sleeps 3 seconds and retries. After two such failures the loop ends without
                    // clearing anything.
                    while (attempt < 2) {
                        Throwable unwrapResult = null;
                        try {
                            ApiClient.requestJson(apiClient1, "POST", deployment1.baseUrl + "/logout", token, null, null, 24);
                        } catch (Throwable requestError) {
                            unwrapResult = requestError;
                        }
                        if (unwrapResult != null) {
                            Exception logoutApiException;
                            if (unwrapResult instanceof Exception) {
                                logoutApiException = (Exception) unwrapResult;
                            } else {
                                logoutApiException = null;
                            }
                            // An invalid-session error means the server no longer accepts the
                            // token, so it is handled like a successful logout. A Throwable that
                            // is not an Exception can never match, so it is retried.
                            if (logoutApiException == null || !HaloAccountActivity.isSessionInvalid(logoutApiException)) {
                                // If this sleep is interrupted, the InterruptedException leaves
                                // run through the outer catch.
                                Thread.sleep(3000L);
                                attempt++;
                                continue;
                            }
                        }
                        String storedToken;
                        try {
                            // The store is read again after the request because it may have
                            // changed while the request was running. A failed read gives null,
                            // which matches only when the token itself is null.
                            Session stored = ((SessionStore) pendingSignOutStore.get()).load();
                            storedToken = stored != null ? stored.token : null;
                        } catch (Throwable loadError) {
                            storedToken = null;
                        }
                        // Only clear the stored session if it still belongs to the logged-out token
                        if (Objects.equals(storedToken, token)) {
                            ((SessionStore) pendingSignOutStore.get()).clear();
                        }
                        break;
                    }
                    return;
                }
                default: {
                    LogoutResult deleteResult = LogoutResult.DELETED;
                    LogoutResult finalResult = LogoutResult.FAILED;
                    Session session1 = this.session;
                    HaloAccountActivity activity1 = this.activity;
                    ApiClient apiClient2 = apiClient;
                    Deployment deployment2 = deployment;
                    String sessionMessage = session1.message;
                    try {
                        boolean disconnected = false;
                        try {
                            // System.nanoTime is converted to milliseconds so the 20 000 ms
                            // deadline is not affected by wall-clock changes. Polling every 250 ms
                            // gives about 80 checks before giving up.
                            long disconnectWaitEndMs = System.nanoTime() / 1000000 + 20000L;
                            // Wait up to 20 seconds for the activity to report the disconnect
                            while (true) {
                                if (activity1.isDisconnected()) {
                                    disconnected = true;
                                    break;
                                }
                                if (System.nanoTime() / 1000000 >= disconnectWaitEndMs) {
                                    break;
                                }
                                Pause.INSTANCE.pause(250L);
                            }
                        } catch (Exception waitError) {
                            // Only an interrupt is absorbed: the interrupt flag is restored and
                            // the result becomes DISCONNECT_REQUIRED. Any other exception
                            // propagates after the finally block, and no result is posted.
                            if (!(waitError instanceof InterruptedException)) {
                                throw waitError;
                            }
                            Thread.currentThread().interrupt();
                        }
                        if (!disconnected) {
                            finalResult = LogoutResult.DISCONNECT_REQUIRED;
                        } else {
                            try {
                                // With no client or deployment, no request is made and the result
                                // stays FAILED.
                                if (apiClient2 != null && deployment2 != null) {
                                    String token2 = session1.token;
                                    JSONObject response = ApiClient.requestJson(apiClient2, "POST",
                                            deployment2.baseUrl.concat("/delete"), token2, null, null, 24);
                                    // The response counts as success only if it has exactly two
                                    // keys, ok and deleted, both JSON true. For example,
                                    // {"ok":true,"deleted":true} gives DELETED, while an added
                                    // third key leaves it FAILED.
                                    if (response.length() == 2) {
                                        Object jsonBool = response.opt("ok");
                                        Boolean status = Boolean.TRUE;
                                        if (Objects.equals(jsonBool, status)
                                                && Objects.equals(response.opt("deleted"), status)) {
                                            finalResult = deleteResult;
                                        }
                                    }
                                }
                            } catch (ApiException apiError) {
                                Integer statusCode = apiError.statusCode;
                                // Only HTTP 401 maps to SIGN_IN_REQUIRED; any other status, or
                                // none, keeps FAILED.
                                if (statusCode != null && statusCode.intValue() == 401) {
                                    finalResult = LogoutResult.SIGN_IN_REQUIRED;
                                }
                            } catch (Exception requestError) {
                                // Any other failure leaves the result as FAILED
                            }
                            if (finalResult == deleteResult) {
                                // Try up to three times to clear the local session and activation
                                for (int index = 1; index <= 3; index++) {
                                    boolean cleared;
                                    try {
                                        // The non-short-circuit & clears the activation store even
                                        // when clearing the session store fails. If all three
                                        // attempts fail, the result still stays DELETED.
                                        cleared = activity1.sessionStore.clear()
                                                & activity1.activationStore.clear();
                                    } catch (Throwable clearError) {
                                        cleared = false;
                                    }
                                    if (cleared) {
                                        break;
                                    }
                                }
                                if (sessionMessage != null) {
                                    // Stored only after a confirmed deletion, and only when the
                                    // session carried a message.
                                    DeletionState.deletedMessage = sessionMessage;
                                }
                            }
                        }
                    } finally {
                        // The flag is reset in finally so it is cleared whether the deletion
                        // succeeds, fails or throws.
                        DeletionState.inProgress.set(false);
                    }
                    // Code 5 and the result go to PostAction on the UI thread. This line is
                    // reached only if no exception escaped the try block.
                    activity1.runOnUiThread(new PostAction(activity1, 5, finalResult));
                    return;
                }
            }
        } catch (Throwable undeclared) {
            // run cannot declare checked exceptions, so exceptions such as InterruptedException
            // are rethrown unchanged rather than wrapped.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter lets the compiler accept the throw; the
        // RuntimeException return type is never actually returned.
        throw (T) thrown;
    }
}
