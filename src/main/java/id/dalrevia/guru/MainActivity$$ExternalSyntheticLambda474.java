package id.dalrevia.guru;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.Map;

/**
 * Click listener that keeps the activity, a map, three spinners, two text fields and a frame
 * layout from when it was built, and passes them with the clicked view to a static MainActivity
 * method. The argument order must match that method's parameters.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda474 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Map f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ FrameLayout f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda474(MainActivity mainActivity, Map map, Spinner spinner, EditText editText, Spinner spinner2, Spinner spinner3, EditText editText2, FrameLayout frameLayout) {
        this.f$0 = mainActivity;
        this.f$1 = map;
        this.f$2 = spinner;
        this.f$3 = editText;
        this.f$4 = spinner2;
        this.f$5 = spinner3;
        this.f$6 = editText2;
        this.f$7 = frameLayout;
    }

    @Override
    public final void onClick(View view) {
        // Values are read from the final fields at click time, so the same objects built with the
        // listener are passed every time.
        MainActivity.$r8$lambda$bkMVRWhvNd8vJ_HD4_yP5bbD9do(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
