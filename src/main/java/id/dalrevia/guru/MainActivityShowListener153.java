package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener whose values mix text fields, a JSON object and two spinners. The mixed order is
 * the parameter order of the MainActivity method it calls.
 */
public final class MainActivityShowListener153 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final JSONObject jsonObject;

    public final Spinner spinner;

    public final EditText editText4;

    public final Spinner spinner2;

    /**
     * editText4 and spinner2 come after the JSON object and the first spinner to match the target
     * signature, not grouped by type.
     */
    public MainActivityShowListener153(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, JSONObject jsonObject, Spinner spinner, EditText editText4, Spinner spinner2) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.jsonObject = jsonObject;
        this.spinner = spinner;
        this.editText4 = editText4;
        this.spinner2 = spinner2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Forwards every value unchanged and appends the shown DialogInterface.
        MainActivity.$r8$lambda$2rGnPMTUhPnoAK6g9dBrQ_HXARw(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.editText3, this.jsonObject, this.spinner, this.editText4, this.spinner2, dialogInterface);
    }
}
