/*
 * Waits for the payslip dialog to appear, then calls MainActivity.onPayslipEditorShown with the
 * activity, the dialog, eleven text fields and the JSON item, followed by the DialogInterface,
 * fifteen arguments in all. The listener keeps no other state and reads none of the fields itself.
 * MainActivityPayslipSaveListener carries the same fourteen references for the save action, so a
 * field added to one class is absent from the other until added there too.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivityPayslipEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText label;

    public final EditText base;

    public final EditText allowance;

    public final EditText honorarium;

    public final EditText bonus;

    public final EditText deduction;

    public final EditText attendanceDeduction;

    public final JSONObject item;

    public final EditText number;

    public final EditText period;

    public final EditText paymentDate;

    public final EditText notes;

    /**
     * The label and six money fields come first, then the JSON item, then four more text fields.
     * All eleven text fields are EditText, so only their position keeps them apart.
     */
    public MainActivityPayslipEditorShowListener(MainActivity activity, AlertDialog dialog, EditText label, EditText base, EditText allowance, EditText honorarium, EditText bonus, EditText deduction, EditText attendanceDeduction, JSONObject item, EditText number, EditText period, EditText paymentDate, EditText notes) {
        this.activity = activity;
        this.dialog = dialog;
        this.label = label;
        this.base = base;
        this.allowance = allowance;
        this.honorarium = honorarium;
        this.bonus = bonus;
        this.deduction = deduction;
        this.attendanceDeduction = attendanceDeduction;
        this.item = item;
        this.number = number;
        this.period = period;
        this.paymentDate = paymentDate;
        this.notes = notes;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onPayslipEditorShown(this.activity, this.dialog, this.label, this.base, this.allowance, this.honorarium, this.bonus, this.deduction, this.attendanceDeduction, this.item, this.number, this.period, this.paymentDate, this.notes, dialogInterface);
    }
}
