/*
 * Captures the student editor's dialog, its ten text fields and the JSON item when the listener is
 * built. Once the dialog is shown, it hands them all, in one fixed order, to
 * MainActivity.onAdminStudentEditorShown. No logic lives here: every field is final and set only
 * in the constructor, so the listener forwards the references it was given at construction.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivityAdminStudentEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText name;

    public final EditText nis;

    public final EditText nisn;

    public final EditText kelas;

    public final EditText gender;

    public final EditText birthDate;

    public final JSONObject item;

    public final EditText email;

    public final EditText phone;

    public final EditText parent;

    public final EditText password;

    /**
     * Most arguments are EditText, so the compiler cannot catch two of them being swapped. Callers
     * must pass them in exactly this order, or the handler gets the wrong field.
     */
    public MainActivityAdminStudentEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText nis, EditText nisn, EditText kelas, EditText gender, EditText birthDate, JSONObject item, EditText email, EditText phone, EditText parent, EditText password) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.nis = nis;
        this.nisn = nisn;
        this.kelas = kelas;
        this.gender = gender;
        this.birthDate = birthDate;
        this.item = item;
        this.email = email;
        this.phone = phone;
        this.parent = parent;
        this.password = password;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onAdminStudentEditorShown(this.activity, this.dialog, this.name, this.nis, this.nisn, this.kelas, this.gender, this.birthDate, this.item, this.email, this.phone, this.parent, this.password, dialogInterface);
    }
}
