package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

/**
 * Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition): the on-device model is
 * a native Android library that this host cannot run, so process() fails every image with
 * UNAVAILABLE and the caller's error path takes over.
 */
public final class TextRecognizer implements Closeable {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.forException(new MlKitException("Pengenalan teks di perangkat tidak tersedia di host ini.", MlKitException.UNAVAILABLE));
    }

    /** Holds no model, so there is nothing to release. */
    @Override
    public void close() {
    }
}
