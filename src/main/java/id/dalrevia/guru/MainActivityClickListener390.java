package id.dalrevia.guru;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Click handler with the same values as MainActivityShowListener178, except that the dialog moves
 * from second place to last.
 */
public final class MainActivityClickListener390 implements View.OnClickListener{

    public final MainActivity mainActivity;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final EditText editText4;

    public final EditText editText5;

    public final EditText editText6;

    public final EditText editText7;

    public final JSONObject jsonObject;

    public final EditText editText8;

    public final EditText editText9;

    public final EditText editText10;

    public final EditText editText11;

    public final AlertDialog alertDialog;

    /**
     * Seven text fields come before the JSON object and four after it. Because widgets are
     * captured rather than text, the handler sees the input as it stands when clicked.
     */
    public MainActivityClickListener390(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, JSONObject jsonObject, EditText editText8, EditText editText9, EditText editText10, EditText editText11, AlertDialog alertDialog) {
        this.mainActivity = mainActivity;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.jsonObject = jsonObject;
        this.editText8 = editText8;
        this.editText9 = editText9;
        this.editText10 = editText10;
        this.editText11 = editText11;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended after the dialog. The target's parameter order must match
        // exactly.
        MainActivity.$r8$lambda$_pYO8AQIHxebBX3BeKQzsCS_yWs(this.mainActivity, this.editText, this.editText2, this.editText3, this.editText4, this.editText5, this.editText6, this.editText7, this.jsonObject, this.editText8, this.editText9, this.editText10, this.editText11, this.alertDialog, view);
    }
}
