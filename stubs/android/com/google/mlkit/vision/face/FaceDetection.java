package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's FaceDetection (face detection is not served here). */
public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
