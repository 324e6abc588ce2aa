package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's FaceDetectorOptions (face detection is not served here). */
public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;

    /** The smallest face FaceDetector reports, as a share of the image width. */
    final float minFaceSize;

    private FaceDetectorOptions(float minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    public static final class Builder {
        private float minFaceSize = 0.1f;

        /** FaceDetector has one way of finding faces, so the mode is accepted and nothing else. */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(minFaceSize);
        }
    }
}
