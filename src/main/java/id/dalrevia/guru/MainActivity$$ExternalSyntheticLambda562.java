package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.json.JSONObject;

/**
 * Show listener that keeps the dialog, two text fields, three spinners, a map and a JSON object,
 * and passes them to a static MainActivity method once the dialog is shown.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda562 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ Map f$6;
    public final /* synthetic */ JSONObject f$7;
    public final /* synthetic */ Spinner f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda562(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, Spinner spinner, Spinner spinner2, Map map, JSONObject jSONObject, Spinner spinner3) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = spinner;
        this.f$5 = spinner2;
        this.f$6 = map;
        this.f$7 = jSONObject;
        this.f$8 = spinner3;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The map is passed by reference, so the target sees whatever it holds when the dialog is
        // shown, not when this listener was built.
        MainActivity.$r8$lambda$xnHtUs81Y0Q_vr5AVel1Oeyfi7Q(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface);
    }
}
