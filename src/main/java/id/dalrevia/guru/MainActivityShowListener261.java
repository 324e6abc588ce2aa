package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener with three spinners, a JSON object, four text fields and a Runnable. spinner3 sits
 * between editText and editText2 to match the target signature.
 */
public final class MainActivityShowListener261 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final Spinner spinner;

    public final Spinner spinner2;

    public final JSONObject jsonObject;

    public final EditText editText;

    public final Spinner spinner3;

    public final EditText editText2;

    public final EditText editText3;

    public final EditText editText4;

    public final Runnable runnable;

    /**
     * The Runnable is stored and forwarded only. Whether and when it runs is left to the
     * MainActivity method.
     */
    public MainActivityShowListener261(MainActivity mainActivity, AlertDialog alertDialog, Spinner spinner, Spinner spinner2, JSONObject jsonObject, EditText editText, Spinner spinner3, EditText editText2, EditText editText3, EditText editText4, Runnable runnable) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.spinner = spinner;
        this.spinner2 = spinner2;
        this.jsonObject = jsonObject;
        this.editText = editText;
        this.spinner3 = spinner3;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.runnable = runnable;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Because this runs on every show, the target may run more than once for one listener.
        MainActivity.$r8$lambda$wbDFzEwkaSE0I42Z1YkifrlZ4k0(this.mainActivity, this.alertDialog, this.spinner, this.spinner2, this.jsonObject, this.editText, this.spinner3, this.editText2, this.editText3, this.editText4, this.runnable, dialogInterface);
    }
}
