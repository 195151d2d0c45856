package com.lightningflow.halo;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.halo.account.ReadyGatedLayout;
import app.halo.ui.HaloPalette;

/**
 * The one screen of the app: sign-in, protection status, settings, diagnostics and the paywall.
 * Its views are built in code.
 */
public final class HaloAccountActivity extends Activity {
    public HaloPalette palette;
    public LinearLayout content;
    public TextView noticeView;
    public EditText emailView;
    public ReadyGatedLayout signInButton;
    public View googleSignInButton;
    public ReadyGatedLayout reviewerSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        palette = new HaloPalette(this);
        buildSignInScreen();
    }

    private void buildSignInScreen() {
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(32), dp(24), dp(24));
        content.setBackgroundColor(palette.backgroundColor);

        TextView title = new TextView(this);
        title.setText("Halo SuperVPN");
        title.setTextSize(28f);
        title.setTextColor(palette.textColor);
        content.addView(title);

        noticeView = new TextView(this);
        noticeView.setText("Connecting to Halo SuperVPN servers…");
        noticeView.setTextColor(palette.secondaryTextColor);
        noticeView.setPadding(0, dp(8), 0, dp(16));
        content.addView(noticeView);

        emailView = new EditText(this);
        emailView.setHint("Email");
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setEnabled(false);
        content.addView(emailView);

        signInButton = actionButton("Sign in with email", () -> emailView.getText().toString().trim().length() > 0);
        signInButton.setEnabled(false);
        content.addView(signInButton);

        Button google = new Button(this);
        google.setText("Sign in with Google");
        google.setEnabled(false);
        googleSignInButton = google;
        content.addView(google);

        reviewerSignInButton = actionButton("App review sign-in", () -> true);
        reviewerSignInButton.setEnabled(false);
        content.addView(reviewerSignInButton);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(palette.backgroundColor);
        scroll.addView(content);
        setContentView(scroll);
    }

    private ReadyGatedLayout actionButton(String label, functions.Action<Boolean> ready) {
        ReadyGatedLayout button = new ReadyGatedLayout(this, ready);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setBackgroundColor(palette.panelColor);
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(palette.textColor);
        button.addView(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    public int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
