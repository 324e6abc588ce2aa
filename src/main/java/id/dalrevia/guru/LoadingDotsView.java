/*
 * Draws three pulsing dots and redraws every 48 ms while attached; each frame takes its phase from
 * the uptime clock, so the view keeps no animation state.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class LoadingDotsView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingDotsView(Context context) {
        super(context);
        init();
    }

    public LoadingDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setContentDescription("Memuat");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float centerY = height / 2f;
        float spacing = Math.min(width / 4.5f, dp(18));
        float baseRadius = Math.min(dp(5), height / 7f);
        // One cycle lasts 900 ms, mapped to a phase from 0 to just under 1.
        float phase = (SystemClock.uptimeMillis() % 900L) / 900f;

        for (int index = 0; index < 3; index += 1) {
            // Each dot lags the previous by 0.18 of a cycle; adding 1 keeps the value positive
            // before the modulo, e.g. phase 0.1 for dot 2 gives 0.74.
            float progress = (phase - (index * 0.18f) + 1f) % 1f;
            // The shifted sine gives pulse 0 at progress 0 and 1 at progress 0.5.
            float pulse = (float) ((Math.sin((progress * Math.PI * 2.0) - (Math.PI / 2.0)) + 1.0) / 2.0);
            paint.setColor(index == 1 ? 0xFF087FDC : 0xFF2DB7FF);
            // Alpha runs from 125 to 255 and radius from 0.72 to 1.06 of the base.
            paint.setAlpha(Math.round(125 + (130 * pulse)));
            float radius = baseRadius * (0.72f + (0.34f * pulse));
            canvas.drawCircle((width / 2f) + ((index - 1) * spacing), centerY, radius, paint);
        }
        if (isAttachedToWindow()) postInvalidateDelayed(48L);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
