/*
 * Forwards the subject editor to MainActivity.onSubjectEditorShown when the dialog is shown. It
 * passes the activity, the dialog, three text fields, the JSON item and a group spinner, then the
 * DialogInterface, eight arguments in all. The item comes between name and code, splitting the
 * three EditText parameters, and only their position tells name, code and kkm apart.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivitySubjectEditorShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final JSONObject item;
    public final EditText code;
    public final EditText kkm;
    public final Spinner group;

    public MainActivitySubjectEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, JSONObject item, EditText code, EditText kkm, Spinner group) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.item = item;
        this.code = code;
        this.kkm = kkm;
        this.group = group;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onSubjectEditorShown(this.activity, this.dialog, this.name, this.item, this.code, this.kkm, this.group, dialogInterface);
    }
}
