package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** Stand-in for ML Kit's Face (face detection is not served here): a face FaceDetector found. */
public final class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
