package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/** Draws a value's QR code on white with a quiet zone, so view.draw(canvas) exports a scannable image. */
public final class QrCodeView extends View {
    private static final int QUIET_ZONE = 4;
    private final Paint paint = new Paint();
    private BitMatrix matrix;

    public QrCodeView(Context c) {
        super(c);
        paint.setColor(Color.BLACK);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Encodes the value once; an empty value draws the white square only. */
    void setValue(String value) {
        try {
            matrix = value == null || value.isEmpty() ? null : new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
        } catch (Exception e) {
            matrix = null;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(Color.WHITE);
        if (matrix == null) return;
        // Whole-pixel modules, centred in the smaller side, with at least four modules of white around.
        int modules = matrix.getWidth(), size = Math.min(getWidth(), getHeight());
        int cell = Math.max(1, size / (modules + 2 * QUIET_ZONE));
        float left = (getWidth() - cell * modules) / 2f, top = (getHeight() - cell * modules) / 2f;
        for (int y = 0; y < modules; y++)
            for (int x = 0; x < modules; x++)
                if (matrix.get(x, y)) c.drawRect(left + x * cell, top + y * cell, left + (x + 1) * cell, top + (y + 1) * cell, paint);
    }
}
