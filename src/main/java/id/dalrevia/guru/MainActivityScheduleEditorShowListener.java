/*
 * Calls MainActivity.onScheduleEditorShown once the schedule dialog is shown. It passes the
 * activity, the dialog, three spinners, the JSON row, two text fields and a reload Runnable,
 * followed by the DialogInterface, ten arguments in all.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityScheduleEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final Spinner kelas;

    public final Spinner subject;

    public final JSONObject row;

    /**
     * kelas, subject and day are all Spinner, so the compiler cannot catch a reordering among
     * them.
     */
    public final Spinner day;

    public final EditText start;

    public final EditText end;

    /**
     * The listener never calls run on this Runnable; it is only passed to onScheduleEditorShown.
     */
    public final Runnable reload;

    public MainActivityScheduleEditorShowListener(MainActivity activity, AlertDialog dialog, Spinner kelas, Spinner subject, JSONObject row, Spinner day, EditText start, EditText end, Runnable reload) {
        this.activity = activity;
        this.dialog = dialog;
        this.kelas = kelas;
        this.subject = subject;
        this.row = row;
        this.day = day;
        this.start = start;
        this.end = end;
        this.reload = reload;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onScheduleEditorShown(this.activity, this.dialog, this.kelas, this.subject, this.row, this.day, this.start, this.end, this.reload, dialogInterface);
    }
}
