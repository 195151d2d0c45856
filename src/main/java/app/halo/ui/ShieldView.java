/*
 * Draws a circular protection badge whose colour comes from the model's accent and whose motion
 * comes from its status label. The constructor resolves the accent to one colour once, so a new
 * model needs a new view. Each onDraw computes a pulse from the clock and paints four layers in
 * order: glow, gradient ring, thin outer halo, and shield outline. While the view is protected and
 * animating, it adds sparks on top. An animating frame schedules the next one, so the animation
 * runs as long as drawing continues.
 */
package app.halo.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;

import com.lightningflow.halo.R;

import app.emoji.HaloUtils;
import color.ColorBlend;

import java.util.Locale;

/** Draws the animated shield mark that shows the protection state. */
public final class ShieldView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ProtectionUiModel state;
    public final int stateColor;

    public ShieldView(Context context, ProtectionUiModel state) {
        super(context);
        this.state = state;
        int bg = context.getColor(R.color.halo_background);
        context.getColor(R.color.halo_grouped_background);
        context.getColor(R.color.halo_surface);
        context.getColor(R.color.halo_panel);
        context.getColor(R.color.halo_input);
        // Replaces the text colour's alpha byte with 0xD1 and passes it, together with the
        // background colour, to ColorBlend.compositeColors to get the neutral tone.
        int neutral = ColorBlend.compositeColors(context.getColor(R.color.halo_text) & 0xFFFFFF | 0xD1000000, bg);
        int muted = context.getColor(R.color.halo_muted);
        context.getColor(R.color.halo_border);
        int success = context.getColor(R.color.halo_success);
        int warning = context.getColor(R.color.halo_warning);
        int critical = context.getColor(R.color.halo_critical);
        context.getColor(R.color.halo_on_accent);
        context.getColor(R.color.halo_notice_surface);
        context.getColor(R.color.halo_notice_border);
        context.getColor(R.color.halo_notice_text);
        context.getColor(R.color.halo_disabled_surface);
        context.getColor(R.color.halo_disabled_text);
        context.getColor(R.color.halo_ripple);
        // This switch expression must cover every accent constant, so adding a constant requires a
        // case here or the class no longer compiles.
        stateColor = switch (state.accent) {
            case MUTED -> muted;
            case NEUTRAL -> neutral;
            case RED -> critical;
            case AMBER -> warning;
            case GREEN -> success;
        };
        // Lowercasing with Locale.ROOT keeps the spoken label the same whatever the device's
        // language.
        setContentDescription("Halo SuperVPN protection: "
                + state.statusLabel.toLowerCase(Locale.ROOT));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Draws the glow, the gradient ring, the shield outline and, while
     * protected, the sparks moving towards the ring.
     *
     * <p>Only the protected and the in-progress states animate, and only when
     * animations are enabled. While animating, the pulse follows a sine wave
     * and the view redraws itself every 42 ms; otherwise the pulse stays at
     * {@code 0.35}.
     *
     * @param canvas the canvas provided by the Android view system while drawing
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String status = state.statusLabel;
        // The animation period is chosen from the label text, not from the stage. For example,
        // 4800 ms applies only when the label reads exactly PROTECTED.
        Long period;
        if (ValueAnimator.areAnimatorsEnabled()) {
            if (status.equals("PROTECTED")) {
                period = 4800L;
            } else if (status.equals("CONNECTING") || status.equals("VERIFYING") || status.equals("RECONNECTING")) {
                period = 1800L;
            } else {
                period = null;
            }
        } else {
            period = null;
        }
        long now = SystemClock.uptimeMillis();
        // The shifted sine maps into 0..1. For example, with period 4800 and now 1200, the sine of
        // pi/2 gives a pulse of 1.
        float pulse =
                period == null
                        ? 0.35f
                        : (float)
                                ((Math.sin(
                                                        2
                                                                * Math.PI
                                                                * now
                                                                / period.longValue())
                                                + 1)
                                        / 2);
        // Sizes follow the shorter side so the badge fits a non-square view. For example, a
        // 400x300 view gives size 300, a ring radius of 112.5 and a glow radius of 147.
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringRadius = size * 0.375f;

        int blue = Color.rgb(10, 196, 255);
        paint.setStyle(Paint.Style.FILL);
        // The radial gradient is transparent at the centre and at the edge, and peaks at 70% of
        // the radius. The alpha expression yields 24 at pulse 0, 28 at the idle value 0.35 and 36
        // at pulse 1.
        paint.setShader(
                new RadialGradient(
                        cx,
                        cy,
                        size * 0.49f,
                        new int[] {
                            Color.TRANSPARENT,
                            Color.argb(
                                    HaloUtils.roundToInt((0.10f + 0.05f * pulse) * 28 / 0.1175f),
                                    Color.red(stateColor),
                                    Color.green(stateColor),
                                    Color.blue(stateColor)
                            ),
                            Color.TRANSPARENT
                        },
                        new float[] {0f, 0.70f, 1f},
                        Shader.TileMode.CLAMP
                ));
        canvas.drawCircle(cx, cy, size * 0.49f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.022f);
        // With null positions, the six colours are spaced evenly around the circle. The sweep
        // starts and ends on blue, so there is no visible seam where it wraps.
        paint.setShader(
                new SweepGradient(
                        cx,
                        cy,
                        new int[] {blue, stateColor, stateColor, blue, stateColor, blue},
                        null
                ));
        canvas.drawCircle(cx, cy, ringRadius, paint);
        // The shader is cleared because a set shader replaces the paint colour; the setColor calls
        // that follow would otherwise have no effect.
        paint.setShader(null);

        // This halo alpha works out to 46 at pulse 0, 55 at pulse 0.35 and 72 at pulse 1. The halo
        // is drawn 0.025 of the size outside the ring.
        paint.setColor(Color.argb(HaloUtils.roundToInt((0.14f + 0.08f * pulse) * 55 / 0.168f), 10, 196, 255));
        paint.setStrokeWidth(size * 0.003f);
        canvas.drawCircle(cx, cy, ringRadius + size * 0.025f, paint);

        paint.setColor(stateColor);
        paint.setStrokeWidth(size * 0.023f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The outline path is written in 200-unit coordinates. The canvas is shifted by half of
        // 0.53 of the size and then scaled, which centres a box 0.53 of the size wide.
        canvas.save();
        canvas.translate(cx - size * 0.265f, cy - size * 0.265f);
        float shieldScale = size * 0.53f / 200f;
        canvas.scale(shieldScale, shieldScale);
        // Shield outline in a 200 x 200 box.
        Path path = new Path();
        path.moveTo(100f, 22f);
        path.cubicTo(76f, 22f, 60f, 44f, 60f, 70f);
        path.cubicTo(60f, 80f, 64f, 88f, 70f, 94f);
        path.cubicTo(50f, 108f, 36f, 132f, 30f, 168f);
        path.lineTo(100f, 196f);
        path.lineTo(170f, 168f);
        path.cubicTo(164f, 132f, 150f, 108f, 130f, 94f);
        path.cubicTo(136f, 88f, 140f, 80f, 140f, 70f);
        path.cubicTo(140f, 44f, 124f, 22f, 100f, 22f);
        path.close();
        // This stroke width is in box units and is scaled with the canvas. At size 300, the scale
        // is 0.795 and the stroke is about 6.8 px.
        paint.setStrokeWidth(8.5f);
        canvas.drawPath(path, paint);
        // Restoring removes the translate and scale, so the sparks below are drawn in the view's
        // own pixel coordinates.
        canvas.restore();

        if (period != null && state.stage == ProtectionState.PROTECTED) {
            // The sparks use their own 4400 ms cycle, separate from the 4800 ms pulse period.
            float progress = (now % 4400L) / 4400f;
            paint.setStrokeWidth(size * 0.009f);
            paint.setColor(Color.rgb(235, 20, 36));
            for (int i = 0; i < 8; i++) {
                // The spark phases are spaced 0.127 apart. A spark is shown only while its offset
                // is at most 0.76, so each spark is hidden for the rest of its cycle.
                float offset = (progress + i * 0.127f) % 1f;
                if (offset > 0.76f) continue;
                double angle = 0.30 + i * 2.40;
                // A spark moves inward from 0.54 of the size to the ring as its offset runs from 0
                // to 0.76. At size 300 and offset 0.38, it starts 137.25 px from the centre with
                // alpha 121; alpha reaches its cap of 220 at offset 0.6875.
                float startRadius = size * 0.54f - (size * 0.54f - ringRadius) * offset / 0.76f;
                float startX = cx + startRadius * (float) Math.cos(angle);
                float startY = cy + startRadius * (float) Math.sin(angle);
                paint.setAlpha(HaloUtils.coerceInIntRange((int) (offset * 320), 0, 220));
                canvas.drawLine(
                        startX,
                        startY,
                        startX + (float) Math.cos(angle) * size * 0.055f,
                        startY + (float) Math.sin(angle) * size * 0.055f,
                        paint
                );
            }
            // Full alpha is restored because paint alpha also scales shaders. Without this, the
            // next frame's glow would be drawn with the last spark's alpha.
            paint.setAlpha(255);
        }
        // Each animated frame queues the next one after 42 ms, which is about 24 frames per
        // second. The chain stops once the period is null.
        if (period != null) postInvalidateDelayed(42L);
    }

    /**
     * Redraws the view when the window becomes visible again.
     *
     * @param visibility the new visibility of the window
     */
    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The next frame is scheduled only from onDraw. A window that has stopped drawing
        // therefore breaks the chain, and this invalidate restarts it.
        if (visibility == VISIBLE) invalidate();
    }
}
