package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Show listener that keeps the dialog, seven text fields, a JSON object and a Runnable, and passes
 * them to a static MainActivity method once the dialog is shown.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda606 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ Runnable f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda606(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, JSONObject jSONObject, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        // Field assignment order has no effect; each final field is set once, before the listener
        // is used.
        this.f$10 = runnable;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = jSONObject;
        this.f$5 = editText3;
        this.f$6 = editText4;
        this.f$7 = editText5;
        this.f$8 = editText6;
        this.f$9 = editText7;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.$r8$lambda$8i3HKeJcMKR4HldNjPuIl2JCepc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface);
    }
}
