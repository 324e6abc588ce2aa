/*
 * Draws a teacher identity card, front or back, from a JSON object into a fixed 840 × 1332 art
 * space that is scaled and centred inside the view. setCard stores the data and side, and setPhoto
 * stores the portrait; each triggers a redraw, and onDraw picks drawFront or drawBack. Both sides
 * share one Paint and one Path, so every helper sets the style, colour, shader and typeface it
 * needs before drawing. The back side encodes a QR bitmap once per barcode value and reuses it
 * until setCard clears the cache. Text goes through fittedText, which shrinks the font and then
 * ellipsizes to fit a width.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class IdentityCardView extends View {
    private static final int NAVY = 0xFF0A2B63;
    private static final int BLUE = 0xFF087FDC;
    private static final int TEXT = 0xFF12324C;
    private static final int MUTED = 0xFF648198;
    // The card artwork is laid out in this fixed coordinate space and scaled to fit the view.
    private static final float ART_WIDTH = 840f;
    private static final float ART_HEIGHT = 1332f;

    /**
     * Shared by every drawing helper; its style, colour, shader, size and typeface carry over
     * between calls, so each helper resets the ones it uses.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Kept separate from paint so drawing the logo never inherits a leftover shader or colour from
     * the shared paint.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for the rounded card clip and the circular photo clip; it is reset before each use.
     */
    private final Path clipPath = new Path();
    private JSONObject card = new JSONObject();
    private boolean backSide;
    private Bitmap photo;
    private Bitmap brandLogo;
    /**
     * Together with qrBitmap, a one-entry cache: the bitmap is reused only while the requested
     * barcode equals this string.
     */
    private String cachedQr = "";
    private Bitmap qrBitmap;

    public IdentityCardView(Context context) {
        super(context);
        init();
    }

    public IdentityCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Software rendering is used so that the shadow layers set on the paint for round rects
        // and circles are drawn; on older Android versions hardware rendering applies such shadows
        // only to text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        brandLogo = BitmapFactory.decodeResource(getResources(), R.drawable.dalrevia_logo_white);
        setContentDescription("Kartu Identitas Guru Dalrevia");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    void setCard(JSONObject value, boolean showBack) {
        // A null card becomes an empty object, so every later optString falls back to its default
        // instead of failing.
        card = value == null ? new JSONObject() : value;
        backSide = showBack;
        // Clearing the QR cache forces drawBack to encode the new card's barcode on the next draw.
        cachedQr = "";
        qrBitmap = null;
        JSONObject employee = card.optJSONObject("employee");
        String name = employee == null ? "Guru" : employee.optString("name", "Guru");
        setContentDescription((showBack ? "Bagian belakang" : "Bagian depan") + " Kartu Identitas Guru " + name);
        invalidate();
    }

    void setPhoto(Bitmap value) {
        photo = value;
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With no width constraint the card falls back to 360 dp wide.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(360f * getResources().getDisplayMetrics().density)
                : requestedWidth;
        // Height follows the art aspect ratio, e.g. width 720 px gives round(720 × 1332 / 840) =
        // 1142 px; an exact or smaller parent height then overrides it, and onDraw letterboxes the
        // art.
        int height = Math.round(width * ART_HEIGHT / ART_WIDTH);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uniform scale that fits the whole art, e.g. a 1080 × 1500 view gives min(1.286, 1.126) =
        // 1.126, so the art is 946 px wide and dx ≈ 67 centres it with dy = 0.
        float scale = Math.min(getWidth() / ART_WIDTH, getHeight() / ART_HEIGHT);
        float dx = (getWidth() - ART_WIDTH * scale) / 2f;
        float dy = (getHeight() - ART_HEIGHT * scale) / 2f;
        // save/restore keeps the translate and scale from leaking out of this draw pass.
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        if (backSide) drawBack(canvas);
        else drawFront(canvas);
        canvas.restore();
    }

    private void drawFront(Canvas canvas) {
        JSONObject employee = object(card, "employee");
        JSONObject school = object(card, "school");
        String name = employee.optString("name", "Guru");
        String nip = employee.optString("employeeNumber", "-");
        String position = employee.optString("position", "Guru");
        String schoolName = school.optString("name", "Portal Pendidikan Dalrevia");
        String schoolCode = school.optString("code", "PORTAL");
        // A card counts as individual when its school code is INDIVIDU or the employee number has
        // the EDU-GR- prefix; counselor status comes from the role or the BK-DALREVIA- prefix, and
        // it wins over individual when the badge is chosen.
        boolean individual = "INDIVIDU".equalsIgnoreCase(schoolCode) || nip.startsWith("EDU-GR-");
        boolean counselor = "counselor".equalsIgnoreCase(employee.optString("role")) || nip.startsWith("BK-DALREVIA-");
        RectF cardRect = new RectF(18, 18, 822, 1314);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // The shadow is drawn before the clip is applied, because clipping to the card outline
        // would cut the shadow off.
        paint.setShadowLayer(24, 0, 12, 0x330A2B63);
        canvas.drawRoundRect(cardRect, 48, 48, paint);
        paint.clearShadowLayer();
        canvas.save();
        clipPath.reset();
        clipPath.addRoundRect(cardRect, 48, 48, Path.Direction.CW);
        // Everything up to the restore is clipped to the rounded card, so the header band and
        // decorative circles never spill past the corners.
        canvas.clipPath(clipPath);
        paint.setShader(new LinearGradient(18, 18, 822, 330,
                NAVY,
                0xFF0876CE,
                Shader.TileMode.CLAMP));
        canvas.drawRect(18, 18, 822, 335, paint);
        paint.setShader(null);
        paint.setColor(0xFFF8FBFE);
        // The light body starts at 315 and overlaps the header band that ends at 335, covering its
        // lower 20 units.
        canvas.drawRect(18, 315, 822, 1314, paint);
        paint.setColor(0xFFE9F6FF);
        canvas.drawCircle(72, 1210, 190, paint);
        paint.setColor(0xFFE6F4FF);
        canvas.drawCircle(790, 510, 155, paint);
        canvas.restore();

        drawBrandLogo(canvas, 50, 48, 350, 114);
        String badge = counselor ? "KARTU IDENTITAS GURU BK"
                : individual ? "KARTU IDENTITAS GURU" : "KARTU PENGENAL PEGAWAI";
        fittedText(canvas, badge, 782, 78, 350, 18, 12, 0xFFCDE8FF, true, Paint.Align.RIGHT);
        fittedText(canvas, schoolName, 782, 120, 350, 23, 14, 0xFFFFFFFF, true, Paint.Align.RIGHT);
        // An empty school code still shows a pill, with PORTAL as the fallback text.
        pill(canvas, schoolCode.isEmpty() ? "PORTAL" : schoolCode, 592, 146, 190, 48, 0x32FFFFFF, 0xFFFFFFFF, 16);

        float cx = 420, cy = 358, radius = 112;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setShadowLayer(20, 0, 10, 0x440A2B63);
        // A white ring 14 units wider than the photo radius, with a shadow, frames the portrait
        // drawn next.
        canvas.drawCircle(cx, cy, radius + 14, paint);
        paint.clearShadowLayer();
        drawPhoto(canvas, cx, cy, radius, name);

        fittedText(canvas, name, 420, 540, 700, 49, 26, TEXT, true, Paint.Align.CENTER);
        fittedText(canvas, position.isEmpty() ? "Guru" : position, 420, 590, 650, 29, 18, MUTED, true, Paint.Align.CENTER);
        // The employee number pill is sized to its text inside centeredPill rather than given a
        // fixed width.
        centeredPill(canvas, nip, 642, 0xFF0B6AA8, 0xFFFFFFFF);

        // Each row is 88 units tall and starts 105 units after the previous one, leaving a 17-unit
        // gap; the last box spans 1060 to 1148.
        float y = 745;
        infoBox(canvas, "INSTANSI / SEKOLAH", schoolName, y, 88);
        infoBox(canvas, "NOMOR IDENTITAS", nip, y + 105, 88);
        infoBox(canvas, "EMAIL", safe(employee.optString("email")), y + 210, 88);
        infoBox(canvas, "TELEPON", safe(employee.optString("phone")), y + 315, 88);

        text(canvas, "portal.example", 58, 1264, 18, MUTED, true, Paint.Align.LEFT);
        // A missing status counts as active. Any other status prints as not active, in red.
        boolean active = "active".equalsIgnoreCase(card.optString("status", "active"));
        text(canvas, active ? "AKTIF • TERVERIFIKASI" : "NONAKTIF", 782, 1264, 17,
                active ? 0xFF159B67 : 0xFFD64545,
                true, Paint.Align.RIGHT);
    }

    private void drawBack(Canvas canvas) {
        JSONObject employee = object(card, "employee");
        JSONObject school = object(card, "school");
        String name = employee.optString("name", "Guru");
        String nip = employee.optString("employeeNumber", "-");
        // Without a barcode field the QR encodes a fixed prefix followed by the employee number.
        String barcode = card.optString("barcode", "DALREVIA:GURU:" + nip);
        boolean counselor = "counselor".equalsIgnoreCase(employee.optString("role")) || nip.startsWith("BK-DALREVIA-");
        RectF cardRect = new RectF(18, 18, 822, 1314);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setShadowLayer(24, 0, 12, 0x330A2B63);
        canvas.drawRoundRect(cardRect, 48, 48, paint);
        paint.clearShadowLayer();
        canvas.save();
        clipPath.reset();
        clipPath.addRoundRect(cardRect, 48, 48, Path.Direction.CW);
        canvas.clipPath(clipPath);
        paint.setColor(0xFFF8FBFE);
        canvas.drawRect(18, 18, 822, 1314, paint);
        paint.setShader(new LinearGradient(18, 18, 822, 220,
                NAVY,
                BLUE,
                Shader.TileMode.CLAMP));
        canvas.drawRect(18, 18, 822, 218, paint);
        paint.setShader(null);
        paint.setColor(0xFFE8F5FF);
        canvas.drawCircle(800, 1200, 210, paint);
        canvas.restore();

        drawBrandLogo(canvas, 50, 45, 350, 114);
        String badge = counselor ? "QR IDENTITAS GURU BK" : "QR IDENTITAS DIGITAL";
        fittedText(canvas, badge, 782, 82, 350, 19, 13, 0xFFCDE8FF, true, Paint.Align.RIGHT);
        fittedText(canvas, school.optString("name", "Portal Pendidikan Dalrevia"), 782, 126, 350, 21, 13, 0xFFFFFFFF, true, Paint.Align.RIGHT);

        RectF qrCard = new RectF(142, 262, 698, 818);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setShadowLayer(20, 0, 8, 0x240A2B63);
        canvas.drawRoundRect(qrCard, 34, 34, paint);
        paint.clearShadowLayer();
        // The 460-pixel bitmap is drawn into a 460 × 460 art rectangle, so its size matches the
        // art space one to one before view scaling; if encoding fails the white frame stays empty.
        Bitmap qr = qr(barcode, 460);
        if (qr != null) {
            canvas.drawBitmap(qr, null, new RectF(190, 310, 650, 770), paint);
        }

        fittedText(canvas, name, 420, 880, 700, 38, 23, TEXT, true, Paint.Align.CENTER);
        fittedText(canvas, nip, 420, 922, 650, 25, 17, BLUE, true, Paint.Align.CENTER);

        RectF instruction = new RectF(60, 965, 780, 1172);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF0F8FE);
        canvas.drawRoundRect(instruction, 26, 26, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xFFD6EAF7);
        canvas.drawRoundRect(instruction, 26, 26, paint);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, counselor ? "VERIFIKASI GURU BK" : "PETUNJUK VERIFIKASI", 92, 1014, 18, BLUE, true, Paint.Align.LEFT);
        // Wrapped at 31 characters, and only the first four lines are drawn, 28 units apart, to
        // stay inside the instruction box that ends at 1172.
        List<String> lines = wrap("Scan QR ini untuk memverifikasi identitas guru. QR kartu identitas tidak mencatat absensi masuk atau pulang.", 31);
        for (int i = 0; i < lines.size() && i < 4; i++) {
            text(canvas, lines.get(i), 92, 1056 + i * 28, 20, MUTED, false, Paint.Align.LEFT);
        }

        String address = safe(school.optString("address"));
        fittedText(canvas, address, 420, 1222, 690, 18, 13, MUTED, false, Paint.Align.CENTER);
        text(canvas, "portal.example", 420, 1263, 18, NAVY, true, Paint.Align.CENTER);
    }

    private void drawPhoto(Canvas canvas, float cx, float cy, float radius, String name) {
        canvas.save();
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        if (photo != null && !photo.isRecycled()) {
            // Scales to cover the circle, e.g. a 300 × 400 photo with radius 112 gets max(224/300,
            // 224/400) = 0.747, giving 224 × 299, and the circular clip crops the extra height.
            float scale = Math.max(radius * 2f / photo.getWidth(), radius * 2f / photo.getHeight());
            float w = photo.getWidth() * scale;
            float h = photo.getHeight() * scale;
            RectF dst = new RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
            canvas.drawBitmap(photo, null, dst, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                    0xFFE8F5FF, 0xFFB9DEFA, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setShader(null);
            text(canvas, initials(name), cx, cy + 28, 74, NAVY, true, Paint.Align.CENTER);
        }
        canvas.restore();
    }

    private void drawBrandLogo(Canvas canvas, float left, float top, float width, float height) {
        // When the logo resource could not be decoded, a bold text wordmark stands in at roughly
        // the same height.
        if (brandLogo == null || brandLogo.isRecycled()) {
            text(canvas, "DALREVIA", left, top + height * 0.7f, 42, 0xFFFFFFFF, true, Paint.Align.LEFT);
            return;
        }
        float aspect = (float) brandLogo.getWidth() / brandLogo.getHeight();
        // Fits the logo inside the box while keeping its aspect, e.g. a 600 × 200 logo (aspect 3)
        // in 350 × 114 gets width min(350, 342) = 342 and height 114, vertically centred.
        float logoWidth = Math.min(width, height * aspect);
        float logoHeight = logoWidth / aspect;
        float logoTop = top + (height - logoHeight) / 2f;
        bitmapPaint.setAlpha(255);
        canvas.drawBitmap(brandLogo, null, new RectF(left, logoTop, left + logoWidth, logoTop + logoHeight), bitmapPaint);
    }

    private void infoBox(Canvas canvas, String label, String value, float y, float height) {
        RectF rect = new RectF(58, y, 782, y + height);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rect, 20, 20, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xFFE2EDF5);
        canvas.drawRoundRect(rect, 20, 20, paint);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, label, 84, y + 29, 14, 0xFF7892A6, true, Paint.Align.LEFT);
        // The value may shrink from 24 down to 16 before it is ellipsized to the 666-unit inner
        // width.
        fittedText(canvas, safe(value), 84, y + 65, 666, 24, 16, TEXT, true, Paint.Align.LEFT);
    }

    private void centeredPill(Canvas canvas, String value, float y, int fill, int color) {
        // Typeface and size are set here only so measureText reflects the pill text; fittedText
        // sets them again before drawing.
        paint.setTypeface(DalreviaTypography.bold(getContext()));
        paint.setTextSize(26);
        // Width is the text plus 90 units of padding, clamped to 350–680, e.g. 200 units of text
        // gives 290, raised to 350, so x = (840 − 350) / 2 = 245.
        float width = Math.min(680, Math.max(350, paint.measureText(value) + 90));
        float x = (ART_WIDTH - width) / 2f;
        pill(canvas, value, x, y, width, 68, fill, color, 25);
    }

    private void pill(Canvas canvas, String value, float x, float y, float width, float height,
                      int fill, int color, float textSize) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), height / 2, height / 2, paint);
        // The baseline at two thirds of the height roughly centres cap-height text; 14 units of
        // padding on each side limit the text width.
        fittedText(canvas, value, x + width / 2f, y + height * 0.67f,
                width - 28f, textSize, 13f, color, true, Paint.Align.CENTER);
    }

    private Bitmap qr(String value, int size) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Returns the cached bitmap only when the value is unchanged and the bitmap is still
        // usable; otherwise it is encoded again.
        if (value.equals(cachedQr) && qrBitmap != null && !qrBitmap.isRecycled()) {
            return qrBitmap;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A one-module quiet zone and medium error correction are passed to the QR writer.
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                int offset = y * size;
                // Each matrix cell maps to one pixel, dark for set modules and opaque white
                // otherwise, written row by row at offset y × size.
                for (int x = 0; x < size; x++) pixels[offset + x] = matrix.get(x, y) ? 0xFF0B253F : 0xFFFFFFFF;
            }
            qrBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            qrBitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            cachedQr = value;
            return qrBitmap;
        } catch (WriterException ignored) {
            return null;
        }
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color,
                      boolean bold, Paint.Align align) {
        // With an unbounded width the text never shrinks or ellipsizes, so this draws at the
        // requested size.
        text(canvas, value, x, y, size, color, bold, align, Float.MAX_VALUE);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color,
                      boolean bold, Paint.Align align, float maxWidth) {
        // The minimum size is the smaller of 11 and the requested size, so text asked for below 11
        // is never enlarged.
        fittedText(canvas, value, x, y, maxWidth, size, Math.min(11f, size), color, bold, align);
    }

    private void fittedText(Canvas canvas, String raw, float x, float y, float maxWidth,
                            float preferredSize, float minimumSize, int color, boolean bold,
                            Paint.Align align) {
        // Null or blank input is drawn as a dash, and surrounding whitespace is trimmed.
        String value = safe(raw);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(color);
        paint.setTextAlign(align);
        paint.setTypeface(bold ? DalreviaTypography.bold(getContext()) : DalreviaTypography.regular(getContext()));
        float size = preferredSize;
        paint.setTextSize(size);
        // Shrinks one unit at a time until the text fits or the minimum size is reached;
        // ellipsizing below handles text that still overflows.
        while (size > minimumSize && paint.measureText(value) > maxWidth) {
            size -= 1f;
            paint.setTextSize(size);
        }
        if (paint.measureText(value) > maxWidth) value = ellipsize(value, maxWidth);
        canvas.drawText(value, x, y, paint);
    }

    private String ellipsize(String value, float maxWidth) {
        String suffix = "…";
        if (paint.measureText(value) <= maxWidth) return value;
        int end = value.length();
        while (end > 1 && paint.measureText(value.substring(0, end) + suffix) > maxWidth) end--;
        // Trailing spaces are trimmed before the ellipsis so it sits directly after the last
        // visible character.
        return value.substring(0, Math.max(1, end)).trim() + suffix;
    }

    private List<String> wrap(String value, int maxChars) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Words are split greedily; a word longer than maxChars gets a line of its own and is
        // never broken, and blank input yields a single dash line.
        for (String word : safe(value).split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    private JSONObject object(JSONObject source, String key) {
        // A missing key or a non-object value both give an empty object, so callers can read
        // fields without null checks.
        JSONObject value = source == null ? null : source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    private String safe(String value) {
        // Returns the trimmed value, or a dash when the value is null or only whitespace.
        return value == null || value.trim().isEmpty() ? "-" : value.trim();
    }

    private String initials(String name) {
        String[] parts = safe(name).split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            // Takes the first letter of at most the first two words, e.g. "ahmad fauzi rahman"
            // gives "AF" after upper-casing with the Indonesian locale.
            if (!part.isEmpty() && out.length() < 2) out.append(part.charAt(0));
        }
        return out.length() == 0 ? "GR" : out.toString().toUpperCase(new Locale("id", "ID"));
    }
}
