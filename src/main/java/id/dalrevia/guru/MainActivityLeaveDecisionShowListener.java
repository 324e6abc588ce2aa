/*
 * Show listener for a leave decision dialog that captures the note field, the leave id, a status
 * string, a label string, whether a note is required, a host layout and a hide callback. It
 * forwards them to MainActivity.onLeaveDecisionShown when the dialog is shown.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

public final class MainActivityLeaveDecisionShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText note;
    public final String id;
    public final String status;
    public final boolean noteRequired;
    public final String label;
    public final FrameLayout host;
    public final Runnable hide;

    public MainActivityLeaveDecisionShowListener(MainActivity activity, AlertDialog dialog, EditText note, String id, String status, boolean noteRequired, String label, FrameLayout host, Runnable hide) {
        this.activity = activity;
        this.dialog = dialog;
        this.note = note;
        this.id = id;
        this.status = status;
        this.noteRequired = noteRequired;
        this.label = label;
        this.host = host;
        this.hide = hide;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The handler receives both the stored dialog and the dialogInterface from the show event,
        // each as a separate argument.
        MainActivity.onLeaveDecisionShown(this.activity, this.dialog, this.note, this.id, this.status, this.noteRequired, this.label, this.host, this.hide, dialogInterface);
    }
}
