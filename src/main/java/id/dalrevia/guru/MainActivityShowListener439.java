package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

/**
 * Show listener built around a JSONArray rather than a JSONObject, along with two spinners and two
 * text fields.
 */
public final class MainActivityShowListener439 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final JSONArray jsonArray;

    public final Spinner spinner;

    public final EditText editText;

    public final Spinner spinner2;

    public final EditText editText2;

    /**
     * The array is kept by reference, so later changes to it are seen when the dialog shows.
     */
    public MainActivityShowListener439(MainActivity mainActivity, AlertDialog alertDialog, JSONArray jsonArray, Spinner spinner, EditText editText, Spinner spinner2, EditText editText2) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.jsonArray = jsonArray;
        this.spinner = spinner;
        this.editText = editText;
        this.spinner2 = spinner2;
        this.editText2 = editText2;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Forwards the values in constructor order and appends the DialogInterface.
        MainActivity.$r8$lambda$SxVQh1TtbiOc5z84aHvGgxmdKSQ(this.mainActivity, this.alertDialog, this.jsonArray, this.spinner, this.editText, this.spinner2, this.editText2, dialogInterface);
    }
}
