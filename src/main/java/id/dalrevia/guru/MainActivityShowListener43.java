package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener whose values interleave text fields, a JSON object and a spinner. The interleaving
 * is the target method's parameter order.
 */
public final class MainActivityShowListener43 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final EditText editText2;

    public final JSONObject jsonObject;

    public final EditText editText3;

    public final EditText editText4;

    public final EditText editText5;

    public final Spinner spinner;

    public final EditText editText6;

    /**
     * editText3 through editText5 follow the JSON object, and editText6 comes after the spinner.
     * Same-typed fields depend on position alone.
     */
    public MainActivityShowListener43(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, JSONObject jsonObject, EditText editText3, EditText editText4, EditText editText5, Spinner spinner, EditText editText6) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.editText2 = editText2;
        this.jsonObject = jsonObject;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.spinner = spinner;
        this.editText6 = editText6;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Runs on every show, with the DialogInterface last.
        MainActivity.$r8$lambda$pO7OKMb7I9OeYWOw6XrPOU_nMF0(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.jsonObject, this.editText3, this.editText4, this.editText5, this.spinner, this.editText6, dialogInterface);
    }
}
