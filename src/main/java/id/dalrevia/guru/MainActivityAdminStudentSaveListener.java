/*
 * Click listener for the student editor's save button. It stores the activity, the dialog, the ten
 * text fields and the JSON item, then passes them with the clicked view to
 * MainActivity.onAdminStudentSave. It does no work itself, and each field is final and assigned
 * once in the constructor.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivityAdminStudentSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText name;
    public final AlertDialog dialog;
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
     * Here name comes before dialog, unlike in the editor's show listener, and the order mirrors
     * the forwarding call below. Swapping two EditText arguments compiles but routes values to the
     * wrong field.
     */
    public MainActivityAdminStudentSaveListener(MainActivity activity, EditText name, AlertDialog dialog, EditText nis, EditText nisn, EditText kelas, EditText gender, EditText birthDate, JSONObject item, EditText email, EditText phone, EditText parent, EditText password) {
        this.activity = activity;
        this.name = name;
        this.dialog = dialog;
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
    public final void onClick(View view) {
        MainActivity.onAdminStudentSave(this.activity, this.name, this.dialog, this.nis, this.nisn, this.kelas, this.gender, this.birthDate, this.item, this.email, this.phone, this.parent, this.password, view);
    }
}
