package com.google.mlkit.vision.text;

/** Stand-in for ML Kit's recognised text (com.google.mlkit:text-recognition): all text read from an image. */
public abstract class Text {
    public abstract String getText();
}
