package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that captures three spinners, a JSON object, two text fields and a Runnable. The
 * Runnable is only stored and handed on, and this class never runs it.
 */
public final class MainActivityShowListener238 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final Spinner spinner;

    public final Spinner spinner2;

    public final JSONObject jsonObject;

    public final Spinner spinner3;

    public final EditText editText;

    public final EditText editText2;

    public final Runnable runnable;

    /**
     * The three spinners share a type, so their positions alone decide which target parameter each
     * one fills.
     */
    public MainActivityShowListener238(MainActivity mainActivity, AlertDialog alertDialog, Spinner spinner, Spinner spinner2, JSONObject jsonObject, Spinner spinner3, EditText editText, EditText editText2, Runnable runnable) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.spinner = spinner;
        this.spinner2 = spinner2;
        this.jsonObject = jsonObject;
        this.spinner3 = spinner3;
        this.editText = editText;
        this.editText2 = editText2;
        this.runnable = runnable;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Called on every show, with the DialogInterface last.
        MainActivity.$r8$lambda$1poawHm87XvBrnULYLkMWi8EarI(this.mainActivity, this.alertDialog, this.spinner, this.spinner2, this.jsonObject, this.spinner3, this.editText, this.editText2, this.runnable, dialogInterface);
    }
}
