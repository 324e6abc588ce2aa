/*
 * Show listener for the appointment editor that captures two JSON objects, one for the appointment
 * and one for the student. It also keeps the date, class and note fields and four spinners. When
 * the dialog is shown, it forwards all of them with the dialog interface to
 * MainActivity.onAppointmentEditorShown. The fields are final and set once, so the handler gets
 * the references given at construction.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityAppointmentEditorShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText date;
    public final JSONObject appointment;
    public final JSONObject student;
    public final Spinner type;
    public final Spinner topic;
    public final EditText kelas;
    public final Spinner time;
    public final Spinner status;
    public final EditText note;

    /**
     * The appointment and student arguments are both JSONObject, so swapping them still compiles.
     * Keep this order in step with the forwarding call in onShow.
     */
    public MainActivityAppointmentEditorShowListener(MainActivity activity, AlertDialog dialog, EditText date, JSONObject appointment, JSONObject student, Spinner type, Spinner topic, EditText kelas, Spinner time, Spinner status, EditText note) {
        this.activity = activity;
        this.dialog = dialog;
        this.date = date;
        this.appointment = appointment;
        this.student = student;
        this.type = type;
        this.topic = topic;
        this.kelas = kelas;
        this.time = time;
        this.status = status;
        this.note = note;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onAppointmentEditorShown(this.activity, this.dialog, this.date, this.appointment, this.student, this.type, this.topic, this.kelas, this.time, this.status, this.note, dialogInterface);
    }
}
