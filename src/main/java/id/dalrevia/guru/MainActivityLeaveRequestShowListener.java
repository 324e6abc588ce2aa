/*
 * Show listener for the leave request dialog that captures the type spinner, the start, end and
 * reason fields and the opener button. It forwards them with the dialog and the dialog interface
 * to MainActivity.onLeaveRequestShown.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public final class MainActivityLeaveRequestShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final Spinner type;

    public final EditText start;

    public final EditText end;

    public final EditText reason;

    public final Button opener;

    /**
     * The start and end arguments are both EditText, so passing them in reverse order compiles but
     * swaps the two fields the handler receives.
     */
    public MainActivityLeaveRequestShowListener(MainActivity activity, AlertDialog dialog, Spinner type, EditText start, EditText end, EditText reason, Button opener) {
        this.activity = activity;
        this.dialog = dialog;
        this.type = type;
        this.start = start;
        this.end = end;
        this.reason = reason;
        this.opener = opener;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onLeaveRequestShown(this.activity, this.dialog, this.type, this.start, this.end, this.reason, this.opener, dialogInterface);
    }
}
