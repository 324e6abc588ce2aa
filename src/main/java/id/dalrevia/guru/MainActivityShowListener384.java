package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Show listener that adds a CheckBox to text fields and a JSON object. This class never reads the
 * box's checked state; it passes the widget itself.
 */
public final class MainActivityShowListener384 implements DialogInterface.OnShowListener{

    public final MainActivity mainActivity;

    public final AlertDialog alertDialog;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final JSONObject jsonObject;

    public final CheckBox checkBox;

    public final EditText editText4;

    public final EditText editText5;

    public final EditText editText6;

    /**
     * The CheckBox sits between the JSON object and editText4, matching the target's parameter
     * order.
     */
    public MainActivityShowListener384(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, JSONObject jsonObject, CheckBox checkBox, EditText editText4, EditText editText5, EditText editText6) {
        this.mainActivity = mainActivity;
        this.alertDialog = alertDialog;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.jsonObject = jsonObject;
        this.checkBox = checkBox;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Forwards everything unchanged, with the DialogInterface appended.
        MainActivity.$r8$lambda$1FD2wZNkJK1DgFAUV8ihc0PeB70(this.mainActivity, this.alertDialog, this.editText, this.editText2, this.editText3, this.jsonObject, this.checkBox, this.editText4, this.editText5, this.editText6, dialogInterface);
    }
}
