/*
 * Draws a circular avatar centred in the largest square that fits the view: a light fill, then
 * either the photo cropped to the circle or up to two uppercase initials, then a white ring.
 * setName derives the initials from whitespace-separated words and setPhoto swaps the bitmap. Both
 * call invalidate, so the next onDraw shows the change. One Paint is reused for every step, so its
 * shader and style are reset between draws.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class ProfileAvatarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private Bitmap photo;
    private String initials = "G";

    ProfileAvatarView(Context context, String name) {
        super(context);
        setName(name);
        setContentDescription("Foto profil " + (name == null ? "Guru" : name));
    }

    void setName(String name) {
        StringBuilder initialBuilder = new StringBuilder();
        String normalized = name == null ? "G" : name.trim();
        for (String part : normalized.split("\\s+")) {
            if (!part.isEmpty() && initialBuilder.length() < 2) {
                initialBuilder.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        initials = initialBuilder.length() == 0 ? "G" : initialBuilder.toString();
        invalidate();
    }

    void setPhoto(Bitmap bitmap) {
        photo = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the shorter side, so a 200x120 view gives size 120, left 40 and top 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        bounds.set(left, top, left + size, top + size);
        // Clears any shader left from an earlier photo draw so the fill uses the plain colour.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd7edff);
        canvas.drawOval(bounds, paint);
        if (photo != null && !photo.isRecycled()) {
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Taking the larger ratio makes the photo cover the circle. A 240x480 photo at size
            // 120 gets scale 0.5, becoming 120x240, and the translation shifts it up by 60 to
            // centre it.
            float scale = Math.max(size / photo.getWidth(), size / photo.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(
                    left + (size - photo.getWidth() * scale) / 2f,
                    top + (size - photo.getHeight() * scale) / 2f
            );
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawOval(bounds, paint);
            paint.setShader(null);
        } else {
            paint.setColor(0xff0a2b63);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(DalreviaTypography.bold(getContext()));
            paint.setTextSize(size * 0.32f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Ascent is negative, so subtracting the mean of ascent and descent lowers the
            // baseline until the glyphs sit vertically centred.
            float baseline = bounds.centerY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(initials, bounds.centerX(), baseline, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        // The ring is 2.5% of the size, never thinner than 1 pixel.
        paint.setStrokeWidth(Math.max(1f, size * 0.025f));
        paint.setColor(0xffffffff);
        canvas.drawOval(bounds, paint);
    }
}
