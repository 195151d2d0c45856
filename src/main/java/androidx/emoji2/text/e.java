/*
 * Overrides d_2.l to read signing certificates through GET_SIGNING_CERTIFICATES, returning
 * SigningInfo's APK content signers; kind is passed up unchanged.
 */
package androidx.emoji2.text;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/** emoji2's font-provider helper for API 28 and later: signing certificates from SigningInfo. */
public final class e extends d_2 {
    public e(int kind) {
        super(kind);
    }

    @Override
    public Signature[] l(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        return info.signingInfo.getApkContentsSigners();
    }
}
