package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Show listener that keeps a SuratTugasEditCallback instance, the dialog, its fields, a JSON array, a
 * spinner and a JSON object, and passes them to a static method on SuratTugasEditCallback once the dialog
 * is shown.
 */
public final class SuratTugasEditShowListener implements DialogInterface.OnShowListener {
    public final SuratTugasEditCallback editor;
    public final AlertDialog dialog;
    public final EditText subject;
    public final EditText body;
    public final JSONArray staff;
    public final Spinner staffSpinner;
    public final JSONObject current;
    public final EditText place;
    public final EditText start;
    public final EditText end;

    public SuratTugasEditShowListener(SuratTugasEditCallback editor, AlertDialog dialog, EditText subject, EditText body, JSONArray staff, Spinner staffSpinner, JSONObject current, EditText place, EditText start, EditText end) {
        this.editor = editor;
        this.dialog = dialog;
        this.subject = subject;
        this.body = body;
        this.staff = staff;
        this.staffSpinner = staffSpinner;
        this.current = current;
        this.place = place;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The target is on SuratTugasEditCallback, not MainActivity, so the enclosing instance is passed
        // first.
        SuratTugasEditCallback.onEditorShown(this.editor, this.dialog, this.subject, this.body, this.staff, this.staffSpinner, this.current, this.place, this.start, this.end, dialogInterface);
    }
}
