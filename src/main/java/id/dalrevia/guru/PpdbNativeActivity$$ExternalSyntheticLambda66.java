package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Runs when the dialog is shown. It forwards the stored AlertDialog, a check box, four text fields
 * and a string, plus the DialogInterface it receives.
 */
public final class PpdbNativeActivity$$ExternalSyntheticLambda66 implements
DialogInterface.OnShowListener {
    public final PpdbNativeActivity f$0;
    public final AlertDialog f$1;
    public final CheckBox f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final String f$7;

    public PpdbNativeActivity$$ExternalSyntheticLambda66(PpdbNativeActivity ppdbNativeActivity,
            AlertDialog alertDialog, CheckBox checkBox, EditText editText, EditText editText2, EditText editText3, EditText editText4, String str) {
        this.f$0 = ppdbNativeActivity;
        this.f$1 = alertDialog;
        this.f$2 = checkBox;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = editText4;
        this.f$7 = str;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Argument order must match the target's parameters. Reordering the four EditTexts would
        // still compile.
        PpdbNativeActivity.$r8$lambda$WtgLeL2LzVqGSpkYtKQ7o5wjE5U(
                this.f$0,
                this.f$1,
                this.f$2,
                this.f$3,
                this.f$4,
                this.f$5,
                this.f$6,
                this.f$7,
                dialogInterface);
    }
}
