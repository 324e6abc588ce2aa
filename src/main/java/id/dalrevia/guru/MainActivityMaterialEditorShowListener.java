/*
 * Defers the material editor's setup until Android shows the dialog. The constructor captures the
 * activity, the dialog, three spinners, the JSON item, four text fields and a reload Runnable.
 * onShow then passes all eleven, plus the DialogInterface it receives, to
 * MainActivity.onMaterialEditorShown. Nothing is read from the views here; each is held only as a
 * reference.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final class MainActivityMaterialEditorShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Spinner kelas;
    public final Spinner subject;
    public final JSONObject item;
    public final EditText title;
    public final Spinner type;
    public final EditText description;
    public final EditText url;
    public final EditText chapter;
    /**
     * The reload Runnable is only stored and handed on. Whether and when it runs is decided by
     * onMaterialEditorShown, not by this class.
     */
    public final Runnable reload;

    public MainActivityMaterialEditorShowListener(MainActivity activity, AlertDialog dialog, Spinner kelas, Spinner subject, JSONObject item, EditText title, Spinner type, EditText description, EditText url, EditText chapter, Runnable reload) {
        this.activity = activity;
        this.dialog = dialog;
        this.kelas = kelas;
        this.subject = subject;
        this.item = item;
        this.title = title;
        this.type = type;
        this.description = description;
        this.url = url;
        this.chapter = chapter;
        this.reload = reload;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onMaterialEditorShown(this.activity, this.dialog, this.kelas, this.subject, this.item, this.title, this.type, this.description, this.url, this.chapter, this.reload, dialogInterface);
    }
}
