/*
 * Forwards the recruitment editor to MainActivity.onRecruitmentEditorShown when the dialog is
 * shown. It passes the activity, the dialog, two strings, the JSON item, a status spinner and
 * three text fields, then the DialogInterface, ten arguments in all.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityRecruitmentEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    /**
     * Strings are immutable, so the collection and category captured here stay as they were at
     * construction for every onShow call.
     */
    public final String collection;

    public final JSONObject item;

    public final String category;

    public final Spinner status;

    /**
     * title, detail and description are three EditText fields in a row, and their order too is
     * checked only by position.
     */
    public final EditText title;

    public final EditText detail;

    public final EditText description;

    /**
     * collection and category share a type, so their order must match the target parameters. A swap would
     * still compile.
     */
    public MainActivityRecruitmentEditorShowListener(MainActivity activity, AlertDialog dialog, String collection, JSONObject item, String category, Spinner status, EditText title, EditText detail, EditText description) {
        this.activity = activity;
        this.dialog = dialog;
        this.collection = collection;
        this.item = item;
        this.category = category;
        this.status = status;
        this.title = title;
        this.detail = detail;
        this.description = description;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onRecruitmentEditorShown(this.activity, this.dialog, this.collection, this.item, this.category, this.status, this.title, this.detail, this.description, dialogInterface);
    }
}
