package app.halo.ui;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lightningflow.halo.HaloAccountActivity;

import kotlin.collections.CollectionsKt;
import app.common.ValuePair;
import app.emoji.HaloUtils;
import functions.Action;
import app.halo.account.ActivityServiceFactory;
import app.halo.account.ClickActionListener;
import app.halo.account.ClickHandler;

import java.util.List;

/** Consent dialog explaining what the VPN does, collects and does not keep. */
public final class VpnConsentDialog extends Dialog {
    /**
     * Each pair is a title (first) and a body (second), both Strings. The casts in the constructor
     * loop depend on this. The dialog shows one panel per pair, in list order.
     */
    public static final List disclosureSections = CollectionsKt.listOf(new ValuePair[]{new ValuePair("What the VPN does", "Halo SuperVPN uses Android’s VpnService to create an encrypted tunnel between this device and Halo SuperVPN’s gateways. While the VPN is connected, this device’s internet traffic goes through that tunnel."), new ValuePair("What Halo SuperVPN collects", "Your Halo account and subscription status, this device’s System ID, the app version, your region choice and connection results, such as whether protection was confirmed. Halo SuperVPN uses these to run and secure the service."), new ValuePair("What Halo SuperVPN does not keep", "The websites you visit, your DNS queries or the content of your traffic. Halo SuperVPN does not sell VPN data or use it for advertising.")});
    public final ActivityServiceFactory onAgree;
    public final ActivityServiceFactory onNotNow;
    public final ActivityServiceFactory onLearnMore;
    public final HaloPalette theme;
    public boolean dismissed;

    /**
     * Builds the consent dialog.
     *
     * @param activity the activity that owns this dialog
     * @param onAgree the agree handler
     * @param onNotNow the not now handler
     * @param onLearnMore the learn more handler
     */
    public VpnConsentDialog(HaloAccountActivity activity, ActivityServiceFactory onAgree, ActivityServiceFactory onNotNow, ActivityServiceFactory onLearnMore) {
        super(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        this.onAgree = onAgree;
        this.onNotNow = onNotNow;
        this.onLearnMore = onLearnMore;
        this.theme = new HaloPalette(activity);
        // Window features must be requested before setContentView below, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(toPx(22), toPx(10), toPx(22), toPx(18));
        View handle = new View(activity);
        handle.setBackground(roundedBackground(theme.mutedTextColor, 3));
        handle.setAlpha(0.6f);
        // The decorative handle is hidden from accessibility services.
        handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(toPx(34), toPx(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = toPx(16);
        content.addView(handle, handleParams);
        TextView title = createTextView("Before Halo SuperVPN turns on the VPN", 22.0f, theme.textColor, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = toPx(14);
        content.addView(title, titleParams);
        for (ValuePair pair : (List<ValuePair>) disclosureSections) {
            String sectionTitle = (String) pair.first;
            String sectionText = (String) pair.second;
            LinearLayout section = new LinearLayout(activity);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setBackground(roundedBackground(theme.panelColor, 14));
            section.setPadding(toPx(14), toPx(12), toPx(14), toPx(12));
            section.addView(createTextView(sectionTitle, 15.0f, theme.textColor, true));
            TextView body = createTextView(sectionText, 14.0f, theme.secondaryTextColor, false);
            LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bodyLayout.topMargin = toPx(4);
            section.addView(body, bodyLayout);
            LinearLayout.LayoutParams sectionLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sectionLayout.bottomMargin = toPx(10);
            content.addView(section, sectionLayout);
        }
        TextView policy = createTextView("Read the Halo SuperVPN Privacy Policy", 14.0f, theme.successColor, true);
        policy.setGravity(Gravity.CENTER);
        policy.setPadding(0, toPx(6), 0, toPx(10));
        policy.setContentDescription("Open the Halo SuperVPN Privacy Policy");
        policy.setOnClickListener(new ClickHandler(4, this));
        content.addView(policy, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button agree = createButton("Agree and continue", theme.successColor, theme.onAccentColor, new BooleanCallback(this, 0));
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(50));
        agreeParams.bottomMargin = toPx(10);
        content.addView(agree, agreeParams);
        Button notNow = createButton("Not now", theme.inputColor, theme.textColor, new BooleanCallback(this, 1));
        content.addView(notNow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPx(50)));
        ScrollView scroller = new ScrollView(activity);
        scroller.setBackground(roundedBackground(theme.backgroundColor, 32));
        // Scrolling keeps both buttons reachable when the text is taller than the screen.
        scroller.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout root = new FrameLayout(activity);
        root.setPadding(toPx(8), 0, toPx(8), toPx(8));
        root.addView(scroller, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Outside taps do nothing. The back button still cancels, and the listener turns that into
        // a "not now" choice.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new DialogCancelListener(this));
        Window window = getWindow();
        if (window != null) {
            // A transparent window lets only the rounded scroller show. BOTTOM anchors the sheet
            // to the screen's lower edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(0.55f);
        }
    }

    /**
     * Builds one of the dialog's buttons.
     *
     * <p>The button gets a rounded background with a ripple, bold text and no
     * all caps.
     *
     * @param text the visible button label
     * @param background the button fill color
     * @param textColor the label color used by the button
     * @param action the action to run when the button is clicked
     * @return the styled button
     */
    public final Button createButton(String text, int background, int textColor, Action action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16.0f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(textColor);
        // Removes the default press elevation animation, so the flat rounded background shows no
        // shadow.
        button.setStateListAnimator(null);
        // With a null mask the ripple is clipped to the rounded content drawable.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(theme.rippleColor), roundedBackground(background, 14), null));
        button.setOnClickListener(new ClickActionListener(action, 9));
        return button;
    }

    /**
     * Reports the user's choice at most once and closes the dialog.
     *
     * <p>Guarded by the dismissed flag, it dismisses the dialog, then invokes
     * onAgree or onNotNow depending on agreed. This keeps double-tapping the
     * button from firing the callback twice.
     *
     * @param agreed {@code true} when the user agreed to continue
     */
    public final void dismissWithChoice(boolean agreed) {
        // The flag is set before dismiss() and the callback, so any call made during them returns
        // here. It is never reset, so the dialog reports one choice in its lifetime.
        if (dismissed) return;
        dismissed = true;
        dismiss();
        (agreed ? onAgree : onNotNow).invoke();
    }

    /**
     * Converts an amount of density-independent pixels into screen pixels.
     *
     * <p>The density is read from the dialog context's display metrics.
     *
     * @param dp the size in density-independent pixels
     * @return the corresponding size in pixels rounded to the nearest integer
     */
    public final int toPx(int dp) {
        // For example, 22 dp at density 2.625 is 57.75, which rounds to 58 px.
        return HaloUtils.roundToInt(dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a simple rounded surface drawable for dialog containers.
     *
     * @param color the fill color of the background
     * @param radiusDp the corner radius in density-independent pixels
     * @return a rounded color drawable
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPx(radiusDp));
        return drawable;
    }

    /**
     * Creates a themed text view for titles, paragraphs and clickable links.
     *
     * <p>Sets the text content, size and color plus a 1.15 line spacing
     * multiplier, and applies bold style only when requested.
     *
     * @param value the text shown by the returned view
     * @param sizeSp the requested text size in scale-independent pixels
     * @param color the text color
     * @param bold whether the text should use the default bold typeface
     * @return a text view configured with requested size, color and weight
     */
    public final TextView createTextView(String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(0.0f, 1.15f);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }
}
