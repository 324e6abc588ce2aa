package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Show listener that keeps a MainActivity$53 instance, the dialog, its fields, a JSON array, a
 * spinner and a JSON object, and passes them to a static method on MainActivity$53 once the dialog
 * is shown.
 */
public final /* synthetic */ class MainActivity$53$$ExternalSyntheticLambda1 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity$53 f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ JSONArray f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;

    public /* synthetic */ MainActivity$53$$ExternalSyntheticLambda1(MainActivity$53 callback, AlertDialog alertDialog, EditText editText, EditText editText2, JSONArray jSONArray, Spinner spinner, JSONObject jSONObject, EditText editText3, EditText editText4, EditText editText5) {
        this.f$0 = callback;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = jSONArray;
        this.f$5 = spinner;
        this.f$6 = jSONObject;
        this.f$7 = editText3;
        this.f$8 = editText4;
        this.f$9 = editText5;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // The target is on MainActivity$53, not MainActivity, so the enclosing instance is passed
        // first.
        MainActivity$53.$r8$lambda$u2pUStNa1hSeqwzlrsZ4pFj_uWQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, dialogInterface);
    }
}
