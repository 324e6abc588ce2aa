/*
 * Draws one of five stroked line icons for a bottom navigation bar straight onto the canvas,
 * chosen by setType. onDraw fits the largest centred square inside the padding, sets a shared
 * paint whose colour follows active and lightActive, and passes the square's side to a drawing
 * routine whose coordinates are fractions of that side. Every setter invalidates, so each change
 * triggers a redraw.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Lightweight vector icons for the bottom navigation. */
public final class NavIconView extends View {
    /**
     * Type codes for setType; any other value falls back to the home icon.
     */
    static final int HOME = 0, SCHEDULE = 1, ACTIVITY = 2, PROFILE = 3, SCAN = 4;
    private static final int ACTIVE = Color.rgb(8, 127, 220);
    private static final int INACTIVE = Color.rgb(112, 128, 150);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * When the icon is active, this selects white instead of the blue accent colour.
     */
    private boolean lightActive;
    private int type = HOME;
    private boolean active;

    public NavIconView(Context c) { super(c); init(); }
    public NavIconView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        // Excluded from accessibility, so screen readers skip the icon itself.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setType(int type) { this.type = type; invalidate(); }
    void setActive(boolean active) { this.active = active; invalidate(); }
    void setLightActive(boolean lightActive) { this.lightActive = lightActive; invalidate(); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Side of the largest square that fits the padded area; for example, 48 by 40 content
        // gives s = 40, shifted 4 px right and 0 px down past the padding.
        float s = Math.min(viewWidth, viewHeight);
        float left = getPaddingLeft() + (viewWidth - s) / 2f;
        float top = getPaddingTop() + (viewHeight - s) / 2f;
        c.save();
        c.translate(left, top);
        // Shader and style are reset on every draw because the routines switch the shared paint
        // between STROKE and FILL.
        paint.setShader(null);
        paint.setColor(active ? (lightActive ? Color.WHITE : ACTIVE) : INACTIVE);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 7.5% of the side but never thinner than 1.8 dp; for example, s = 24 px at
        // density 2 gives max(3.6, 1.8) = 3.6 px.
        paint.setStrokeWidth(Math.max(dp(1.8f), s * 0.075f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (type == SCHEDULE) drawSchedule(c, s);
        else if (type == ACTIVITY) drawActivity(c, s);
        else if (type == PROFILE) drawProfile(c, s);
        else if (type == SCAN) drawQr(c, s);
        else drawHome(c, s);
        // Small dot below the icon marks the active item.
        if (active) {
            paint.setStyle(Paint.Style.FILL);
            // The dot sits centred at 94% of the square's height, below the drawn shapes.
            c.drawCircle(s * .5f, s * .94f, Math.max(dp(1.5f), s * .055f), paint);
        }
        // Undoes the translate so later drawing on this canvas is not shifted.
        c.restore();
    }

    private void drawHome(Canvas c, float s) {
        path.reset(); path.moveTo(s*.15f,s*.48f); path.lineTo(s*.50f,s*.18f); path.lineTo(s*.85f,s*.48f); c.drawPath(path,paint);
        path.reset(); path.moveTo(s*.24f,s*.43f); path.lineTo(s*.24f,s*.80f); path.lineTo(s*.76f,s*.80f); path.lineTo(s*.76f,s*.43f); c.drawPath(path,paint);
        c.drawRoundRect(new RectF(s*.43f,s*.59f,s*.57f,s*.80f), s*.03f, s*.03f, paint);
    }

    private void drawSchedule(Canvas c, float s) {
        c.drawRoundRect(new RectF(s*.17f,s*.22f,s*.83f,s*.81f), s*.10f, s*.10f, paint);
        c.drawLine(s*.17f,s*.39f,s*.83f,s*.39f,paint);
        c.drawLine(s*.34f,s*.15f,s*.34f,s*.30f,paint); c.drawLine(s*.66f,s*.15f,s*.66f,s*.30f,paint);
        // Day dots are 3.8% of the side, with at least 1.2 dp as a minimum radius.
        paint.setStyle(Paint.Style.FILL); float r=Math.max(dp(1.2f),s*.038f);
        c.drawCircle(s*.34f,s*.54f,r,paint); c.drawCircle(s*.52f,s*.54f,r,paint); c.drawCircle(s*.68f,s*.54f,r,paint); c.drawCircle(s*.34f,s*.69f,r,paint); c.drawCircle(s*.52f,s*.69f,r,paint);
    }

    private void drawActivity(Canvas c, float s) {
        path.reset(); path.moveTo(s*.25f,s*.68f); path.quadTo(s*.31f,s*.60f,s*.31f,s*.43f); path.quadTo(s*.31f,s*.22f,s*.50f,s*.22f); path.quadTo(s*.69f,s*.22f,s*.69f,s*.43f); path.quadTo(s*.69f,s*.60f,s*.75f,s*.68f); path.close(); c.drawPath(path,paint);
        // The arc sweeps 0 to 180 degrees, the lower half of its oval, under the outline.
        c.drawArc(new RectF(s*.42f,s*.65f,s*.58f,s*.82f),0,180,false,paint); c.drawLine(s*.50f,s*.13f,s*.50f,s*.20f,paint);
    }

    private void drawProfile(Canvas c, float s) { c.drawCircle(s*.50f,s*.34f,s*.17f,paint); path.reset(); path.moveTo(s*.20f,s*.79f); path.quadTo(s*.25f,s*.56f,s*.50f,s*.56f); path.quadTo(s*.75f,s*.56f,s*.80f,s*.79f); c.drawPath(path,paint); }

    private void drawQr(Canvas c, float s) {
        // Finder squares are 22% of the side at three corners, and small filled blocks fill the
        // fourth corner.
        float m = s * .22f;
        drawFinder(c, s*.16f, s*.18f, m); drawFinder(c, s*.62f, s*.18f, m); drawFinder(c, s*.16f, s*.61f, m);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(s*.61f,s*.60f,s*.70f,s*.69f,paint); c.drawRect(s*.75f,s*.60f,s*.84f,s*.79f,paint); c.drawRect(s*.60f,s*.75f,s*.70f,s*.84f,paint);
    }

    /**
     * Leaves the paint in FILL, so each caller sets STROKE again before it strokes anything.
     */
    private void drawFinder(Canvas c, float x, float y, float m) { paint.setStyle(Paint.Style.STROKE); c.drawRoundRect(new RectF(x,y,x+m,y+m), m*.10f, m*.10f, paint); paint.setStyle(Paint.Style.FILL); c.drawRect(x+m*.35f,y+m*.35f,x+m*.65f,y+m*.65f,paint); }
    /**
     * Converts dp to pixels with the display density.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
}
