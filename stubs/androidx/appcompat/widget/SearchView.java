// Stand-in: androidx.appcompat.widget.SearchView under R8's field and method names.
package androidx.appcompat.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    /** The query field. */
    public final EditText r;
    /** The submit (go) button. */
    public final ImageView w;
    /** The voice-search button. */
    public final ImageView y_3;
    private final ImageView closeButton;
    private final LinearLayout submitArea;
    /** The query as last typed. */
    public CharSequence a0;
    /** Voice search available. */
    public boolean W;
    /** Collapsed to its icon. */
    public boolean P;
    private boolean submitButtonEnabled;
    private boolean iconifiedByDefault = true;

    /**
     * Builds plain child views with no layout, icons or listeners, unlike the library, which
     * inflates its layout and themed icons; the close button's drawable therefore stays null and
     * the state update in q is skipped. The submit and iconified-by-default flags have no setters
     * here.
     */
    public SearchView(Context context) {
        super(context);
        r = new EditText(context);
        closeButton = new ImageView(context);
        w = new ImageView(context);
        y_3 = new ImageView(context);
        submitArea = new LinearLayout(context);
        submitArea.addView(w);
        submitArea.addView(y_3);
        addView(r, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(closeButton);
        addView(submitArea);
        w.setVisibility(View.GONE);
        y_3.setVisibility(View.GONE);
        u(false);
        q();
        t();
    }

    /** Shows the submit button while it is enabled, expanded and focused, and there is text or no voice button. */
    public void u(boolean hasText) {
        boolean show = submitButtonEnabled && !P && hasFocus() && (hasText || !W);
        w.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows the clear button when there is text, or when the view collapses to an icon by default. */
    public void q() {
        boolean hasText = !TextUtils.isEmpty(r.getText());
        closeButton.setVisibility(hasText || iconifiedByDefault ? View.VISIBLE : View.GONE);
        if (closeButton.getDrawable() != null) {
            closeButton.getDrawable().setState(hasText ? ENABLED_STATE_SET : EMPTY_STATE_SET);
        }
    }

    /** Shows the submit area while expanded and either of its buttons is shown. */
    public void t() {
        boolean show = !P && (submitButtonEnabled || W)
                && (w.getVisibility() == View.VISIBLE || y_3.getVisibility() == View.VISIBLE);
        submitArea.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
