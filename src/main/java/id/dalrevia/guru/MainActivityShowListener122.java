package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Show listener that hands a dialog and eleven text fields to a MainActivity static method. The
 * values are the same as in MainActivityClickListener114, but here the dialog comes second rather
 * than last.
 */
public final class MainActivityShowListener122 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final EditText editText4;

    public final EditText editText5;

    public final EditText editText6;

    public final EditText editText7;

    public final EditText editText8;

    public final EditText editText9;

    public final EditText editText10;

    public final EditText editText11;

    /**
     * The fields are final and set once, so the same widget instances are used every time the
     * dialog is shown.
     */
    public MainActivityShowListener122(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10, EditText editText11) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.editText8 = editText8;
        this.editText9 = editText9;
        this.editText10 = editText10;
        this.editText11 = editText11;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Android calls onShow on each show, not only the first, so the target runs once per show.
        // The DialogInterface is appended last.
        MainActivity.$r8$lambda$x_EPKpTmIiAa1if37qoD4E4jSAk(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.editText3, this.editText4, this.editText5, this.editText6, this.editText7, this.editText8, this.editText9, this.editText10, this.editText11, dialogInterface);
    }
}
