package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that carries two JSON objects along with text fields and a spinner. Both objects
 * are kept by reference and passed on unchanged.
 */
public final class MainActivityShowListener258 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final JSONObject jsonObject;

    public final JSONObject jsonObject2;

    public final EditText editText2;

    public final EditText editText3;

    public final Spinner spinner;

    public final EditText editText4;

    public final EditText editText5;

    public final EditText editText6;

    /**
     * jsonObject and jsonObject2 share a type, as do the six text fields. Argument order is the
     * only thing that ties each one to its target parameter.
     */
    public MainActivityShowListener258(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, JSONObject jsonObject, JSONObject jsonObject2, EditText editText2, EditText editText3, Spinner spinner, EditText editText4, EditText editText5, EditText editText6) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.jsonObject = jsonObject;
        this.jsonObject2 = jsonObject2;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.spinner = spinner;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The DialogInterface is appended after the captured values.
        MainActivity.$r8$lambda$N2PsSx8NS8iTtgfOQurvdWCrKbQ(this.mainActivity, this.alertDialog, this.editText, this.jsonObject, this.jsonObject2, this.editText2, this.editText3, this.spinner, this.editText4, this.editText5, this.editText6, dialogInterface);
    }
}
