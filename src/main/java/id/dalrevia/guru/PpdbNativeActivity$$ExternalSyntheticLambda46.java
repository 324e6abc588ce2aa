package id.dalrevia.guru;

import android.view.View;
import android.widget.EditText;

/**
 * View click listener. It stores the activity, a string array and five text fields, and forwards
 * them with the clicked view.
 */
public final class PpdbNativeActivity$$ExternalSyntheticLambda46 implements View.OnClickListener {
    public final PpdbNativeActivity f$0;
    public final String[] f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;

    public PpdbNativeActivity$$ExternalSyntheticLambda46(PpdbNativeActivity ppdbNativeActivity,
            String[] strArr, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5) {
        this.f$0 = ppdbNativeActivity;
        this.f$1 = strArr;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
    }

    @Override
    public final void onClick(View view) {
        // Field order must match the target's parameters. Reordering the five EditTexts would
        // still compile.
        PpdbNativeActivity.$r8$lambda$yNeiTOQW_3uekYVcBHMceyETk_g(
                this.f$0,
                this.f$1,
                this.f$2,
                this.f$3,
                this.f$4,
                this.f$5,
                this.f$6,
                view);
    }
}
