/*
 * Forwards the procurement editor to MainActivity.onProcurementEditorShown when the dialog is
 * shown. It passes the activity, the dialog, six text fields, an editing flag, the JSON item and a
 * status spinner, plus the DialogInterface, twelve arguments in all.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityProcurementEditorShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final EditText quantity;
    public final EditText unit;
    public final EditText price;
    public final EditText supplier;
    /**
     * editing is a primitive copied at construction, so it is fixed for this listener. Flipping
     * the caller's variable later has no effect here.
     */
    public final boolean editing;
    public final JSONObject item;
    public final Spinner status;
    public final EditText notes;

    public MainActivityProcurementEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText quantity, EditText unit, EditText price, EditText supplier, boolean editing, JSONObject item, Spinner status, EditText notes) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.quantity = quantity;
        this.unit = unit;
        this.price = price;
        this.supplier = supplier;
        this.editing = editing;
        this.item = item;
        this.status = status;
        this.notes = notes;
    }

    /**
     * onShow reads no widget itself; it only forwards the values in the order the constructor took
     * them.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onProcurementEditorShown(this.activity, this.dialog, this.name, this.quantity, this.unit, this.price, this.supplier, this.editing, this.item, this.status, this.notes, dialogInterface);
    }
}
