/*
 * Resolves the app's named color resources from the given Context once, into final int fields, and
 * derives one extra color for secondary text from the text and background colors. The values
 * reflect the Context's configuration at construction time, so a new palette is needed to pick up
 * any later change.
 */
package app.halo.ui;

import android.content.Context;

import color.ColorBlend;

import com.lightningflow.halo.R;

public final class HaloPalette {
    public final int backgroundColor;
    public final int borderColor;
    public final int criticalColor;
    public final int groupedBackgroundColor;
    public final int inputColor;
    public final int mutedTextColor;
    public final int noticeBorderColor;
    public final int noticeSurfaceColor;
    public final int noticeTextColor;
    public final int onAccentColor;
    public final int panelColor;
    public final int rippleColor;
    public final int secondaryTextColor;
    public final int successColor;
    public final int surfaceColor;
    public final int textColor;
    public final int warningColor;

    public HaloPalette(Context context) {
        // backgroundColor must stay assigned above the secondary-text blend, which reads it as the
        // color to blend over.
        this.backgroundColor = context.getColor(R.color.halo_background);
        this.groupedBackgroundColor = context.getColor(R.color.halo_grouped_background);
        this.surfaceColor = context.getColor(R.color.halo_surface);
        this.panelColor = context.getColor(R.color.halo_panel);
        this.inputColor = context.getColor(R.color.halo_input);
        // The text color is kept in a local so the blend can reuse it: masking with 16777215
        // (0xFFFFFF) drops its alpha and OR-ing 0xd1000000 sets alpha to 209 of 255, so 0xFF202020
        // becomes 0xD1202020 before blending.
        int color = context.getColor(R.color.halo_text);
        this.textColor = color;
        // Text color with alpha 0xd1, blended over the background
        this.secondaryTextColor = ColorBlend.composite(color & 16777215 | 0xd1000000, this.backgroundColor);
        this.mutedTextColor = context.getColor(R.color.halo_muted);
        this.borderColor = context.getColor(R.color.halo_border);
        this.successColor = context.getColor(R.color.halo_success);
        this.warningColor = context.getColor(R.color.halo_warning);
        this.criticalColor = context.getColor(R.color.halo_critical);
        this.onAccentColor = context.getColor(R.color.halo_on_accent);
        this.noticeSurfaceColor = context.getColor(R.color.halo_notice_surface);
        this.noticeBorderColor = context.getColor(R.color.halo_notice_border);
        this.noticeTextColor = context.getColor(R.color.halo_notice_text);
        context.getColor(R.color.halo_disabled_surface);
        context.getColor(R.color.halo_disabled_text);
        this.rippleColor = context.getColor(R.color.halo_ripple);
    }
}
