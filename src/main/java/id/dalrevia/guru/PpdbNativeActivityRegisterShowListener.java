/*
 * Holds a registration dialog, its consent CheckBox, four EditTexts and a role string, and passes
 * them to the static PpdbNativeActivity.onRegisterDialogShown once the dialog is shown. Because
 * the call is made from onShow rather than at construction, the handler runs only after the dialog
 * has been shown, and again on each later show.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

public final class PpdbNativeActivityRegisterShowListener implements
DialogInterface.OnShowListener {
    public final PpdbNativeActivity activity;
    public final AlertDialog dialog;
    public final CheckBox consent;
    public final EditText email;
    public final EditText pass;
    public final EditText name;
    public final EditText phone;
    /**
     * role is a fixed string captured at construction, unlike the widgets, which are passed on as
     * live references.
     */
    public final String role;

    public PpdbNativeActivityRegisterShowListener(PpdbNativeActivity activity,
            AlertDialog dialog, CheckBox consent, EditText email, EditText pass, EditText name, EditText phone, String role) {
        this.activity = activity;
        this.dialog = dialog;
        this.consent = consent;
        this.email = email;
        this.pass = pass;
        this.name = name;
        this.phone = phone;
        this.role = role;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        PpdbNativeActivity.onRegisterDialogShown(
                this.activity,
                this.dialog,
                this.consent,
                this.email,
                this.pass,
                this.name,
                this.phone,
                this.role,
                dialogInterface);
    }
}
