package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/** Stand-in for CameraX's Preview: while bound it shows the camera's picture on its surface provider. */
public final class Preview extends UseCase {
    /** Where frames go (PreviewView's); a null frame means the camera stopped. */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public void bind(File picture) {
        super.bind(picture);
        if (surfaceProvider != null) surfaceProvider.onFrame(picture == null ? null : BitmapFactory.decodeFile(picture.getPath()));
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
