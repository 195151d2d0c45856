/*
 * Wraps four platform calls in static methods; each uses an API added in Android 13 (API 33), so
 * callers must check the SDK level before calling any of them.
 */
package app.halo.compat;

import android.net.IpPrefix;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.m_2;

import java.net.InetAddress;

public abstract class SystemCompat {
    public static IpPrefix toIpPrefix(InetAddress subnet, int prefixLength) {
        return new IpPrefix(subnet, prefixLength);
    }

    public static Object getProfilePictureUri(Bundle credentialData) {
        String key = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI";
        // The typed getParcelable returns null when the key is missing or holds something other
        // than a Uri.
        return credentialData.getParcelable(key, Uri.class);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, m_2 callback) {
        // PRIORITY_OVERLAY places this callback ahead of default-priority callbacks, so it
        // receives back events first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }
}
