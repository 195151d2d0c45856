// Stand-in: androidx.activity's OnBackInvokedCallback lambda (OnBackPressedDispatcher, API 33) under R8's name.
package androidx.activity;

import android.window.OnBackInvokedCallback;

public final class m_2 implements OnBackInvokedCallback {
    private final Runnable onBackInvoked;

    public m_2(Runnable onBackInvoked) {
        this.onBackInvoked = onBackInvoked;
    }

    @Override
    public void onBackInvoked() {
        onBackInvoked.run();
    }
}
