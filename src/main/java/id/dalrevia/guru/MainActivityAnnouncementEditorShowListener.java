/*
 * Show listener for the announcement editor that keeps the dialog, the title and message fields,
 * the recipient spinner, the JSON item, an editing flag and a collection name. When the dialog
 * appears, it forwards them all to MainActivity.onAnnouncementEditorShown.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityAnnouncementEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText title;

    public final EditText message;

    public final JSONObject item;

    public final Spinner to;

    /**
     * The editing flag and the collection string are passed through unchanged; this class never
     * reads or branches on them.
     */
    public final boolean editing;

    public final String collection;

    public MainActivityAnnouncementEditorShowListener(MainActivity activity, AlertDialog dialog, EditText title, EditText message, JSONObject item, Spinner to, boolean editing, String collection) {
        this.activity = activity;
        this.dialog = dialog;
        this.title = title;
        this.message = message;
        this.item = item;
        this.to = to;
        this.editing = editing;
        this.collection = collection;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onAnnouncementEditorShown(this.activity, this.dialog, this.title, this.message, this.item, this.to, this.editing, this.collection, dialogInterface);
    }
}
