package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that keeps the dialog, a text field, two JSON objects and several spinners and
 * fields, and passes them to a static MainActivity method once the dialog is shown.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda508 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ Spinner f$9;
    public final /* synthetic */ EditText f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda508(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, JSONObject jSONObject, JSONObject jSONObject2, Spinner spinner, Spinner spinner2, EditText editText2, Spinner spinner3, Spinner spinner4, EditText editText3) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = jSONObject;
        this.f$4 = jSONObject2;
        this.f$5 = spinner;
        this.f$6 = spinner2;
        this.f$7 = editText2;
        this.f$8 = spinner3;
        this.f$9 = spinner4;
        this.f$10 = editText3;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Both JSON objects have the same type, so swapping the arguments would still compile but
        // mix up their roles in the target method.
        MainActivity.$r8$lambda$i23j8HW7ZEos_JA1eKJ23JTeZH8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface);
    }
}
