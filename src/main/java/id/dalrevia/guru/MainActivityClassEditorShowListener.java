/*
 * Show listener for the class editor that captures the dialog, seven text fields, the JSON item
 * and a reload callback. It forwards them with the dialog interface to
 * MainActivity.onClassEditorShown. The Runnable is only stored and passed on; this class never
 * runs it.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivityClassEditorShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText name;
    public final EditText level;
    public final JSONObject item;
    public final EditText year;
    public final EditText room;
    public final EditText homeroom;
    public final EditText capacity;
    public final EditText notes;
    public final Runnable reload;

    public MainActivityClassEditorShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText level, JSONObject item, EditText year, EditText room, EditText homeroom, EditText capacity, EditText notes, Runnable reload) {
        this.activity = activity;
        this.dialog = dialog;
        // Assigning reload first does not change behaviour, because each assignment is an
        // independent store into a final field.
        this.reload = reload;
        this.name = name;
        this.level = level;
        this.item = item;
        this.year = year;
        this.room = room;
        this.homeroom = homeroom;
        this.capacity = capacity;
        this.notes = notes;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onClassEditorShown(this.activity, this.dialog, this.name, this.level, this.item, this.year, this.room, this.homeroom, this.capacity, this.notes, this.reload, dialogInterface);
    }
}
