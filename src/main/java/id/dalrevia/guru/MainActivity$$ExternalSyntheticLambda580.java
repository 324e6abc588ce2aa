package id.dalrevia.guru;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Click listener that keeps the activity, an AlertDialog, ten text fields and a JSON object, and
 * passes them with the clicked view to a static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda580 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ AlertDialog f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ JSONObject f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ EditText f$12;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda580(MainActivity mainActivity, EditText editText, AlertDialog alertDialog, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, JSONObject jSONObject, EditText editText7, EditText editText8, EditText editText9, EditText editText10) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = alertDialog;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = editText6;
        this.f$8 = jSONObject;
        this.f$9 = editText7;
        this.f$10 = editText8;
        this.f$11 = editText9;
        this.f$12 = editText10;
    }

    @Override
    public final void onClick(View view) {
        // Ten EditText arguments share one type, so the order must match the target's parameters
        // exactly or values go to the wrong field.
        MainActivity.$r8$lambda$iNqW5Op5Dr42S_CjkURsYv_XyjQ(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view);
    }
}
