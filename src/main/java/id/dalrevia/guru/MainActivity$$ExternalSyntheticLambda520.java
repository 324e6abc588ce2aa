package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that keeps the dialog, its spinners, fields, a JSON object and a Runnable, and
 * passes them to a static MainActivity method once the dialog is shown.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda520 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ Spinner f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ Runnable f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda520(MainActivity mainActivity, AlertDialog alertDialog, Spinner spinner, Spinner spinner2, JSONObject jSONObject, EditText editText, Spinner spinner3, EditText editText2, EditText editText3, EditText editText4, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = spinner;
        this.f$3 = spinner2;
        this.f$4 = jSONObject;
        this.f$5 = editText;
        this.f$6 = spinner3;
        this.f$7 = editText2;
        this.f$8 = editText3;
        this.f$9 = editText4;
        this.f$10 = runnable;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The Runnable is passed unchanged; this class never runs it.
        MainActivity.$r8$lambda$5RaMNhVyHYZSvQ_fQBmn60_i_2w(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface);
    }
}
