package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that captures two text fields, a JSON object, a spinner, a flag and a string, all
 * fixed at construction.
 */
public final class MainActivityShowListener123 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final EditText editText2;

    public final JSONObject jsonObject;

    public final Spinner spinner;

    public final boolean flag;

    public final String str;

    /**
     * The JSON object is kept by reference, so changes made to it before the dialog appears are
     * visible to the handler.
     */
    public MainActivityShowListener123(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, JSONObject jsonObject, Spinner spinner, boolean flag, String str) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.editText2 = editText2;
        this.jsonObject = jsonObject;
        this.spinner = spinner;
        this.flag = flag;
        this.str = str;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Values are forwarded unchanged, with the shown DialogInterface last.
        MainActivity.$r8$lambda$6sNgSVvdz70n2VAXvfUaD_npsGQ(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.jsonObject, this.spinner, this.flag, this.str, dialogInterface);
    }
}
