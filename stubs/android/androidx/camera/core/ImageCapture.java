/*
 * Encodes the bound camera's picture file as a JPEG into the requested file on a new thread, then
 * calls back on the caller's executor; no bound picture, or one that fails to decode, goes to
 * onError.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageCapture: takePicture encodes the bound camera's picture as a JPEG of
 * the set quality into the requested file, off the caller's thread, and reports on its executor.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private final int jpegQuality;

    private ImageCapture(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        File picture = camera;
        new Thread(() -> {
            try {
                if (picture == null) throw new IOException("Not bound to a valid Camera");
                Bitmap frame = BitmapFactory.decodeFile(picture.getPath());
                if (frame == null) throw new IOException("The camera gave no picture");
                try (OutputStream out = new FileOutputStream(options.file)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                }
                executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
            } catch (IOException error) {
                // Only a message and cause are passed here; CameraX's exception also carries an
                // error code.
                executor.execute(() -> callback.onError(new ImageCaptureException(error.getMessage(), error)));
            }
        }).start();
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        private int jpegQuality = 95;

        /** The stand-in has one capture path, so the mode is accepted and nothing else. */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setJpegQuality(int jpegQuality) {
            this.jpegQuality = jpegQuality;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(jpegQuality);
        }
    }
}
