/*
 * Maps the keyboard's Go action in sign-in fields to a sign-in call on HaloAccountActivity, with
 * the kind choosing normal or reviewer sign-in.
 */
package app.halo.account;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lightningflow.halo.HaloAccountActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Editor action listener used in HaloAccountActivity.
 */
public final class SignInEditorActionListener implements TextView.OnEditorActionListener {
    public final HaloAccountActivity activity;
    public final int kind;

    public SignInEditorActionListener(HaloAccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (kind) {
            case 0:
                // Other actions return false, so the field keeps its default handling. Go is
                // consumed even while the sign-in button is disabled, and the press then does
                // nothing.
                if (actionId != EditorInfo.IME_ACTION_GO) return false;
                View signInButton = activity.signInButton;
                if (signInButton == null) { Intrinsics.throwUninitializedPropertyAccessException("signInButton"); throw null; }
                if (signInButton.isEnabled()) activity.startSignIn();
                return true;
            default:
                // The reviewer path has no enabled-button check.
                if (actionId != EditorInfo.IME_ACTION_GO) return false;
                activity.signInWithReviewer();
                return true;
        }
    }
}
