package androidx.camera.core;

import java.io.File;

/** Stand-in for CameraX's UseCase: what ProcessCameraProvider binds to the camera. */
public abstract class UseCase {
    /** The picture the bound camera sees; null while unbound. */
    File camera;

    /** Binds to the camera's picture, or unbinds with null (called by ProcessCameraProvider). */
    public void bind(File picture) {
        camera = picture;
    }
}
