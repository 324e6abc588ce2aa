package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defers edit-dialog setup to CbtNativeActivity.onEditDialogShown until the dialog is on screen.
 * Every argument is fixed at construction, so index keeps its value even if questions changes before
 * the dialog shows.
 */
public final class CbtNativeActivityDialogShowListener implements DialogInterface.OnShowListener {
    public final CbtNativeActivity activity; public final AlertDialog dialog; public final String kind; public final int index;
    public final JSONObject old; public final JSONArray questions; public final EditText prompt, points, fOptions, fCorrect, fModel; public final Runnable done;
    public CbtNativeActivityDialogShowListener(CbtNativeActivity activity, AlertDialog dialog, String kind, EditText prompt, EditText points, JSONObject old, EditText fOptions, EditText fCorrect, EditText fModel, int index, JSONArray questions, Runnable done) {
        this.activity = activity; this.dialog = dialog; this.kind = kind; this.prompt = prompt; this.points = points; this.old = old; this.fOptions = fOptions; this.fCorrect = fCorrect; this.fModel = fModel; this.index = index; this.questions = questions; this.done = done;
    }
    /**
     * The parameter shadows the field, so this.dialog supplies the captured AlertDialog and the
     * incoming DialogInterface is passed last as well.
     */
    @Override public final void onShow(DialogInterface dialog) {
        CbtNativeActivity.onEditDialogShown(activity, this.dialog, kind, prompt, points, old, fOptions, fCorrect, fModel, index, questions, done, dialog);
    }
}
