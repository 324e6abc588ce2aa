package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that keeps the dialog, six text fields, a flag, a JSON object and a spinner, and
 * passes them to a static MainActivity method once the dialog is shown.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda555 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ JSONObject f$8;
    public final /* synthetic */ Spinner f$9;
    public final /* synthetic */ EditText f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda555(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, boolean z, JSONObject jSONObject, Spinner spinner, EditText editText6) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = z;
        this.f$8 = jSONObject;
        this.f$9 = spinner;
        this.f$10 = editText6;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Six EditText arguments share one type, so a reorder would compile but feed values into
        // the wrong fields.
        MainActivity.$r8$lambda$JYfzHa8wFmCITAkvYCoqBaaDPnY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface);
    }
}
