package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Show listener with ten text fields split by a JSON object: six come before it and four after.
 * The split is part of the target signature.
 */
public final class MainActivityShowListener338 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final EditText editText4;

    public final EditText editText5;

    public final EditText editText6;

    public final JSONObject jsonObject;

    public final EditText editText7;

    public final EditText editText8;

    public final EditText editText9;

    public final EditText editText10;

    /**
     * Every EditText parameter has the same type, so moving one compiles without error but feeds
     * the wrong field to the handler.
     */
    public MainActivityShowListener338(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, JSONObject jsonObject, EditText editText7, EditText editText8, EditText editText9, EditText editText10) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.jsonObject = jsonObject;
        this.editText7 = editText7;
        this.editText8 = editText8;
        this.editText9 = editText9;
        this.editText10 = editText10;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Runs on each show of the dialog. The JSON object is passed by reference, and the
        // DialogInterface comes last.
        MainActivity.$r8$lambda$G6ss7OPUZnAQGGknzw6azjQmJqw(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.editText3, this.editText4, this.editText5, this.editText6, this.jsonObject, this.editText7, this.editText8, this.editText9, this.editText10, dialogInterface);
    }
}
