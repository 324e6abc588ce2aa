package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

/**
 * View click listener. It holds the activity, a map, five text fields, a string array, seven
 * spinners, a list and two check boxes. The widgets are references, so the call sees their state
 * at click time.
 */
public final class PpdbNativeActivity$$ExternalSyntheticLambda26 implements View.OnClickListener {
    public final PpdbNativeActivity f$0;
    public final Map f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final String[] f$7;
    public final Spinner f$8;
    public final Spinner f$9;
    public final Spinner f$10;
    public final Spinner f$11;
    public final Spinner f$12;
    public final Spinner f$13;
    public final Spinner f$14;
    public final List f$15;
    public final CheckBox f$16;
    public final CheckBox f$17;

    public PpdbNativeActivity$$ExternalSyntheticLambda26(PpdbNativeActivity ppdbNativeActivity,
            Map map, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, String[] strArr, Spinner spinner, Spinner spinner2, Spinner spinner3, Spinner spinner4, Spinner spinner5, Spinner spinner6, Spinner spinner7, List list, CheckBox checkBox, CheckBox checkBox2) {
        // Each argument is stored in order, f$0 to f$17, and the fields never change after
        // construction.
        this.f$0 = ppdbNativeActivity;
        this.f$1 = map;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = strArr;
        this.f$8 = spinner;
        this.f$9 = spinner2;
        this.f$10 = spinner3;
        this.f$11 = spinner4;
        this.f$12 = spinner5;
        this.f$13 = spinner6;
        this.f$14 = spinner7;
        this.f$15 = list;
        this.f$16 = checkBox;
        this.f$17 = checkBox2;
    }

    @Override
    public final void onClick(View view) {
        // Arguments go in field order, with the clicked view last. Swapping the like-typed
        // EditText or Spinner arguments would still compile but pass the wrong widget.
        PpdbNativeActivity.$r8$lambda$8z213vqJ1yWKqvfZMd3JHa7VmKM(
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
                this.f$12,
                this.f$13,
                this.f$14,
                this.f$15,
                this.f$16,
                this.f$17,
                view);
    }
}
