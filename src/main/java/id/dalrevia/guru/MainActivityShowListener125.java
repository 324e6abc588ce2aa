package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Show listener that passes a dialog and six text fields, in constructor order, to a MainActivity
 * static method.
 */
public final class MainActivityShowListener125 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final EditText editText4;

    public final EditText editText5;

    public final EditText editText6;

    /**
     * The six parameters share one type, so only their position ties each field to its target
     * parameter, and the compiler cannot catch a swap.
     */
    public MainActivityShowListener125(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Runs on every show, with the DialogInterface last.
        MainActivity.$r8$lambda$9VWXX5oNn_LvwjPL0v7FLV5niuA(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.editText3, this.editText4, this.editText5, this.editText6, dialogInterface);
    }
}
