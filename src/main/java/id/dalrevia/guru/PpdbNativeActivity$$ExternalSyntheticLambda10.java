package id.dalrevia.guru;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Dialog click listener. It stores nine values and forwards them to the PpdbNativeActivity method
 * called in onClick, followed by the dialog and the clicked button index.
 */
public final class PpdbNativeActivity$$ExternalSyntheticLambda10 implements
DialogInterface.OnClickListener {
    public final PpdbNativeActivity f$0;
    public final JSONObject f$1;
    public final Spinner f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final EditText f$7;
    public final CheckBox f$8;

    public PpdbNativeActivity$$ExternalSyntheticLambda10(PpdbNativeActivity ppdbNativeActivity,
            JSONObject jsonObject, Spinner spinner, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, CheckBox checkBox) {
        this.f$0 = ppdbNativeActivity;
        this.f$1 = jsonObject;
        this.f$2 = spinner;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = editText4;
        this.f$7 = editText5;
        this.f$8 = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Argument order must match that method's parameters. Swapping two EditTexts would still
        // compile but exchange their values.
        PpdbNativeActivity.$r8$lambda$V5vi_huzO3maM8HDe1rz6TrdeL0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface, i);
    }
}
