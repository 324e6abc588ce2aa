/*
 * Supplies the show listener for the duty-letter edit form. Once the dialog is showing, its
 * positive button is rewired to call save with the dialog, the form widgets and the JSON values.
 * AlertDialog.getButton gives no button before the dialog is shown, so the wiring has to wait for
 * this listener.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The duty-letter editor opened by a letter row's "Edit": the form of SuratTugasEditorCallback,
 * whose show listener is SuratTugasEditShowListener.
 */
class SuratTugasEditCallback extends SuratTugasEditorCallback {
    SuratTugasEditCallback(MainActivity activity, JSONObject item) {
        super(activity, item);
    }

    @Override
    DialogInterface.OnShowListener onShow(AlertDialog dialog, EditText subject, EditText body, JSONArray staff, Spinner staffSpinner, JSONObject current, EditText place, EditText start, EditText end) {
        return new SuratTugasEditShowListener(this, dialog, subject, body, staff, staffSpinner, current, place, start, end);
    }

    static void onEditorShown(SuratTugasEditCallback editor, AlertDialog dialog, EditText subject, EditText body, JSONArray staff, Spinner staffSpinner, JSONObject current, EditText place, EditText start, EditText end, DialogInterface shown) {
        // Setting the button's own click listener replaces AlertDialog's automatic dismiss, so a
        // click leaves the dialog open unless save closes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> editor.save(dialog, subject, body, staff, staffSpinner, current, place, start, end));
    }
}
