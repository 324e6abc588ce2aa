package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's ProcessCameraProvider. The host has no camera device: the camera is the
 * image file the system property "dalrevia.camera" names. Without one, binding fails the way
 * CameraX fails when no camera can be found.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        String source = System.getProperty("dalrevia.camera", "");
        File picture = new File(source);
        if (source.isEmpty() || !picture.isFile()) throw new IllegalArgumentException("No available camera can be found");
        for (UseCase useCase : useCases) {
            useCase.bind(picture);
            bound.add(useCase);
        }
    }

    public void unbindAll() {
        for (UseCase useCase : bound) useCase.bind(null);
        bound.clear();
    }
}
