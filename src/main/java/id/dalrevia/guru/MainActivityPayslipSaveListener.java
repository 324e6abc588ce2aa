/*
 * Runs the payslip save when its view is clicked by calling MainActivity.onPayslipSave. It passes
 * the activity, eleven text fields, the JSON item, the dialog and the clicked View, fifteen
 * arguments in all. As a View.OnClickListener, it never calls dismiss itself; the dialog reaches
 * onPayslipSave only as an argument.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * Click handler with the same values as MainActivityPayslipEditorShowListener, except that the dialog moves
 * from second place to last.
 */
public final class MainActivityPayslipSaveListener implements View.OnClickListener{

    public final MainActivity activity;

    public final EditText label;

    public final EditText base;

    public final EditText allowance;

    public final EditText honorarium;

    public final EditText bonus;

    public final EditText deduction;

    public final EditText attendanceDeduction;

    /**
     * The JSON item sits between the amount fields and number, the same slot it holds in the show
     * listener's signature.
     */
    public final JSONObject item;

    public final EditText number;

    public final EditText period;

    public final EditText paymentDate;

    public final EditText notes;

    public final AlertDialog dialog;

    public MainActivityPayslipSaveListener(MainActivity activity, EditText label, EditText base, EditText allowance, EditText honorarium, EditText bonus, EditText deduction, EditText attendanceDeduction, JSONObject item, EditText number, EditText period, EditText paymentDate, EditText notes, AlertDialog dialog) {
        this.activity = activity;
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
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The clicked View comes last, after the dialog, so the target's signature must take both
        // in that order.
        MainActivity.onPayslipSave(this.activity, this.label, this.base, this.allowance, this.honorarium, this.bonus, this.deduction, this.attendanceDeduction, this.item, this.number, this.period, this.paymentDate, this.notes, this.dialog, view);
    }
}
