package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that keeps the dialog, three text fields, a JSON object and a spinner, and passes
 * them to a static MainActivity method once the dialog is shown.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda574 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Spinner f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda574(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, JSONObject jSONObject, EditText editText2, EditText editText3, Spinner spinner) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = jSONObject;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = spinner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.$r8$lambda$kV9UkbtnKRi2vVrXzhgl7lBI0jU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface);
    }
}
