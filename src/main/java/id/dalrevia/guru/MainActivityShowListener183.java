package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener that also captures two strings, one on each side of a JSON object. Both strings
 * are passed through as given.
 */
public final class MainActivityShowListener183 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final String str;

    public final JSONObject jsonObject;

    public final String str2;

    public final Spinner spinner;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    /**
     * str and str2 share a type, so their order must match the target parameters. A swap would
     * still compile.
     */
    public MainActivityShowListener183(MainActivity mainActivity, AlertDialog alertDialog, String str, JSONObject jsonObject, String str2, Spinner spinner, EditText editText, EditText editText2, EditText editText3) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.str = str;
        this.jsonObject = jsonObject;
        this.str2 = str2;
        this.spinner = spinner;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Forwards the captured values and adds the shown DialogInterface.
        MainActivity.$r8$lambda$42BX5RAOpQ_V2bIOgIX4nUdsOTw(this.mainActivity, this.alertDialog, this.str, this.jsonObject, this.str2, this.spinner, this.editText, this.editText2, this.editText3, dialogInterface);
    }
}
