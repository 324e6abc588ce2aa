/*
 * Captures the payment method dialog's widgets and the existing JSONObject. When a button of the
 * dialog it is attached to is pressed, it forwards them, together with the dialog and the button
 * index, to the static PpdbNativeActivity.onPaymentMethodSave. The button index i is passed
 * through unchanged, so that method decides what each button means.
 */
package id.dalrevia.guru;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class PpdbNativeActivityPaymentMethodSaveListener implements
DialogInterface.OnClickListener {
    public final PpdbNativeActivity activity;
    public final JSONObject existing;
    public final Spinner type;
    public final EditText name;
    public final EditText provider;
    public final EditText account;
    public final EditText holder;
    public final EditText instructions;
    public final CheckBox active;

    public PpdbNativeActivityPaymentMethodSaveListener(PpdbNativeActivity activity,
            JSONObject existing, Spinner type, EditText name, EditText provider, EditText account, EditText holder, EditText instructions, CheckBox active) {
        this.activity = activity;
        this.existing = existing;
        this.type = type;
        this.name = name;
        this.provider = provider;
        this.account = account;
        this.holder = holder;
        this.instructions = instructions;
        this.active = active;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Five EditTexts are passed in a row, so their order must be kept in step with
        // onPaymentMethodSave's parameters whenever either side changes.
        PpdbNativeActivity.onPaymentMethodSave(this.activity, this.existing, this.type, this.name, this.provider, this.account, this.holder, this.instructions, this.active, dialogInterface, i);
    }
}
