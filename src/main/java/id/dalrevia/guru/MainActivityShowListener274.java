package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Show listener that passes a Button to the MainActivity method, along with a spinner and three
 * text fields.
 */
public final class MainActivityShowListener274 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final Spinner spinner;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final Button button;

    /**
     * The three text fields share a type, so their order here must match the target's parameters.
     */
    public MainActivityShowListener274(MainActivity mainActivity, AlertDialog alertDialog, Spinner spinner, EditText editText, EditText editText2, EditText editText3, Button button) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.spinner = spinner;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.button = button;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Forwards the values with the DialogInterface last.
        MainActivity.$r8$lambda$t3NY8psVe_RSFh0MZ6DvUDmz82w(this.mainActivity, this.alertDialog, this.spinner, this.editText, this.editText2, this.editText3, this.button, dialogInterface);
    }
}
