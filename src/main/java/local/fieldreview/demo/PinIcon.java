/*
 * Draws the round map pin for one pin kind. It can work as a standalone Drawable sized to its
 * bounds, or callers can use the static draw on their own canvas with a chosen fill colour and an
 * optional conflict badge. All shapes are given in unit coordinates: the canvas is moved to the
 * centre and scaled by the radius, so 1 means the full radius. The helpers share one Paint and
 * recolour it, so its colour, style and stroke width stay as the last step set them.
 */
package local.fieldreview.demo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class PinIcon extends Drawable {
    private static final int CRITICAL_RED = 0xffbd222d;

    /**
     * Reused for every draw call; the static draw changes its colour, style and stroke width each
     * time.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Review.PinKind kind;

    PinIcon(Review.PinKind kind) {
        this.kind = kind;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is half the shorter side, so the pin fits a box that is not square: bounds
        // from (0,0) to (48,32) give radius 16 centred at (24,16).
        draw(canvas, p, kind, b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height())
                / 2f, 0xffdcf3ed, false);
    }

    /** Draws the pin glyph centred at (cx, cy) with radius r; conflict adds a crossed badge. */
    static void draw(Canvas canvas, Paint p, Review.PinKind kind, float cx, float cy, float r, int fill,
                     boolean conflict) {
        // save and restore bracket the translate and scale, so the caller's canvas matrix is
        // unchanged afterwards.
        canvas.save();
        canvas.translate(cx, cy);
        // After this scale every size and stroke width is a multiple of r: a stroke width of 0.1
        // with r = 16 covers 1.6 pixels.
        canvas.scale(r, r);
        p.setStyle(Paint.Style.FILL);
        // The discs are drawn largest first so each covers the middle of the one before: a ring of
        // radius 1, the fill at 0.88, and for CRITICAL a further disc at 0.68.
        dot(canvas, p, 0, 0, 1f, Main.NAVY);
        dot(canvas, p, 0, 0, 0.88f, fill);
        if (kind == Review.PinKind.CRITICAL) dot(canvas, p, 0, 0, 0.68f, CRITICAL_RED);
        p.setColor(Main.NAVY);
        // Each glyph starts from the dark colour set just above, and some cases change the colour
        // again before drawing.
        switch (kind) {
            case NOTE -> {
                canvas.drawRoundRect(-0.42f, -0.53f, 0.42f, 0.53f, 0.09f, 0.09f, p);
                p.setColor(Main.WHITE);
                canvas.drawRect(-0.23f, -0.24f, 0.23f, -0.12f, p);
                canvas.drawRect(-0.23f, 0.07f, 0.23f, 0.19f, p);
            }
            case WARNING -> {
                Path warning = new Path();
                warning.moveTo(0, -0.63f);
                warning.lineTo(0.62f, 0.46f);
                warning.lineTo(-0.62f, 0.46f);
                warning.close();
                p.setColor(Main.YELLOW);
                canvas.drawPath(warning, p);
                p.setColor(Main.NAVY);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(0.09f);
                // The same path is filled first and then outlined, so the outline sits on top of
                // the yellow fill.
                canvas.drawPath(warning, p);
                p.setStyle(Paint.Style.FILL);
                exclamation(canvas, p, Main.NAVY);
            }
            case CRITICAL -> {
                p.setColor(Main.WHITE);
                canvas.drawRect(-0.085f, -0.38f, 0.085f, 0.1f, p);
                dot(canvas, p, 0, 0.3f, 0.1f, Main.WHITE);
            }
            case PHOTO -> {
                canvas.drawRoundRect(-0.57f, -0.32f, 0.57f, 0.39f, 0.14f, 0.14f, p);
                canvas.drawRect(-0.25f, -0.47f, 0.17f, -0.24f, p);
                dot(canvas, p, 0, 0.03f, 0.22f, Main.WHITE);
                dot(canvas, p, 0, 0.03f, 0.12f, Main.NAVY);
            }
        }
        // The badge sits at the upper right (0.67, -0.67) with two lines crossing inside it;
        // drawLine ignores the paint style, so the lines are drawn at the 0.1 stroke width even
        // though the style is FILL.
        if (conflict) {
            dot(canvas, p, 0.67f, -0.67f, 0.37f, Main.NAVY);
            p.setColor(Main.WHITE);
            p.setStrokeWidth(0.1f);
            canvas.drawLine(0.53f, -0.81f, 0.81f, -0.53f, p);
            canvas.drawLine(0.53f, -0.53f, 0.81f, -0.81f, p);
        }
        canvas.restore();
    }

    private static void exclamation(Canvas c, Paint p, int color) {
        p.setColor(color);
        c.drawRect(-0.07f, -0.22f, 0.07f, 0.1f, p);
        dot(c, p, 0, 0.27f, 0.075f, color);
    }

    private static void dot(Canvas c, Paint p, float cx, float cy, float r, int color) {
        p.setColor(color);
        c.drawCircle(cx, cy, r, p);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
