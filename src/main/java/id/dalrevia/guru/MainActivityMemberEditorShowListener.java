/*
 * Forwards the member editor's state to MainActivity.onMemberEditorShown when the dialog is shown.
 * It passes the activity, the dialog, the candidates JSONArray, two spinners and two text fields,
 * then the DialogInterface, eight arguments in all.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

public final class MainActivityMemberEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    /**
     * The JSONArray is held by reference, so any change the caller makes to it before the dialog
     * shows is what the target sees.
     */
    public final JSONArray candidates;

    public final Spinner candidate;

    public final EditText kelas;

    public final Spinner gender;

    public final EditText note;

    public MainActivityMemberEditorShowListener(MainActivity activity, AlertDialog dialog, JSONArray candidates, Spinner candidate, EditText kelas, Spinner gender, EditText note) {
        this.activity = activity;
        this.dialog = dialog;
        this.candidates = candidates;
        this.candidate = candidate;
        this.kelas = kelas;
        this.gender = gender;
        this.note = note;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onMemberEditorShown(this.activity, this.dialog, this.candidates, this.candidate, this.kelas, this.gender, this.note, dialogInterface);
    }
}
