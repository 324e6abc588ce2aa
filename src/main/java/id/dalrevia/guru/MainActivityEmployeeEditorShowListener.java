/*
 * Show listener for the employee editor that captures the dialog, the name, number, email and
 * phone fields, the role and status spinners and the JSON item. It forwards them with the dialog
 * interface to MainActivity.onEmployeeEditorShown. It holds no logic, and every field is final and
 * assigned once.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityEmployeeEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText name;

    public final EditText number;

    public final EditText email;

    public final JSONObject item;

    public final Spinner role;

    public final EditText phone;

    public final Spinner status;

    /**
     * phone and status come after the JSON object and the first spinner to match the target
     * signature, not grouped by type.
     */
    public MainActivityEmployeeEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText number, EditText email, JSONObject item, Spinner role, EditText phone, Spinner status) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.number = number;
        this.email = email;
        this.item = item;
        this.role = role;
        this.phone = phone;
        this.status = status;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The argument order here must match both the constructor and the handler's parameters.
        // Name, number, email and phone are all EditText, so a swap among them compiles silently.
        MainActivity.onEmployeeEditorShown(this.activity, this.dialog, this.name, this.number, this.email, this.item, this.role, this.phone, this.status, dialogInterface);
    }
}
