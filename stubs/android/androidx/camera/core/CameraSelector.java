package androidx.camera.core;

/** Stand-in for CameraX's CameraSelector: the host has one camera, the picture source ProcessCameraProvider binds. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
