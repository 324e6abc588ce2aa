/*
 * Hands the program editor's widgets to MainActivity.onProgramEditorShown when Android shows the
 * dialog. It passes the activity, the dialog, five text fields, two spinners, the editing flag and
 * the JSON program, then the DialogInterface, twelve arguments in all.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityProgramEditorShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final EditText coach;
    public final EditText year;
    /**
     * A primitive copied at construction, so the listener passes the value it had then, not any
     * later one.
     */
    public final boolean editing;
    public final JSONObject program;
    public final Spinner day;
    /**
     * start and end are adjacent EditText fields, so an exchanged pair at the call site compiles
     * without error.
     */
    public final EditText start;
    public final EditText end;
    public final Spinner semester;

    public MainActivityProgramEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText coach, EditText year, boolean editing, JSONObject program, Spinner day, EditText start, EditText end, Spinner semester) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.coach = coach;
        this.year = year;
        this.editing = editing;
        this.program = program;
        this.day = day;
        this.start = start;
        this.end = end;
        this.semester = semester;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onProgramEditorShown(this.activity, this.dialog, this.name, this.coach, this.year, this.editing, this.program, this.day, this.start, this.end, this.semester, dialogInterface);
    }
}
