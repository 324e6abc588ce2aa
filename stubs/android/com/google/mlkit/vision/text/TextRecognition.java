package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * Stand-in for ML Kit Text Recognition's entry point (com.google.mlkit:text-recognition). The real
 * recogniser runs an on-device model through an Android native library, which cannot load on this
 * JVM host; the stand-in's recogniser reports exactly that for every image.
 */
public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
