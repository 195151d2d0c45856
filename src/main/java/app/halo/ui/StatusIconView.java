package app.halo.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/** Draws compact vector status icons around a pulsing light. */
public final class StatusIconView extends View {
    public final int color;
    public final int accentColor;
    public final boolean animated;
    public final boolean crossed;
    public final boolean filled;
    public final float density;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix matrix = new Matrix();
    public final RadialGradient glow;

    public ValueAnimator animator;
    /**
     * Stays at 0.65 when the pulse never runs, giving a fixed 11.6 dp glow at alpha 176.
     */
    public float level = 0.65f;

    /**
     * Creates the icon.
     *
     * @param context the view context
     * @param iconColor the icon and glow color
     * @param accent the color of the mark drawn on a filled icon
     * @param pulse whether the glow pulses
     * @param isCrossed whether a filled, pulsing icon shows a check mark
     * @param isFilled whether the icon is a filled circle
     */
    public StatusIconView(Context context, int iconColor, int accent, boolean pulse, boolean isCrossed, boolean isFilled) {
        super(context);
        this.color = iconColor;
        this.accentColor = accent;
        this.animated = pulse;
        this.crossed = isCrossed;
        this.filled = isFilled;
        this.density = getResources().getDisplayMetrics().density;
        // Defined on a unit circle at the origin. onDraw maps it to the current center and radius
        // through the local matrix, so one shader fits any size.
        this.glow = new RadialGradient(0.0f, 0.0f, 1.0f, iconColor, 0, Shader.TileMode.CLAMP);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Draws a line given in dp relative to the icon's center. */
    public static final void drawStroke(Canvas canvas, float centerX, StatusIconView view, float centerY, float startX, float startY, float endX, float endY) {
        // Offsets are in dp. At density 3, an x of -3.6 lands 10.8 px left of the center.
        float density = view.density;
        canvas.drawLine(startX * density + centerX, startY * density + centerY, endX * density + centerX, endY * density + centerY, view.paint);
    }

    /**
     * Starts the pulse animation when the icon is attached to a window.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.animated && ValueAnimator.areAnimatorsEnabled()) {
            ValueAnimator pulse = ValueAnimator.ofFloat(0.0f, 1.0f);
            pulse.setDuration(1600L);
            // The level runs 0 to 1 and back every 3200 ms.
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setInterpolator(new AccelerateDecelerateInterpolator());
            pulse.addUpdateListener(new GlowAnimationListener(this));
            pulse.start();
            this.animator = pulse;
        }
    }

    /**
     * Stops the pulse animation when the icon is detached from its window.
     */
    @Override
    public final void onDetachedFromWindow() {
        ValueAnimator running = this.animator;
        if (running != null) {
            // Cancelling stops the endless animator once detached. Each attach creates a new one,
            // so skipping this would stack animators.
            running.cancel();
        }
        this.animator = null;
        super.onDetachedFromWindow();
    }

    /**
     * Draws icon view.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        float density = this.density;
        if (this.animated) {
            // The radius spans 9 to 13 dp and the alpha spans 95 to 220 as level goes from 0 to 1.
            float radius = (9.0f + this.level * 4.0f) * density;
            this.matrix.setScale(radius, radius);
            this.matrix.postTranslate(cx, cy);
            this.glow.setLocalMatrix(this.matrix);
            this.paint.setShader(this.glow);
            this.paint.setAlpha((int)(95 + this.level * 125.0f));
            canvas.drawCircle(cx, cy, radius, this.paint);
            this.paint.setShader(null);
        }
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        // setColor also resets alpha to the color's own alpha, discarding the glow alpha.
        this.paint.setColor(this.color);
        if (!this.filled) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(1.5f * density);
            canvas.drawCircle(cx, cy, 7.25f * density, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy - 3.0f * density, 2.2f * density, this.paint);
            this.paint.setStrokeWidth(1.7f * density);
            drawStroke(canvas, cx, this, cy, 0.0f, -1.0f, 0.0f, 4.6f);
        } else {
            // The filled circle is fully opaque while pulsing and about 53% (135) when static.
            this.paint.setAlpha(this.animated ? 255 : 135);
            canvas.drawCircle(cx, cy, 8.0f * density, this.paint);
            // This setColor resets alpha again, so the mark is not dimmed along with the circle.
            this.paint.setColor(this.accentColor);
            this.paint.setStrokeWidth(1.7f * density);
            // A static icon shows a dash. A pulsing crossed icon shows a two-stroke check.
            // Otherwise it shows a dot above a bar.
            if (!this.animated) {
                drawStroke(canvas, cx, this, cy, -3.6f, 0.0f, 3.6f, 0.0f);
            } else if (this.crossed) {
                drawStroke(canvas, cx, this, cy, -3.7f, 0.0f, -1.1f, 2.8f);
                drawStroke(canvas, cx, this, cy, -1.1f, 2.8f, 4.2f, -3.1f);
            } else {
                canvas.drawCircle(cx, cy - 3.0f * density, 2.2f * density, this.paint);
                drawStroke(canvas, cx, this, cy, 0.0f, -1.0f, 0.0f, 4.6f);
            }
        }
    }
}
