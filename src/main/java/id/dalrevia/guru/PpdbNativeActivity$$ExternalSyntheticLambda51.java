package id.dalrevia.guru;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.json.JSONObject;

/**
 * View click listener. The boolean f$10 and the JSONObject reference are fixed when the listener
 * is created. The spinners and text fields are passed as live widgets.
 */
public final class PpdbNativeActivity$$ExternalSyntheticLambda51 implements View.OnClickListener {
    public final PpdbNativeActivity f$0;
    public final Spinner f$1;
    public final Spinner f$2;
    public final EditText f$3;
    public final String[] f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final EditText f$7;
    public final EditText f$8;
    public final Map f$9;
    public final boolean f$10;
    public final JSONObject f$11;

    public PpdbNativeActivity$$ExternalSyntheticLambda51(PpdbNativeActivity ppdbNativeActivity,
            Spinner spinner, Spinner spinner2, EditText editText, String[] strArr, EditText editText2, EditText editText3, EditText editText4, EditText editText5, Map map, boolean flag, JSONObject jsonObject) {
        this.f$0 = ppdbNativeActivity;
        this.f$1 = spinner;
        this.f$2 = spinner2;
        this.f$3 = editText;
        this.f$4 = strArr;
        this.f$5 = editText2;
        this.f$6 = editText3;
        this.f$7 = editText4;
        this.f$8 = editText5;
        this.f$9 = map;
        this.f$10 = flag;
        this.f$11 = jsonObject;
    }

    @Override
    public final void onClick(View view) {
        // Arguments go in field order, with the clicked view last. Swapping the like-typed widgets
        // would still compile but pass the wrong ones.
        PpdbNativeActivity.$r8$lambda$hnQPVqPZuPWXaDWg87AKrRYU7QQ(
                this.f$0,
                this.f$1,
                this.f$2,
                this.f$3,
                this.f$4,
                this.f$5,
                this.f$6,
                this.f$7,
                this.f$8,
                this.f$9,
                this.f$10,
                this.f$11,
                view);
    }
}
