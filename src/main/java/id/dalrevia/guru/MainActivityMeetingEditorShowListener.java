/*
 * Hands the meeting editor's widgets to MainActivity.onMeetingEditorShown once Android shows the
 * dialog. The constructor stores eleven references: the activity, the dialog, two JSON objects,
 * six text fields and one spinner. onShow forwards them in stored order, followed by the
 * DialogInterface, twelve arguments in all. Because every field is final, one listener serves
 * exactly one dialog, and editing another meeting needs a new instance.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityMeetingEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText topic;

    public final JSONObject meeting;

    public final JSONObject program;

    public final EditText date;

    public final EditText number;

    public final Spinner status;

    public final EditText caption;

    public final EditText url;

    public final EditText notes;

    /**
     * meeting and program share a type, as do the six text fields. Argument order is the
     * only thing that ties each one to its target parameter.
     */
    public MainActivityMeetingEditorShowListener(MainActivity activity, AlertDialog dialog, EditText topic, JSONObject meeting, JSONObject program, EditText date, EditText number, Spinner status, EditText caption, EditText url, EditText notes) {
        this.activity = activity;
        this.dialog = dialog;
        this.topic = topic;
        this.meeting = meeting;
        this.program = program;
        this.date = date;
        this.number = number;
        this.status = status;
        this.caption = caption;
        this.url = url;
        this.notes = notes;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Both the DialogInterface from Android and the stored AlertDialog are passed on, so the
        // target receives both even when they are the same object.
        MainActivity.onMeetingEditorShown(this.activity, this.dialog, this.topic, this.meeting, this.program, this.date, this.number, this.status, this.caption, this.url, this.notes, dialogInterface);
    }
}
