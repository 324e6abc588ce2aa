package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that keeps the dialog and its fields, a flag and a JSON object from when it was
 * built, and passes them to a static MainActivity method. This runs once the dialog is on screen,
 * when its buttons can be reached.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda503 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ Spinner f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ Spinner f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda503(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, boolean z, JSONObject jSONObject, Spinner spinner, EditText editText4, EditText editText5, Spinner spinner2) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = z;
        this.f$6 = jSONObject;
        this.f$7 = spinner;
        this.f$8 = editText4;
        this.f$9 = editText5;
        this.f$10 = spinner2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Argument order must match the target's parameters; several have the same type, so a swap
        // would still compile.
        MainActivity.$r8$lambda$SPwZ5cl4MAbE5Rrh0bcX5IQhlbY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface);
    }
}
