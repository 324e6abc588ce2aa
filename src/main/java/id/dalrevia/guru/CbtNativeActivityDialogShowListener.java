package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defers edit-dialog setup to CbtNativeActivity.onEditDialogShown until the dialog is on screen.
 * Every argument is fixed at construction, so index keeps its value even if array changes before
 * the dialog shows.
 */
public final class CbtNativeActivityDialogShowListener implements DialogInterface.OnShowListener {
    public final CbtNativeActivity activity; public final AlertDialog dialog; public final String text; public final int index;
    public final JSONObject object; public final JSONArray array; public final EditText input1, input2, input3, input4, input5; public final Runnable callback;
    public CbtNativeActivityDialogShowListener(CbtNativeActivity activity, AlertDialog dialog, String text, EditText input1, EditText input2, JSONObject object, EditText input3, EditText input4, EditText input5, int index, JSONArray array, Runnable callback) {
        this.activity = activity; this.dialog = dialog; this.text = text; this.input1 = input1; this.input2 = input2; this.object = object; this.input3 = input3; this.input4 = input4; this.input5 = input5; this.index = index; this.array = array; this.callback = callback;
    }
    /**
     * The parameter shadows the field, so this.dialog supplies the captured AlertDialog and the
     * incoming DialogInterface is passed last as well.
     */
    @Override public final void onShow(DialogInterface dialog) {
        CbtNativeActivity.onEditDialogShown(activity, this.dialog, text, input1, input2, object, input3, input4, input5, index, array, callback, dialog);
    }
}
