/*
 * Passes the profile editor's six text fields, with the activity and the dialog, to
 * MainActivity.onProfileEditorShown once the dialog is displayed, adding the DialogInterface as a
 * ninth argument. All six fields share the EditText type. The order of name, employeeNumber,
 * position, email, phone and schoolName in the constructor call is therefore the only thing that
 * matches each view to its role.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class MainActivityProfileEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText name;

    public final EditText employeeNumber;

    public final EditText position;

    public final EditText email;

    public final EditText phone;

    public final EditText schoolName;

    public MainActivityProfileEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText employeeNumber, EditText position, EditText email, EditText phone, EditText schoolName) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.employeeNumber = employeeNumber;
        this.position = position;
        this.email = email;
        this.phone = phone;
        this.schoolName = schoolName;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onProfileEditorShown(this.activity, this.dialog, this.name, this.employeeNumber, this.position, this.email, this.phone, this.schoolName, dialogInterface);
    }
}
