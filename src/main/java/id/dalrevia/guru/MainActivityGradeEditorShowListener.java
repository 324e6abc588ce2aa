/*
 * Show listener for the grade editor that captures the dialog, the name and score fields, the
 * subject, student and type spinners, an id map and the JSON item. It passes them with the dialog
 * interface to MainActivity.onGradeEditorShown.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.json.JSONObject;

public final class MainActivityGradeEditorShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final EditText score;
    public final Spinner subject;
    public final Spinner student;
    /**
     * The map is stored by reference without copying, so the handler works on the same map the
     * caller built, including any later changes to it.
     */
    public final Map ids;
    public final JSONObject item;
    public final Spinner type;

    public MainActivityGradeEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText score, Spinner subject, Spinner student, Map ids, JSONObject item, Spinner type) {
        this.activity = activity;
        this.dialog = dialog;
        this.name = name;
        this.score = score;
        this.subject = subject;
        this.student = student;
        this.ids = ids;
        this.item = item;
        this.type = type;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onGradeEditorShown(this.activity, this.dialog, this.name, this.score, this.subject, this.student, this.ids, this.item, this.type, dialogInterface);
    }
}
