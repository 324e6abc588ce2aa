package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for ML Kit's FaceDetector (face detection is not served here). It finds faces plainly:
 * the background is the median colour of the picture's border, and each separate region of
 * pixels that differ clearly from it is one face, its bounding box the region's. Regions narrower
 * than the options' minimum face size are left out.
 */
public final class FaceDetector implements Closeable {
    /** Largest channel difference from the background that still counts as background. */
    private static final int BACKGROUND_TOLERANCE = 64;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Reads the bitmap of an image made by InputImage.fromBitmap. */
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(find(image.getBitmapInternal()));
    }

    private List<Face> find(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // The picture is read on a grid of about 256 samples along its long side.
        int step = Math.max(1, Math.max(width, height) / 256);
        int columns = width / step, rows = height / step;
        int[] samples = new int[columns * rows];
        for (int y = 0; y < rows; y++) for (int x = 0; x < columns; x++) samples[y * columns + x] = bitmap.getPixel(x * step, y * step);
        int background = borderMedian(samples, columns, rows);
        boolean[] seen = new boolean[samples.length];
        for (int i = 0; i < samples.length; i++) seen[i] = !differs(samples[i], background);
        List<Face> faces = new ArrayList<>();
        int[] queue = new int[samples.length];
        for (int start = 0; start < samples.length; start++) {
            if (seen[start]) continue;
            int head = 0, tail = 0, left = columns, top = rows, right = 0, bottom = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int cell = queue[head++], x = cell % columns, y = cell / columns;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] neighbours = {x > 0 ? cell - 1 : -1, x < columns - 1 ? cell + 1 : -1, y > 0 ? cell - columns : -1, y < rows - 1 ? cell + columns : -1};
                for (int next : neighbours) {
                    if (next >= 0 && !seen[next]) {
                        seen[next] = true;
                        queue[tail++] = next;
                    }
                }
            }
            Rect box = new Rect(left * step, top * step, (right + 1) * step, (bottom + 1) * step);
            if (box.width() >= options.minFaceSize * width) faces.add(new Face(box));
        }
        return faces;
    }

    private static int borderMedian(int[] samples, int columns, int rows) {
        List<Integer> border = new ArrayList<>();
        for (int i = 0; i < samples.length; i++) {
            int x = i % columns, y = i / columns;
            if (x == 0 || y == 0 || x == columns - 1 || y == rows - 1) border.add(samples[i]);
        }
        int background = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int[] channel = new int[border.size()];
            for (int i = 0; i < channel.length; i++) channel[i] = border.get(i) >> shift & 0xFF;
            Arrays.sort(channel);
            background |= channel[channel.length / 2] << shift;
        }
        return background;
    }

    private static boolean differs(int color, int background) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((color >> shift & 0xFF) - (background >> shift & 0xFF)) > BACKGROUND_TOLERANCE) return true;
        }
        return false;
    }

    /** ML Kit releases its model here; the stand-in holds nothing to release. */
    @Override
    public void close() {
    }
}
