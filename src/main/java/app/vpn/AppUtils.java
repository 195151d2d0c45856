/*
 * Collects static helpers used around the VPN relay, accessibility labels, text input extras,
 * credentials, permissions, logging and parcel decoding, and is also an abstract base whose
 * subclasses act as window appearance controllers, typeface factories, activity result contracts
 * and compare-and-set hooks over futures, listeners and waiters. The static helpers keep no shared
 * state apart from the public cachedValue field. The static and instance sides meet in
 * applySystemBarAppearance, which picks a subclass by SDK level and calls its two appearance
 * methods. The relay helpers report cancellation, expiry and timeouts as IOException subclasses,
 * even where the method does not declare them.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;

import app.api.ResolvableStatusException;
import app.api.StatusException;
import app.appearance.Api30Appearance;
import app.appearance.Api35Appearance;
import app.appearance.LegacyAppearance;
import app.cancel.CancelState;
import runtime.Checks;
import app.checks.ValueHolder;
import runtime.Holder;
import app.client.PlayServicesClient;
import app.config.ChallengeDefaults;
import app.credentials.UnsupportedCredentialException;
import app.dom.DomErrorCode;
import app.domexceptions.CreateCredentialDomException;
import app.domexceptions.GetCredentialDomException;
import app.executor.ExecutorCompat;
import app.executor.ProviderCallbacks;
import app.fontinfo.FontInfo;
import app.fontres.FontFamilyFilesEntry;
import app.fontutil.FontFileUtils;
import app.future.FutureBase;
import app.future.Listener;
import app.future.Waiter;
import app.googleid.GoogleIdBundles;
import app.googleid.GoogleIdCredential;
import app.googleid.GoogleIdParsingException;
import app.handler.HandlerExecutor;
import app.halo.InputChecks;
import app.notify.NotificationHelper;
import app.options.ApiOptions;
import app.parcel.ParcelableData;
import app.playservices.CancellationChecks;
import app.precondition.Preconditions;
import functions.Action;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import app.protection.HaloEmpiricalReceiptRecord;
import app.protection.RelayTicket;
import app.protection.WebSocketConnection;
import app.result.ImmediateResult;
import app.resultdispatch.ErrorDispatcher;
import app.resulterrors.ResultCodeException;
import app.text.TextFormatter;
import app.halo.ui.DescribedAccessibilityDelegate;
import tasks.CompletionSource;
import vpn.internal.LockdownMode;
import vpn.internal.RetryPolicy;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared base for window appearance controllers, typeface helpers and result contracts, plus
 * static helpers used across the app.
 */
public abstract class AppUtils implements ProviderCallbacks {

  /**
   * Static, shared by every caller, and null until some code assigns it.
   */
  public static Boolean cachedValue;

  public AppUtils() {
    new ConcurrentHashMap<>();
  }

  public AppUtils(int variant) {}

  /** Waits until the relay client's outbound queue is empty, then runs {@code onDrained}. */
  public static final void awaitRelayDrained(Object lock, Holder clientRef, AtomicBoolean cancelled, CancelState cancelState, Action onDrained) {
    try {
      // The monitor on lock is held for the whole wait, and Thread.sleep does not release it. Any
      // other thread that synchronizes on the same lock stays blocked until the queue drains, the
      // wait fails or it times out.
      synchronized (lock) {
        // The deadline is ten seconds ahead on the monotonic nanoTime clock, so changes to the
        // wall clock cannot shorten or extend the wait.
        long deadline = System.nanoTime() + 10000000000L;
        while (true) {
          Object client = clientRef.value;
          // A null client leaves the loop and falls through to the uninitialized-property error
          // below.
          if (client == null) {
            break;
          }
          if (!((WebSocketConnection) client).outbound.queue.isEmpty()) {
            // Cancellation is checked before the timeout, so a cancelled wait reports
            // sdpn_relay_cancelled even when the deadline has also passed.
            if (cancelled.get() || (Boolean) cancelState.get()) {
              throw new IOException("sdpn_relay_cancelled");
            }
            if (System.nanoTime() >= deadline) {
              throw new SocketTimeoutException("sdpn_relay_write_timeout");
            }
            // Polls about every 2 ms. A queue that never empties costs roughly ten seconds of
            // sleeping before the timeout fires.
            Thread.sleep(2L);
            continue;
          }
          // Cancellation is checked again once the queue is empty, so onDrained never runs after a
          // cancel.
          if (cancelled.get() || (Boolean) cancelState.get()) {
            throw new IOException("sdpn_relay_cancelled");
          }
          onDrained.invoke();
          return;
        }
        // If that call returns, throw null raises a NullPointerException, so this path never
        // reaches onDrained.
        Checks.throwUninitializedPropertyAccessException("client");
        throw null;
      }
    } catch (Throwable thrown) {
      // Every throwable is rethrown unchanged, so the IOException and SocketTimeoutException above
      // reach callers even though the method declares no checked exceptions.
      throw sneakyThrow(thrown);
    }
  }

  /** Milliseconds left until the ticket expires, capped at ten seconds. */
  public static final int remainingTimeoutMillis(CancelState cancelState, RelayTicket ticket) throws IOException {
    // A cancel takes priority over the ticket check, so a cancelled relay never reports expiry.
    if ((Boolean) cancelState.get()) {
      throw new IOException("sdpn_relay_cancelled");
    }
    long toMillis = Duration.between(Instant.now(), ticket.expiresAt).toMillis();
    // A ticket that expires exactly now counts as expired, because zero is included.
    if (toMillis <= 0L) {
      throw new IOException("sdpn_relay_ticket_expired");
    }
    // The cap keeps the value within int range. With 2,500 ms left the result is 2500; with 45,000
    // ms left it is 10000.
    return (int) (toMillis > 10000L ? 10000L : toMillis);
  }

  /** Returns a copy of the record's bytes if both ids match, otherwise null. */
  public static final byte[] copyMatchingBytes(HaloEmpiricalReceiptRecord record, String primaryId, String secondaryId) {
    if (record != null) {
      // Both ids must match. A mismatch on either one nulls the record and the method returns
      // null.
      if (!record.deviceId.equals(primaryId) || !record.tenantId.equals(secondaryId)) {
        record = null;
      }
      if (record != null) {
        byte[] bytes = record.providerKeySeed;
        // The copy means callers cannot change the seed array stored in the record.
        return Arrays.copyOf(bytes, bytes.length);
      }
    }
    return null;
  }

  public static final void setAccessibilityLabel(View view, String label, String state, String hint) {
    // The plain content description is set as well as the delegate, which receives label, state
    // and hint for building node info.
    view.setContentDescription(label);
    view.setAccessibilityDelegate(new DescribedAccessibilityDelegate(label, state, hint));
  }

  public static final void applyAccessibilityLabel(AccessibilityNodeInfo info, String label, String state, String hint) {
    // State descriptions are only available from API 30; older versions append the state to the label.
    boolean hasStateDescription = Build.VERSION.SDK_INT >= 30;
    // Before API 30 the state is folded into the description. Label "Wi-Fi" with state "On"
    // becomes "Wi-Fi, On"; from API 30 the description stays "Wi-Fi" and the state is set
    // separately.
    info.setContentDescription(state != null && !hasStateDescription ? label + ", " + state : label);
    if (state != null && hasStateDescription) {
      info.setStateDescription(state);
    }
    if (hint != null) {
      info.setHintText(hint);
    }
  }

  public static void setAccessibilityLabelDefault(View view, String label, String state, String hint, int mask) {
    // Mask bit 2 drops the state and bit 4 drops the hint. For example, mask 6 passes null for
    // both and mask 2 keeps only the hint.
    setAccessibilityLabel(view, label, (mask & 2) != 0 ? null : state, (mask & 4) != 0 ? null : hint);
  }

  public static void setResultOrApiException(Status status, Object result, CompletionSource source) {
    // Status codes of zero or below count as success. Positive codes fail the source, with the
    // resolvable variant chosen when the status carries a resolution.
    if (status.getStatusCode() <= 0) {
      source.setResult(result);
      return;
    }
    source.setException(status.hasResolution() ? new ResolvableStatusException(status) : new StatusException(status));
  }

  public static void putSurroundingText(EditorInfo info, CharSequence text, int selectionHead, int selectionEnd) {
    // The extras bundle is created lazily so the three keys below always have somewhere to go.
    if (info.extras == null) {
      info.extras = new Bundle();
    }
    // The text is copied into a SpannableStringBuilder. Null text is stored as a null value under
    // the key rather than being skipped.
    SpannableStringBuilder builder = text != null ? new SpannableStringBuilder(text) : null;
    info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", builder);
    info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead);
    info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd);
  }

  public static final String lockdownWarning(LockdownMode mode, boolean vpnActive) {
    // Only a disconnected VPN gets a warning. ON and LAST_SEEN_ON each have their own text, and
    // every other combination returns null.
    if (!vpnActive) {
      if (mode == LockdownMode.ON) {
        return "Kill Switch is blocking all traffic. Turn off Block connections without VPN in Android settings to use the internet.";
      }
      if (mode == LockdownMode.LAST_SEEN_ON) {
        return "Block connections without VPN was on when last seen while connected. If the internet isn\u2019t working, check Android VPN settings.";
      }
    }
    return null;
  }

  public static final String subscriptionEndedMessage(String input) {
    String formatted = null;
    if (input != null) {
      // Input that is null or fails the validity check falls back to the generic "Subscription
      // ended." message. Valid input is formatted and used as the lead sentence instead.
      if (!InputChecks.isValid(input)) {
        input = null;
      }
      if (input != null) {
        formatted = TextFormatter.format(input);
      }
    }
    if (formatted != null) {
      return formatted.concat(" Brightpath Tunnel is still blocking traffic to protect you.");
    }
    return "Subscription ended. Brightpath Tunnel is still blocking traffic to protect you.";
  }

  public static String appendNumber(int number, String prefix) {
    return prefix + number;
  }

  public static final Exception toDomException(DomErrorCode domError, String message, Exception e) throws UnsupportedCredentialException {
    // The returned exception has the same kind as the one passed in, but carries the new DOM error
    // and message.
    if (e instanceof CreateCredentialDomException) {
      return new CreateCredentialDomException(domError, message);
    }
    // Any other type, including null, is rejected with UnsupportedCredentialException instead of
    // returning.
    if (!(e instanceof GetCredentialDomException)) {
      throw new UnsupportedCredentialException();
    }
    return new GetCredentialDomException(domError, message);
  }

  /** Uses light system bars unless the window is in night mode. */
  public static final void applySystemBarAppearance(Window window) {
    // Only an explicit night-mode configuration gives dark bars; undefined or "not night" modes
    // both give light bars.
    boolean lightBars = (window.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    window.getDecorView();
    int sdk = Build.VERSION.SDK_INT;
    AppUtils controller;
    // Controllers are chosen at SDK 35 and above, at 30 to 34, or below 30.
    if (sdk >= 35) {
      controller = new Api35Appearance(window);
    } else if (sdk >= 30) {
      controller = new Api30Appearance(window);
    } else {
      controller = new LegacyAppearance(window);
    }
    controller.setAppearanceLightStatusBars(lightBars);
    controller.setAppearanceLightNavigationBars(lightBars);
  }

  public static void runUnlessCancelled(CancellationSignal signal, Action onResultOrException) {
    // The action runs only when the signal is not reported as cancelled.
    if (CancellationChecks.isCancelled(signal)) {
      return;
    }
    onResultOrException.invoke();
  }

  public static int checkSelfPermission(Context context, String permission) {
    if (permission == null) {
      throw new NullPointerException("permission must be non-null");
    }
    // Before API 33, POST_NOTIFICATIONS is answered by whether the app's notifications are
    // enabled, instead of by a permission check.
    if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
      if (new NotificationHelper(context).manager.areNotificationsEnabled()) {
        return PackageManager.PERMISSION_GRANTED;
      }
      return PackageManager.PERMISSION_DENIED;
    }
    return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
  }

  /** Compares two values, ordering null before any non-null value. */
  public static int compareNullable(Comparable first, Comparable second) {
    // The identity test makes two nulls equal before any null check or compareTo call.
    if (first == second) {
      return 0;
    }
    if (first == null) {
      return -1;
    }
    if (second == null) {
      return 1;
    }
    return first.compareTo(second);
  }

  public static GoogleIdCredential createGoogleIdCredential(Bundle data) throws GoogleIdParsingException {
    try {
      String id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID");
      String idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");
      String displayName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME");
      String familyName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME");
      String givenName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME");
      // From API 33 the picture URI is read through GoogleIdBundles; older versions use the
      // untyped getParcelable.
      Uri profilePictureUri = Build.VERSION.SDK_INT >= 33 ? (Uri) GoogleIdBundles.getProfilePictureUri(data)
        : (Uri) data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI");
      String phoneNumber = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER");
      // Only id and idToken are required; the name fields, picture and phone number may be null.
      Checks.checkNotNull(id);
      Checks.checkNotNull(idToken);
      return new GoogleIdCredential(id, idToken, displayName, familyName, givenName, profilePictureUri, phoneNumber);
    } catch (Exception e) {
      // Any failure, including a missing id or token, surfaces as GoogleIdParsingException with
      // the cause attached.
      throw new GoogleIdParsingException(e);
    }
  }

  public static void debug(String tag, String format, Object arg) {
    String fullTag = "TRuntime.".concat(tag);
    // Every tag gets the "TRuntime." prefix. Checking isLoggable first means String.format only
    // runs when debug logging is enabled for that tag.
    if (Log.isLoggable(fullTag, Log.DEBUG)) {
      Log.d(fullTag, String.format(format, arg));
    }
  }

  public static ParcelableData deserialize(byte[] bytes, Parcelable.Creator creator) {
    Preconditions.checkNotNull(creator);
    Parcel parcel = Parcel.obtain();
    parcel.unmarshall(bytes, 0, bytes.length);
    // unmarshall leaves the read position at the end of the data, so it must be reset to 0 before
    // the creator reads.
    parcel.setDataPosition(0);
    ParcelableData result = (ParcelableData) creator.createFromParcel(parcel);
    // The parcel is recycled only after the object has been created from it.
    parcel.recycle();
    return result;
  }

  public static void error(String tag, String message, Exception e) {
    String fullTag = "TRuntime.".concat(tag);
    if (Log.isLoggable(fullTag, Log.ERROR)) {
      Log.e(fullTag, message, e);
    }
  }

  public static byte[] getChallenge(JSONObject object) throws JSONException {
    LinkedHashMap values = ChallengeDefaults.values;
    // A missing key falls back to "", so an absent challenge and an empty one both end in the
    // JSONException below.
    String challenge = object.optString("challenge", "");
    Checks.checkNotNull(challenge);
    if (challenge.length() == 0) {
      throw new JSONException("Challenge not found in request or is unexpectedly empty");
    }
    // URL-safe, no padding, no wrap.
    return Base64.decode(challenge, 11);
  }

  public static Executor mainThreadExecutor(Context context) {
    // From API 28 the main executor comes from ExecutorCompat; earlier versions post to a Handler
    // bound to the context's main looper.
    return Build.VERSION.SDK_INT >= 28
      ? ExecutorCompat.mainExecutor(context)
      : new HandlerExecutor(new Handler(context.getMainLooper()), 1);
  }

  public static PlayServicesClient createClient(Context context) {
    Preconditions.checkNotNull(context);
    ApiOptions options = new ApiOptions();
    return new PlayServicesClient(context, options);
  }

  public static List wrapSingle(Object value) {
    return Collections.singletonList(value);
  }

  /** Reports a failed activity result through {@code invoker}; returns false for RESULT_OK. */
  public static boolean reportResultError(int resultCode, Function2 invoker, Function1 callback, CancellationSignal signal) {
    if (resultCode != Activity.RESULT_OK) {
      // The exception is placed in a holder and handed to ErrorDispatcher, so it is built before
      // dispatch.
      ValueHolder exceptionRef = new ValueHolder(0);
      exceptionRef.value = new ResultCodeException("activity with result code: " + resultCode + " indicating not RESULT_OK", 4);
      // A cancel replaces the generic message and code 4 with a user-cancel message and code 0.
      // For example, result code 5 keeps "activity with result code: 5 indicating not RESULT_OK"
      // with code 4.
      if (resultCode == Activity.RESULT_CANCELED) {
        exceptionRef.value = new ResultCodeException("activity is cancelled by the user.", 0);
      }
      // The invoker receives the cancellation signal and the dispatcher, and true tells the caller
      // that an error was reported.
      invoker.invoke(signal, new ErrorDispatcher(callback, exceptionRef, 1));
      return true;
    }
    return false;
  }

  public static void checkHintText(EditorInfo info, InputConnection connection, TextView view) {
    if (connection != null && info.hintText == null) {
      // Walks up the view's parents without acting on them.
      for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {}
    }
  }

  public Typeface createTypefaceWithFallback(Context context, List list, int i) {
    // The base version always throws, so only subclasses that override it support fallback
    // typefaces.
    throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
  }

  public Typeface createTypefaceFromResource(Context context, Resources resources, int id, String file, int style) {
    // The font resource is copied into a temporary file because Typeface.createFromFile needs a
    // file path.
    File tempFile = FontFileUtils.getTempFile(context);
    if (tempFile == null) return null;
    try {
      // A failed copy, a missing temp file or a RuntimeException from createFromFile all return
      // null.
      if (!FontFileUtils.copyToFile(tempFile, resources, id)) return null;
      return Typeface.createFromFile(tempFile.getPath());
    } catch (RuntimeException e) {
      return null;
    } finally {
      // The temp file is deleted on every path, including after a successful load.
      tempFile.delete();
    }
  }

  public FontInfo findBestFontMatch(FontInfo[] fontInfoArr, int i) {
    new RetryPolicy(1);
    // Flag bit 1 asks for bold (weight 700) and bit 2 for italic; otherwise the target is weight
    // 400, non-italic.
    int desiredWeight = (i & 1) == 0 ? 400 : 700;
    boolean italic = (i & 2) != 0;
    FontInfo bestMatch = null;
    int bestScore = Integer.MAX_VALUE;
    for (FontInfo font : fontInfoArr) {
      // Weight distance is doubled, so any weight difference outweighs an italic mismatch. For a
      // bold italic request, weight 700 upright scores 1 while weight 400 italic scores 600.
      int score = Math.abs(font.weight - desiredWeight) * 2 + (font.italic == italic ? 0 : 1);
      // The strict comparison keeps the earliest font on ties. An empty array returns null.
      if (bestMatch == null || bestScore > score) {
        bestMatch = font;
        bestScore = score;
      }
    }
    return bestMatch;
  }

  public ImmediateResult getSynchronousResult(Context context, Object input) {
    // Returns null by default; subclasses may override it to supply a result directly.
    return null;
  }

  public abstract void onLoaded(androidx.emoji2.text.w_2 repo);

  public abstract Object parseResult(int resultCode, Intent intent);

  public abstract void putNext(Waiter waiter, Waiter next);

  public abstract void putThread(Waiter waiter, Thread thread);

  public abstract void setAppearanceLightNavigationBars(boolean light);

  public abstract void setAppearanceLightStatusBars(boolean light);

  public abstract boolean casListeners(FutureBase future, Listener expect, Listener update);

  public abstract boolean casValue(FutureBase future, Object expect, Object update);

  public abstract boolean casWaiters(FutureBase future, Waiter expect, Waiter update);

  public abstract Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesEntry entry, Resources resources, int style);

  public abstract Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);

  public abstract Intent createIntent(Context context, Object input);

  public abstract void onFailed(Throwable throwable);

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at run time, so any checked throwable passes through unchanged. The
    // RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
