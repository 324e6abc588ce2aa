/*
 * Calls MainActivity.onTaskEditorShown when the task dialog is displayed, passing every stored
 * reference in declaration order and then the DialogInterface, twelve arguments in all. The
 * listener never reads the widgets or runs reload. It only carries them from construction time to
 * the moment the dialog is visible.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Show listener with three spinners, a JSON object, four text fields and a Runnable. type sits
 * between title and description to match the target signature.
 */
public final class MainActivityTaskEditorShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final Spinner kelas;

    public final Spinner subject;

    public final JSONObject item;

    public final EditText title;

    public final Spinner type;

    public final EditText description;

    /**
     * due and max are adjacent EditText fields, so exchanging them at the call site compiles and
     * goes unnoticed here.
     */
    public final EditText due;

    public final EditText max;

    /**
     * Kept as a Runnable reference; reload is handed on unchanged and never invoked in this class.
     */
    public final Runnable reload;

    public MainActivityTaskEditorShowListener(MainActivity activity, AlertDialog dialog, Spinner kelas, Spinner subject, JSONObject item, EditText title, Spinner type, EditText description, EditText due, EditText max, Runnable reload) {
        this.activity = activity;
        this.dialog = dialog;
        this.kelas = kelas;
        this.subject = subject;
        this.item = item;
        this.title = title;
        this.type = type;
        this.description = description;
        this.due = due;
        this.max = max;
        this.reload = reload;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onTaskEditorShown(this.activity, this.dialog, this.kelas, this.subject, this.item, this.title, this.type, this.description, this.due, this.max, this.reload, dialogInterface);
    }
}
