package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.Preview;

/** Stand-in for CameraX's PreviewView: shows the frames of the Preview it is the surface of. */
public final class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_CENTER }

    private final ImageView frame;

    public PreviewView(Context context) {
        super(context);
        frame = new ImageView(context);
        addView(frame, new LayoutParams(-1, -1));
    }

    /** FILL_CENTER fills the view and crops what overflows, centred. */
    public void setScaleType(ScaleType scaleType) {
        frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return frame::setImageBitmap;
    }
}
