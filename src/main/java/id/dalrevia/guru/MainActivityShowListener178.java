package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Show listener with eleven text fields split by a JSON object: seven come before it and four
 * after. That split is part of the target method's parameter list, so it must not shift.
 */
public final class MainActivityShowListener178 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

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

    /**
     * Only references are stored. The activity, the dialog and the views stay reachable as long as
     * this listener does.
     */
    public MainActivityShowListener178(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, JSONObject jsonObject, EditText editText8, EditText editText9, EditText editText10, EditText editText11) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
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
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Passes the values in constructor order with the DialogInterface appended. Nothing here
        // checks for null.
        MainActivity.$r8$lambda$uLBr0TSZBUEEq_1aJOA2G1WDth4(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.editText3, this.editText4, this.editText5, this.editText6, this.editText7, this.jsonObject, this.editText8, this.editText9, this.editText10, this.editText11, dialogInterface);
    }
}
