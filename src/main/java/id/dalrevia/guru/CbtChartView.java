/*
 * Parses a chart description once in the constructor into parallel arrays of labels, values and x
 * positions, keeping only points with a numeric value, then redraws from those arrays on every
 * onDraw. onDraw lays out the title, caption and axis labels from the edges inward, shrinking its
 * top and bottom bounds as each claims space. It then either gives the remaining area to drawPie
 * or builds a plot rectangle with gridlines and hands it to the scatter, line/area or bar routine.
 * All drawing shares one Paint, so each helper sets the style, colour and text size it needs
 * before drawing.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the chart a CBT question carries as media: {kind (bar, line, pie, scatter or area), title,
 * xLabel, yLabel, caption, data[{label, value, x}]}. Unknown kinds are drawn as bars; points whose
 * value is not a number are skipped.
 */
final class CbtChartView extends View {
    /**
     * Cycled by point index with i % COLORS.length, so the eighth point reuses the first colour.
     */
    private static final int[] COLORS = {0xFF0A84FF, 0xFF159D66, 0xFFB7791F, 0xFFD44949, 0xFF7B61FF, 0xFF2DB7FF, 0xFF083B73};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String kind, title, xLabel, yLabel, caption;
    private final String[] labels;
    /**
     * labels, values and xs always have the same length; index n in each is the n-th kept point.
     */
    private final double[] values, xs;

    CbtChartView(Context context, JSONObject chart) {
        super(context);
        JSONObject c = chart == null ? new JSONObject() : chart;
        kind = c.optString("kind", "bar");
        title = c.optString("title");
        xLabel = c.optString("xLabel");
        yLabel = c.optString("yLabel");
        caption = c.optString("caption");
        JSONArray data = c.optJSONArray("data");
        int count = 0;
        // This first pass only counts kept points so the arrays can be sized exactly. The second
        // pass fills them with an index n that advances only on kept points. Example: four entries
        // where the second has a text value give count 3, and entries 0, 2 and 3 land at n 0, 1
        // and 2.
        for (int i = 0; data != null && i < data.length(); i++) if (point(data, i) != null) count++;
        labels = new String[count];
        values = new double[count];
        xs = new double[count];
        for (int i = 0, n = 0; data != null && i < data.length(); i++) {
            JSONObject p = point(data, i);
            if (p == null) continue;
            labels[n] = p.optString("label");
            values[n] = p.optDouble("value");
            // A missing x defaults to n + 1, the 1-based position among kept points, so in that
            // example the fourth entry gets x 3, not 4.
            xs[n] = p.optDouble("x", n + 1);
            n++;
        }
        // With no title this reads, for example, "Grafik, 3 data".
        setContentDescription((title.isEmpty() ? "Grafik" : title) + ", " + count + " data");
    }

    private static JSONObject point(JSONArray data, int index) {
        JSONObject p = data.optJSONObject(index);
        // optDouble yields NaN when "value" is absent or not a number, and optJSONObject yields
        // null for an entry that is not an object; both cases drop the point.
        return p == null || Double.isNaN(p.optDouble("value")) ? null : p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // top and bottom start one pad inside the edges and move inward as the title, caption and
        // x label take space; every later step uses the already shrunk bounds.
        float w = getWidth(), h = getHeight(), pad = dp(8), top = pad, bottom = h - pad;
        paint.setStyle(Paint.Style.FILL);
        // drawText returns the text size, so the title takes its size plus 4dp from the top.
        if (!title.isEmpty()) top += drawText(canvas, title, w / 2f, top + dp(13), 13, 0xFF083B73, true) + dp(4);
        if (!caption.isEmpty()) {
            drawText(canvas, caption, w / 2f, bottom - dp(2), 10, 0xFF67798A, false);
            bottom -= dp(16);
        }
        // With no kept points only a placeholder is drawn; this also keeps drawScatter from
        // reading xs[0] of an empty array.
        if (values.length == 0) {
            drawText(canvas, "Belum ada data grafik", w / 2f, (top + bottom) / 2f, 11, 0xFF67798A, false);
            return;
        }
        // A pie gets the whole remaining area, with no axes, gridlines or axis labels.
        if ("pie".equals(kind)) {
            drawPie(canvas, new RectF(pad, top, w - pad, bottom));
            return;
        }
        // The left margin leaves room for the tick numbers, and 14dp more when the rotated y label
        // must fit beside them.
        float left = pad + (yLabel.isEmpty() ? dp(30) : dp(44));
        if (!xLabel.isEmpty()) {
            drawText(canvas, xLabel, (left + w - pad) / 2f, bottom - dp(2), 10, 0xFF67798A, false);
            bottom -= dp(14);
        }
        if (!yLabel.isEmpty()) {
            canvas.save();
            // Rotating by -90 degrees about the label's anchor makes it read bottom to top; save
            // and restore keep the rotation to this one label.
            canvas.rotate(-90f, pad + dp(8), (top + bottom) / 2f);
            drawText(canvas, yLabel, pad + dp(8), (top + bottom) / 2f, 10, 0xFF67798A, false);
            canvas.restore();
        }
        // The 16dp kept below the plot holds the category labels drawn at plot.bottom + 12dp.
        RectF plot = new RectF(left, top + dp(6), w - pad, bottom - dp(16));
        // Both bounds start at 0, so the range always includes zero and bars grow from a baseline
        // inside the plot. Example: values 3 and 7 give 0..7; values -2 and 5 give -2..5.
        double min = 0, max = 0;
        for (double v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // When every value is 0 the range would be empty and y() would divide by zero; it becomes
        // 0..1 instead.
        if (max == min) max = min + 1;
        paint.setColor(0xFFD7E2EA);
        paint.setStrokeWidth(dp(1));
        // Five gridlines at quarters of the range, each labelled 16dp left of the plot. Example:
        // range 0..8 gives labels 0, 2, 4, 6 and 8.
        for (int i = 0; i <= 4; i++) {
            float y = plot.bottom - plot.height() * i / 4f;
            canvas.drawLine(plot.left, y, plot.right, y, paint);
            drawText(canvas, number(min + (max - min) * i / 4), plot.left - dp(16), y + dp(3), 9, 0xFF67798A, false);
        }
        float zero = y(0, min, max, plot);
        paint.setColor(0xFF67798A);
        canvas.drawLine(plot.left, zero, plot.right, zero, paint);
        if ("scatter".equals(kind)) drawScatter(canvas, plot, min, max);
        else if ("line".equals(kind) || "area".equals(kind)) drawLine(canvas, plot, min, max, zero);
        else drawBars(canvas, plot, min, max, zero);
    }

    /**
     * Each point gets an equal slot and its bar fills the middle 70% of it. Taking min and max of
     * y and zero lets a negative value hang below the baseline instead of giving an inverted
     * rectangle.
     */
    private void drawBars(Canvas canvas, RectF plot, double min, double max, float zero) {
        float slot = plot.width() / values.length;
        for (int i = 0; i < values.length; i++) {
            float x = plot.left + slot * i, y = y(values[i], min, max, plot);
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawRect(x + slot * 0.15f, Math.min(y, zero), x + slot * 0.85f, Math.max(y, zero), paint);
            drawText(canvas, labels[i], x + slot / 2f, plot.bottom + dp(12), 9, 0xFF142A3B, false);
        }
    }

    /**
     * Points sit at slot centres. The area path starts on the zero line under the first point,
     * follows the values and drops back to zero after the last, so close() seals it along the
     * baseline. The fill is drawn before the stroke and dots so they stay on top of it.
     */
    private void drawLine(Canvas canvas, RectF plot, double min, double max, float zero) {
        float slot = plot.width() / values.length;
        Path line = new Path(), area = new Path();
        for (int i = 0; i < values.length; i++) {
            float x = plot.left + slot * (i + 0.5f), y = y(values[i], min, max, plot);
            if (i == 0) {
                line.moveTo(x, y);
                area.moveTo(x, zero);
            } else line.lineTo(x, y);
            area.lineTo(x, y);
            if (i == values.length - 1) area.lineTo(x, zero);
            drawText(canvas, labels[i], x, plot.bottom + dp(12), 9, 0xFF142A3B, false);
        }
        area.close();
        if ("area".equals(kind)) {
            paint.setColor(0x400A84FF);
            canvas.drawPath(area, paint);
        }
        paint.setColor(COLORS[0]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < values.length; i++) canvas.drawCircle(plot.left + slot * (i + 0.5f), y(values[i], min, max, plot), dp(3), paint);
    }

    /**
     * Unlike the other kinds, x positions come from xs scaled between their own lowest and highest
     * value, inset 8dp at each side. Example: xs 1, 3 and 5 land at 0, half and all of the inset
     * width. Equal xs use span 1, so every point lands at the left inset.
     */
    private void drawScatter(Canvas canvas, RectF plot, double min, double max) {
        double low = xs[0], high = xs[0];
        for (double x : xs) {
            low = Math.min(low, x);
            high = Math.max(high, x);
        }
        double span = high == low ? 1 : high - low;
        for (int i = 0; i < values.length; i++) {
            float x = plot.left + dp(8) + (float) ((xs[i] - low) / span) * (plot.width() - dp(16));
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawCircle(x, y(values[i], min, max, plot), dp(4), paint);
            drawText(canvas, labels[i], x, plot.bottom + dp(12), 9, 0xFF142A3B, false);
        }
    }

    /**
     * Negative values count as zero both in the total and in their sweep. The circle side is at
     * most half the width, leaving the right half for the legend. Slices start at the top and run
     * clockwise; values 1 and 3 give sweeps of 90 and 270 degrees. A total of zero draws only the
     * legend.
     */
    private void drawPie(Canvas canvas, RectF area) {
        double total = 0;
        for (double v : values) total += Math.max(0, v);
        float size = Math.min(area.height(), area.width() / 2f);
        RectF circle = new RectF(area.left, area.top, area.left + size, area.top + size);
        float start = -90f, legendY = area.top + dp(12);
        for (int i = 0; i < values.length; i++) {
            paint.setColor(COLORS[i % COLORS.length]);
            float sweep = total <= 0 ? 0f : (float) (360.0 * Math.max(0, values[i]) / total);
            canvas.drawArc(circle, start, sweep, true, paint);
            start += sweep;
            // The swatch is drawn while paint still holds the slice colour; the text colour is set
            // only afterwards.
            canvas.drawRect(circle.right + dp(10), legendY - dp(8), circle.right + dp(18), legendY, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(dp(10));
            paint.setColor(0xFF142A3B);
            canvas.drawText(labels[i] + " • " + number(values[i]), circle.right + dp(22), legendY, paint);
            legendY += dp(15);
        }
    }

    /**
     * Maps a value linearly so min sits at plot.bottom and max at plot.top. Example: range 0..8
     * puts value 2 a quarter of the plot height above the bottom.
     */
    private static float y(double value, double min, double max, RectF plot) {
        return plot.bottom - (float) ((value - min) / (max - min)) * plot.height();
    }

    /** Draws centred text and returns its size in pixels. */
    private float drawText(Canvas canvas, String text, float x, float y, int sp, int color, boolean bold) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(sp));
        paint.setFakeBoldText(bold);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
        // Fake bold is switched off again so it does not carry over to later text drawn with the
        // shared paint, such as the pie legend.
        paint.setFakeBoldText(false);
        return dp(sp);
    }

    private static String number(double value) {
        // Whole numbers print without decimals, others with one decimal; Locale.US keeps the
        // decimal point a dot whatever the device locale. Example: 4.0 gives "4" and 1.25 gives
        // "1.3".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(java.util.Locale.US, "%.1f", value);
    }

    private float dp(float value) {
        // Text sizes pass through here too, so they scale with screen density only and not with
        // the user's font scale.
        return value * getResources().getDisplayMetrics().density;
    }
}
