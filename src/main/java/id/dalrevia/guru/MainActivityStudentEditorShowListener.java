/*
 * Passes the student editor's widgets to MainActivity.onStudentEditorShown once Android shows the
 * dialog. It passes the activity, the dialog, six text fields, the JSON item and a gender spinner,
 * then the DialogInterface, eleven arguments in all.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityStudentEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText name;

    public final EditText nis;

    /**
     * The item is held by reference and sits between nis and kelas. The listener neither reads nor
     * copies it, so the target sees its state at show time.
     */
    public final JSONObject item;

    public final EditText kelas;

    public final EditText email;

    public final EditText phone;

    public final Spinner gender;

    public final EditText parent;

    /**
     * kelas through phone follow the JSON object, and parent comes after the spinner.
     * Same-typed fields depend on position alone.
     */
    public MainActivityStudentEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText nis, JSONObject item, EditText kelas, EditText email, EditText phone, Spinner gender, EditText parent) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.nis = nis;
        this.item = item;
        this.kelas = kelas;
        this.email = email;
        this.phone = phone;
        this.gender = gender;
        this.parent = parent;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Arguments go out in field declaration order, which matches the constructor's parameter
        // order.
        MainActivity.onStudentEditorShown(this.activity, this.dialog, this.name, this.nis, this.item, this.kelas, this.email, this.phone, this.gender, this.parent, dialogInterface);
    }
}
