/*
 * Draws a square role icon centred in the view: a translucent shadowed plate, a white-to-tint
 * gradient tile over it, then one glyph picked by the role code. Every glyph helper shares one
 * Paint, one Path and one RectF, so each helper first sets the paint state it needs: solid and
 * stroke clear shader and shadow, while accentGradient installs a shader that the caller clears
 * afterwards. All coordinates are fractions of the side of the largest centred square, so the icon
 * scales with the view. setRole and setAccentColor only store the value and invalidate, so the
 * change shows on the next onDraw.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public final class PortalRoleIconView extends View {
    /**
     * Role codes read by onDraw; any value not matched there, including negatives or values above
     * 7, draws the teacher glyph.
     */
    static final int TEACHER = 0;
    static final int STUDENT = 1;
    static final int SCHOOL = 2;
    static final int COUNSELOR = 3;
    static final int FOUNDATION = 4;
    static final int AFFILIATE = 5;
    static final int STUDENT_BK = 6;
    static final int ADMISSION = 7;

    private static final int WHITE = 0xffffffff;

    /**
     * Reused on every draw to avoid allocation, which is why each helper resets style, shader and
     * shadow before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Shared by box(), so a returned rectangle is valid only until the next box() call; every
     * caller passes it straight into a draw call.
     */
    private final RectF rect = new RectF();
    private int role = TEACHER;
    /**
     * Default accent, used by the tile tint, the gradient ends and the accent strokes until
     * setAccentColor replaces it.
     */
    private int accent = 0xff0a84ff;

    public PortalRoleIconView(Context context) {
        super(context);
        init();
    }

    public PortalRoleIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A software layer makes setShadowLayer on the plate's rounded rectangle render; hardware
        // acceleration on older API levels draws shadow layers only for text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * The value is not checked here; onDraw's fallback branch handles unknown codes.
     */
    void setRole(int role) {
        this.role = role;
        invalidate();
    }

    void setAccentColor(int color) {
        accent = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon is the largest centred square, e.g. a 200x120 view gives size 120, left 40, top
        // 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        // The translation puts the square's top-left at the origin for every helper; restore() at
        // the end undoes it so the canvas is left as received.
        canvas.save();
        canvas.translate(left, top);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // Shadow blur and offset scale with size, e.g. size 100 gives blur 4.5 and a 3.5 downward
        // offset.
        paint.setShadowLayer(size * 0.045f, 0, size * 0.035f, 0x22000000);
        paint.setColor(0x262db7ff);
        // The plate sits lower than the tile (top 0.10 against 0.04, bottom 0.95 against 0.91), so
        // it shows below the tile's bottom edge.
        canvas.drawRoundRect(box(size * 0.09f, size * 0.100f, size * 0.91f, size * 0.95f),
                size * 0.22f, size * 0.22f, paint);
        // Cleared so neither the tile nor the glyph casts a shadow.
        paint.clearShadowLayer();

        // White moved 10% toward the accent; with the default accent 0xff0a84ff the channels
        // become 230, 242, 255.
        int tile = blend(WHITE, accent, 0.10f);
        // The paint's alpha scales a shader, so the plate's translucent colour is replaced first.
        paint.setColor(WHITE);
        paint.setShader(new LinearGradient(0, 0, size, size, WHITE, tile, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(box(size * 0.05f, size * 0.04f, size * 0.95f, size * 0.91f),
                size * 0.24f, size * 0.24f, paint);
        paint.setShader(null);

        // STUDENT_BK reuses the counselor glyph with its student flag set.
        if (role == STUDENT) drawStudent(canvas, size);
        else if (role == SCHOOL) drawSchool(canvas, size);
        else if (role == COUNSELOR) drawCounselor(canvas, size, false);
        else if (role == FOUNDATION) drawFoundation(canvas, size);
        else if (role == AFFILIATE) drawAffiliate(canvas, size);
        else if (role == STUDENT_BK) drawCounselor(canvas, size, true);
        else if (role == ADMISSION) drawAdmission(canvas, size);
        else drawTeacher(canvas, size);

        canvas.restore();
    }

    private RectF box(float l, float t, float r, float b) {
        rect.set(l, t, r, b);
        return rect;
    }

    /**
     * Linear interpolation per channel, ratio 0 giving a and 1 giving b, truncated by the int
     * cast; alpha is dropped and the result is always opaque because Color.rgb sets full alpha.
     */
    private static int blend(int a, int b, float ratio) {
        int ar = Color.red(a), ag = Color.green(a), ab = Color.blue(a);
        int br = Color.red(b), bg = Color.green(b), bb = Color.blue(b);
        return Color.rgb((int) (ar + (br - ar) * ratio),
                (int) (ag + (bg - ag) * ratio), (int) (ab + (bb - ab) * ratio));
    }

    /**
     * Resets the shadow and shader left by earlier steps; stroke width, cap and join stay as they
     * were, which FILL ignores.
     */
    private void solid(int color) {
        paint.clearShadowLayer();
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    private void stroke(int color, float width) {
        paint.clearShadowLayer();
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    /**
     * Sets the shader, the style and an opaque colour, whose alpha would otherwise scale the
     * gradient; not the shadow. Callers clear the shader afterwards, directly or through
     * solid/stroke. The gradient runs from the accent 12% toward white to the accent 24% toward
     * dark blue.
     */
    private void accentGradient(float size) {
        paint.setColor(WHITE);
        // The gradient runs diagonally from (0, 0.18s) to (s, 0.80s) and clamps to the end colours
        // outside that span.
        paint.setShader(new LinearGradient(0, size * 0.18f, size, size * 0.80f,
                blend(accent, WHITE, 0.12f), blend(accent, 0xff073b78, 0.24f), Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Dark figure (circle over rounded body) on the left, gradient board on the right with three
     * white lines, and an accent stroke drawn last so it lies over both.
     */
    private void drawTeacher(Canvas c, float s) {
        solid(0xff0a2b63);
        c.drawCircle(s * 0.36f, s * 0.34f, s * 0.10f, paint);
        c.drawRoundRect(box(s * 0.22f, s * 0.46f, s * 0.49f, s * 0.68f), s * 0.10f, s * 0.10f, paint);
        accentGradient(s);
        c.drawRoundRect(box(s * 0.51f, s * 0.24f, s * 0.79f, s * 0.66f), s * 0.06f, s * 0.06f, paint);
        paint.setShader(null);
        stroke(WHITE, s * 0.027f);
        c.drawLine(s * 0.58f, s * 0.37f, s * 0.72f, s * 0.37f, paint);
        c.drawLine(s * 0.58f, s * 0.46f, s * 0.70f, s * 0.46f, paint);
        c.drawLine(s * 0.58f, s * 0.55f, s * 0.67f, s * 0.55f, paint);
        stroke(accent, s * 0.035f);
        c.drawLine(s * 0.46f, s * 0.51f, s * 0.58f, s * 0.43f, paint);
    }

    private void drawStudent(Canvas c, float s) {
        solid(0xff0a2b63);
        c.drawCircle(s * 0.50f, s * 0.30f, s * 0.10f, paint);
        c.drawRoundRect(box(s * 0.36f, s * 0.42f, s * 0.64f, s * 0.63f), s * 0.10f, s * 0.10f, paint);
        accentGradient(s);
        // Path is reset before each shape because it is shared; the right quad mirrors the left
        // one about x = 0.5 (0.18 to 0.82, 0.46 to 0.54).
        path.reset();
        path.moveTo(s * 0.18f, s * 0.55f); path.lineTo(s * 0.46f, s * 0.50f);
        path.lineTo(s * 0.49f, s * 0.74f); path.lineTo(s * 0.22f, s * 0.68f); path.close();
        c.drawPath(path, paint);
        path.reset();
        path.moveTo(s * 0.82f, s * 0.55f); path.lineTo(s * 0.54f, s * 0.50f);
        path.lineTo(s * 0.51f, s * 0.74f); path.lineTo(s * 0.78f, s * 0.68f); path.close();
        c.drawPath(path, paint);
        paint.setShader(null);
        stroke(WHITE, s * 0.022f);
        // A white line drawn over the gap between the two quads.
        c.drawLine(s * 0.50f, s * 0.53f, s * 0.50f, s * 0.71f, paint);
    }

    private void drawSchool(Canvas c, float s) {
        // Gradient roof triangle, then dark body, white windows and door, and an accent base strip
        // under the body.
        accentGradient(s);
        path.reset();
        path.moveTo(s * 0.17f, s * 0.38f); path.lineTo(s * 0.50f, s * 0.19f);
        path.lineTo(s * 0.83f, s * 0.38f); path.close();
        c.drawPath(path, paint);
        paint.setShader(null);
        solid(0xff0a2b63);
        c.drawRoundRect(box(s * 0.22f, s * 0.38f, s * 0.78f, s * 0.73f), s * 0.03f, s * 0.03f, paint);
        solid(WHITE);
        for (int i = 0; i < 3; i++) {
            // Three windows stepped 0.15 apart, spanning x 0.29–0.37, 0.44–0.52 and 0.59–0.67.
            c.drawRoundRect(box(s * (0.29f + i * 0.15f), s * 0.46f, s * (0.37f + i * 0.15f), s * 0.57f), s * 0.015f, s * 0.015f, paint);
        }
        c.drawRoundRect(box(s * 0.46f, s * 0.59f, s * 0.55f, s * 0.73f), s * 0.015f, s * 0.015f, paint);
        solid(accent);
        c.drawRoundRect(box(s * 0.17f, s * 0.73f, s * 0.83f, s * 0.78f), s * 0.02f, s * 0.02f, paint);
    }

    /**
     * studentMode changes only the bubble colour and adds an accent underline; both figures and
     * the heart are identical in either mode.
     */
    private void drawCounselor(Canvas c, float s, boolean studentMode) {
        solid(0xff0a2b63);
        c.drawCircle(s * 0.34f, s * 0.40f, s * 0.085f, paint);
        c.drawRoundRect(box(s * 0.22f, s * 0.50f, s * 0.46f, s * 0.68f), s * 0.09f, s * 0.09f, paint);
        accentGradient(s);
        c.drawCircle(s * 0.60f, s * 0.37f, s * 0.08f, paint);
        c.drawRoundRect(box(s * 0.50f, s * 0.47f, s * 0.72f, s * 0.64f), s * 0.08f, s * 0.08f, paint);
        paint.setShader(null);
        solid(studentMode ? 0xffffb52b : 0xff19a66a);
        c.drawRoundRect(box(s * 0.46f, s * 0.17f, s * 0.81f, s * 0.36f), s * 0.08f, s * 0.08f, paint);
        path.reset();
        // A tail triangle hanging from the bubble's bottom edge at y 0.36 down to 0.43.
        path.moveTo(s * 0.56f, s * 0.35f); path.lineTo(s * 0.53f, s * 0.43f);
        path.lineTo(s * 0.64f, s * 0.36f); path.close();
        c.drawPath(path, paint);
        solid(WHITE);
        path.reset();
        // Four cubic segments start and end at (0.63, 0.23) and form a closed white shape on the
        // bubble.
        path.moveTo(s * 0.63f, s * 0.23f);
        path.cubicTo(s * 0.59f, s * 0.19f, s * 0.54f, s * 0.22f, s * 0.55f, s * 0.27f);
        path.cubicTo(s * 0.57f, s * 0.31f, s * 0.63f, s * 0.34f, s * 0.63f, s * 0.34f);
        path.cubicTo(s * 0.63f, s * 0.34f, s * 0.70f, s * 0.31f, s * 0.72f, s * 0.27f);
        path.cubicTo(s * 0.73f, s * 0.22f, s * 0.67f, s * 0.19f, s * 0.63f, s * 0.23f);
        path.close();
        c.drawPath(path, paint);
        if (studentMode) {
            stroke(accent, s * 0.027f);
            c.drawLine(s * 0.26f, s * 0.73f, s * 0.73f, s * 0.73f, paint);
        }
    }

    private void drawFoundation(Canvas c, float s) {
        solid(0xff0a2b63);
        c.drawRoundRect(box(s * 0.39f, s * 0.21f, s * 0.61f, s * 0.45f), s * 0.035f, s * 0.035f, paint);
        accentGradient(s);
        c.drawRoundRect(box(s * 0.18f, s * 0.53f, s * 0.40f, s * 0.74f), s * 0.035f, s * 0.035f, paint);
        c.drawRoundRect(box(s * 0.60f, s * 0.53f, s * 0.82f, s * 0.74f), s * 0.035f, s * 0.035f, paint);
        paint.setShader(null);
        stroke(accent, s * 0.035f);
        // The vertical joins the top box's bottom edge (0.45) to the bar; the bar spans the lower
        // boxes' centres, (0.18+0.40)/2 = 0.29 and (0.60+0.82)/2 = 0.71.
        c.drawLine(s * 0.50f, s * 0.45f, s * 0.50f, s * 0.55f, paint);
        c.drawLine(s * 0.29f, s * 0.50f, s * 0.71f, s * 0.50f, paint);
        solid(WHITE);
        // White marks centred inside each of the three boxes, drawn last so they sit on top.
        c.drawRect(s * 0.47f, s * 0.29f, s * 0.53f, s * 0.38f, paint);
        c.drawRect(s * 0.27f, s * 0.60f, s * 0.33f, s * 0.68f, paint);
        c.drawRect(s * 0.67f, s * 0.60f, s * 0.73f, s * 0.68f, paint);
    }

    private void drawAffiliate(Canvas c, float s) {
        stroke(0xff0a2b63, s * 0.052f);
        // useCenter false draws open arcs; angles run clockwise from three o'clock, so the first
        // arc sweeps 225° from -45° to 180° and the second from 135° to 360°, overlapping between
        // x 0.45 and 0.55.
        c.drawArc(box(s * 0.18f, s * 0.30f, s * 0.55f, s * 0.67f), -45, 225, false, paint);
        c.drawArc(box(s * 0.45f, s * 0.30f, s * 0.82f, s * 0.67f), 135, 225, false, paint);
        accentGradient(s);
        c.drawCircle(s * 0.25f, s * 0.31f, s * 0.08f, paint);
        c.drawCircle(s * 0.75f, s * 0.31f, s * 0.08f, paint);
        c.drawCircle(s * 0.50f, s * 0.73f, s * 0.08f, paint);
        paint.setShader(null);
        stroke(accent, s * 0.035f);
        // Each line runs from just inside a top circle to near the top of the bottom circle, whose
        // top edge is at 0.73 - 0.08 = 0.65.
        c.drawLine(s * 0.30f, s * 0.36f, s * 0.47f, s * 0.66f, paint);
        c.drawLine(s * 0.70f, s * 0.36f, s * 0.53f, s * 0.66f, paint);
    }

    private void drawAdmission(Canvas c, float s) {
        accentGradient(s);
        // Gradient card with a white inner panel, a dark figure and accent text lines drawn over
        // it.
        c.drawRoundRect(box(s * 0.23f, s * 0.17f, s * 0.72f, s * 0.76f), s * 0.08f, s * 0.08f, paint);
        paint.setShader(null);
        solid(WHITE);
        c.drawRoundRect(box(s * 0.29f, s * 0.27f, s * 0.66f, s * 0.69f), s * 0.045f, s * 0.045f, paint);
        solid(0xff0a2b63);
        c.drawCircle(s * 0.39f, s * 0.39f, s * 0.070f, paint);
        c.drawRoundRect(box(s * 0.31f, s * 0.48f, s * 0.47f, s * 0.59f), s * 0.060f, s * 0.060f, paint);
        stroke(accent, s * 0.028f);
        c.drawLine(s * 0.51f, s * 0.37f, s * 0.61f, s * 0.37f, paint);
        c.drawLine(s * 0.51f, s * 0.45f, s * 0.61f, s * 0.45f, paint);
        c.drawLine(s * 0.51f, s * 0.53f, s * 0.59f, s * 0.53f, paint);
        solid(WHITE);
        // A white disc at the lower-right corner partly overlapping the card, under a two-segment
        // green check that bends at (0.70, 0.72).
        c.drawCircle(s * 0.72f, s * 0.67f, s * 0.140f, paint);
        stroke(0xff19a66a, s * 0.045f);
        c.drawLine(s * 0.66f, s * 0.67f, s * 0.70f, s * 0.72f, paint);
        c.drawLine(s * 0.70f, s * 0.72f, s * 0.79f, s * 0.59f, paint);
    }
}
