/*
 * Draws a square icon centred in the view, using the smaller of its width and height as the side
 * s; every coordinate is a fraction of s, so the icon scales with the view. onDraw may first paint
 * the gradient tile with its drop shadow, then picks one glyph routine by comparing the type with
 * the constants. The glyph routines share one Paint, Path and RectF. solid and stroke reset the
 * paint's shadow, shader and style before each shape, so settings from the tile or an earlier
 * shape do not carry over. setType and setSurfaceVisible store their value and invalidate to force
 * a redraw.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Square menu icon of the native portals: a raised "clay" tile with one plain glyph on it. The
 * type picks the glyph; setSurfaceVisible(false) draws the glyph alone. Unknown types draw a dot.
 */
public final class ClayIconView extends View {
    /**
     * Compared by equality in onDraw; any value not listed here draws the fallback dot.
     */
    static final int SCHEDULE = 0, APPLICANTS = 1, SCHOOLS = 3, PERSON = 4, STATUS = 5, QUOTA = 6, QR = 7,
            BELL = 8, DOCUMENT = 10, PAYMENT = 11, LINK = 12, COUNSELING = 13, STUDENT = 14;
    private static final int NAVY = 0xff0a2b63, ACCENT = 0xff0a84ff, WHITE = 0xffffffff;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * -1 matches no constant, so a view whose type was never set shows the fallback dot.
     */
    private int type = -1;
    private boolean surfaceVisible = true;

    public ClayIconView(Context context) {
        super(context);
        init();
    }

    public ClayIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Software layer so the tile's shadow layer is drawn, as in PortalRoleIconView.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setType(int type) {
        this.type = type;
        invalidate();
    }

    void setSurfaceVisible(boolean visible) {
        surfaceVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 100 by 60 view gives s 60 and shifts the square 20px right to centre it.
        float s = Math.min(getWidth(), getHeight());
        canvas.save();
        canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
        if (surfaceVisible) {
            paint.setStyle(Paint.Style.FILL);
            // The shadow blurs by 5% of s and drops 4% down; the tile stops at 0.91 of s at the
            // bottom, leaving room below for the shadow. The gradient runs diagonally from the
            // top-left corner to the bottom-right.
            paint.setShadowLayer(s * 0.05f, 0, s * 0.04f, 0x24000000);
            paint.setShader(new LinearGradient(0, 0, s, s, WHITE, 0xffe3f0fd, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(box(s * 0.06f, s * 0.05f, s * 0.94f, s * 0.91f), s * 0.26f, s * 0.26f, paint);
        }
        // Every glyph routine begins with solid or stroke, which clears the tile's shadow and
        // gradient; a glyph drawn without them would inherit both.
        if (type == SCHEDULE) drawSchedule(canvas, s);
        else if (type == APPLICANTS) drawApplicants(canvas, s);
        else if (type == SCHOOLS) drawSchool(canvas, s);
        else if (type == PERSON) drawPerson(canvas, s);
        else if (type == STATUS) drawStatus(canvas, s);
        else if (type == QUOTA) drawQuota(canvas, s);
        else if (type == QR) drawQr(canvas, s);
        else if (type == BELL) drawBell(canvas, s);
        else if (type == DOCUMENT) drawDocument(canvas, s);
        else if (type == PAYMENT) drawPayment(canvas, s);
        else if (type == LINK) drawLink(canvas, s);
        else if (type == COUNSELING) drawCounseling(canvas, s);
        else if (type == STUDENT) drawStudent(canvas, s);
        else {
            solid(ACCENT);
            canvas.drawCircle(s * 0.5f, s * 0.48f, s * 0.12f, paint);
        }
        // Undoes the centring translate, so the canvas is handed back as it came.
        canvas.restore();
    }

    /**
     * Reuses one RectF to avoid allocating on every draw; the next box call overwrites it, so each
     * result must be used before calling box again.
     */
    private RectF box(float l, float t, float r, float b) {
        rect.set(l, t, r, b);
        return rect;
    }

    private void solid(int color) {
        paint.clearShadowLayer();
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    /**
     * Calls solid first, so a stroke also drops any shadow and shader; round caps and joins soften
     * line ends and corners.
     */
    private void stroke(int color, float width) {
        solid(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Calendar sheet with two rings and a row of day marks. */
    private void drawSchedule(Canvas c, float s) {
        solid(ACCENT);
        c.drawRoundRect(box(s * 0.24f, s * 0.26f, s * 0.76f, s * 0.72f), s * 0.07f, s * 0.07f, paint);
        solid(WHITE);
        c.drawRect(s * 0.29f, s * 0.38f, s * 0.71f, s * 0.67f, paint);
        stroke(NAVY, s * 0.05f);
        // The rings run from 0.20 to 0.30, so they stick out above the sheet's top edge at 0.26.
        c.drawLine(s * 0.37f, s * 0.20f, s * 0.37f, s * 0.30f, paint);
        c.drawLine(s * 0.63f, s * 0.20f, s * 0.63f, s * 0.30f, paint);
        solid(NAVY);
        for (int i = 0; i < 3; i++) c.drawCircle(s * (0.38f + i * 0.12f), s * 0.52f, s * 0.03f, paint);
    }

    /** Two figures, the front one dark. */
    private void drawApplicants(Canvas c, float s) {
        solid(ACCENT);
        // The accent figure is drawn first so the navy one, painted after it, overlaps it.
        c.drawCircle(s * 0.62f, s * 0.34f, s * 0.08f, paint);
        c.drawRoundRect(box(s * 0.50f, s * 0.45f, s * 0.76f, s * 0.64f), s * 0.09f, s * 0.09f, paint);
        solid(NAVY);
        c.drawCircle(s * 0.41f, s * 0.38f, s * 0.09f, paint);
        c.drawRoundRect(box(s * 0.26f, s * 0.50f, s * 0.56f, s * 0.70f), s * 0.10f, s * 0.10f, paint);
    }

    /** Building under a roof, with windows and a door. */
    private void drawSchool(Canvas c, float s) {
        solid(ACCENT);
        path.reset();
        // The roof's base ends at 0.40, exactly where the building body starts.
        path.moveTo(s * 0.20f, s * 0.40f); path.lineTo(s * 0.50f, s * 0.20f); path.lineTo(s * 0.80f, s * 0.40f); path.close();
        c.drawPath(path, paint);
        solid(NAVY);
        c.drawRect(s * 0.25f, s * 0.40f, s * 0.75f, s * 0.72f, paint);
        solid(WHITE);
        c.drawRect(s * 0.31f, s * 0.47f, s * 0.40f, s * 0.56f, paint);
        c.drawRect(s * 0.60f, s * 0.47f, s * 0.69f, s * 0.56f, paint);
        c.drawRect(s * 0.45f, s * 0.58f, s * 0.55f, s * 0.72f, paint);
    }

    /** Head and shoulders. */
    private void drawPerson(Canvas c, float s) {
        solid(NAVY);
        c.drawCircle(s * 0.50f, s * 0.35f, s * 0.11f, paint);
        solid(ACCENT);
        c.drawRoundRect(box(s * 0.30f, s * 0.51f, s * 0.70f, s * 0.72f), s * 0.12f, s * 0.12f, paint);
    }

    /** Three rising bars on a base line. */
    private void drawStatus(Canvas c, float s) {
        solid(ACCENT);
        c.drawRoundRect(box(s * 0.28f, s * 0.50f, s * 0.38f, s * 0.68f), s * 0.02f, s * 0.02f, paint);
        c.drawRoundRect(box(s * 0.45f, s * 0.38f, s * 0.55f, s * 0.68f), s * 0.02f, s * 0.02f, paint);
        solid(NAVY);
        c.drawRoundRect(box(s * 0.62f, s * 0.26f, s * 0.72f, s * 0.68f), s * 0.02f, s * 0.02f, paint);
        stroke(NAVY, s * 0.04f);
        c.drawLine(s * 0.24f, s * 0.73f, s * 0.76f, s * 0.73f, paint);
    }

    /** Pie with one slice taken out. */
    private void drawQuota(Canvas c, float s) {
        solid(NAVY);
        // A 270 degree sweep from the top leaves the top-right quarter empty. The accent quarter
        // is drawn in a box shifted 0.04 right and up, so the slice looks pulled out of the pie.
        c.drawArc(box(s * 0.26f, s * 0.24f, s * 0.74f, s * 0.72f), -90, 270, true, paint);
        solid(ACCENT);
        c.drawArc(box(s * 0.30f, s * 0.20f, s * 0.78f, s * 0.68f), -90, 90, true, paint);
    }

    /** Three finder squares and a few modules. */
    private void drawQr(Canvas c, float s) {
        stroke(NAVY, s * 0.04f);
        // Drawn with the stroke style, so the three squares are outlines rather than filled
        // blocks.
        c.drawRect(s * 0.26f, s * 0.24f, s * 0.42f, s * 0.40f, paint);
        c.drawRect(s * 0.58f, s * 0.24f, s * 0.74f, s * 0.40f, paint);
        c.drawRect(s * 0.26f, s * 0.56f, s * 0.42f, s * 0.72f, paint);
        solid(ACCENT);
        c.drawRect(s * 0.58f, s * 0.56f, s * 0.65f, s * 0.63f, paint);
        c.drawRect(s * 0.67f, s * 0.65f, s * 0.74f, s * 0.72f, paint);
    }

    /** Bell with its clapper. */
    private void drawBell(Canvas c, float s) {
        solid(ACCENT);
        path.reset();
        path.moveTo(s * 0.28f, s * 0.64f);
        // Two cubic curves rise from the left rim to the top at 0.50, 0.24 and fall to the right
        // rim; close() adds the straight bottom edge.
        path.cubicTo(s * 0.36f, s * 0.56f, s * 0.30f, s * 0.26f, s * 0.50f, s * 0.24f);
        path.cubicTo(s * 0.70f, s * 0.26f, s * 0.64f, s * 0.56f, s * 0.72f, s * 0.64f);
        path.close();
        c.drawPath(path, paint);
        solid(NAVY);
        c.drawCircle(s * 0.50f, s * 0.70f, s * 0.06f, paint);
    }

    /** Page with a folded corner and text lines. */
    private void drawDocument(Canvas c, float s) {
        solid(ACCENT);
        path.reset();
        // The path cuts the top-right corner along a diagonal from 0.58, 0.20 to 0.70, 0.32,
        // forming the fold.
        path.moveTo(s * 0.30f, s * 0.20f); path.lineTo(s * 0.58f, s * 0.20f); path.lineTo(s * 0.70f, s * 0.32f);
        path.lineTo(s * 0.70f, s * 0.74f); path.lineTo(s * 0.30f, s * 0.74f); path.close();
        c.drawPath(path, paint);
        stroke(WHITE, s * 0.035f);
        // Three lines at heights 0.42, 0.51 and 0.60 of s.
        for (int i = 0; i < 3; i++) c.drawLine(s * 0.38f, s * (0.42f + i * 0.09f), s * 0.62f, s * (0.42f + i * 0.09f), paint);
    }

    /** Card with a stripe and a chip. */
    private void drawPayment(Canvas c, float s) {
        solid(NAVY);
        c.drawRoundRect(box(s * 0.22f, s * 0.30f, s * 0.78f, s * 0.68f), s * 0.06f, s * 0.06f, paint);
        solid(ACCENT);
        c.drawRect(s * 0.22f, s * 0.38f, s * 0.78f, s * 0.46f, paint);
        solid(WHITE);
        c.drawRoundRect(box(s * 0.30f, s * 0.54f, s * 0.42f, s * 0.61f), s * 0.015f, s * 0.015f, paint);
    }

    /** Two chain links across each other. */
    private void drawLink(Canvas c, float s) {
        c.save();
        // The rotation tilts both links about a point near the centre; save and restore keep it to
        // this glyph. The links overlap between 0.48 and 0.52, and the accent link, drawn second,
        // lies over the navy one.
        c.rotate(-45, s * 0.5f, s * 0.48f);
        stroke(NAVY, s * 0.06f);
        c.drawRoundRect(box(s * 0.20f, s * 0.39f, s * 0.52f, s * 0.57f), s * 0.09f, s * 0.09f, paint);
        stroke(ACCENT, s * 0.06f);
        c.drawRoundRect(box(s * 0.48f, s * 0.39f, s * 0.80f, s * 0.57f), s * 0.09f, s * 0.09f, paint);
        c.restore();
    }

    /** Speech bubble with three dots. */
    private void drawCounseling(Canvas c, float s) {
        solid(ACCENT);
        c.drawRoundRect(box(s * 0.22f, s * 0.26f, s * 0.78f, s * 0.60f), s * 0.12f, s * 0.12f, paint);
        path.reset();
        // The tail starts at 0.58, inside the bubble's bottom edge at 0.60, so the two shapes join
        // without a gap.
        path.moveTo(s * 0.34f, s * 0.58f); path.lineTo(s * 0.30f, s * 0.72f); path.lineTo(s * 0.48f, s * 0.59f); path.close();
        c.drawPath(path, paint);
        solid(WHITE);
        for (int i = 0; i < 3; i++) c.drawCircle(s * (0.38f + i * 0.12f), s * 0.43f, s * 0.035f, paint);
    }

    /** Graduation cap with its tassel. */
    private void drawStudent(Canvas c, float s) {
        solid(ACCENT);
        // The band is drawn before the board so the board covers its top edge; the tassel then
        // hangs from 0.43 to 0.62.
        c.drawRoundRect(box(s * 0.34f, s * 0.42f, s * 0.66f, s * 0.62f), s * 0.06f, s * 0.06f, paint);
        solid(NAVY);
        path.reset();
        path.moveTo(s * 0.18f, s * 0.40f); path.lineTo(s * 0.50f, s * 0.26f); path.lineTo(s * 0.82f, s * 0.40f);
        path.lineTo(s * 0.50f, s * 0.54f); path.close();
        c.drawPath(path, paint);
        stroke(NAVY, s * 0.03f);
        c.drawLine(s * 0.74f, s * 0.43f, s * 0.74f, s * 0.62f, paint);
    }
}
