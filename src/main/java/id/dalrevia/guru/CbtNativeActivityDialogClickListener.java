package id.dalrevia.guru;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONArray;

/**
 * Holds array, index and seven EditTexts for onDialogButtonClicked. References are not copied, so
 * the fields are read at click time.
 */
public final class CbtNativeActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final CbtNativeActivity activity; public final JSONArray array; public final int index; public final EditText input1, input2, input3, input4, input5, input6, input7;
    public CbtNativeActivityDialogClickListener(CbtNativeActivity activity, JSONArray array, int index, EditText input1, EditText input2, EditText input3, EditText input4, EditText input5, EditText input6, EditText input7) {
        super();
        this.activity = activity; this.array = array; this.index = index; this.input1 = input1; this.input2 = input2; this.input3 = input3; this.input4 = input4; this.input5 = input5; this.input6 = input6; this.input7 = input7;
    }
    /**
     * which is passed through unchanged, so one instance can serve several dialog buttons and the
     * handler tells them apart.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        CbtNativeActivity.onDialogButtonClicked(activity, array, index, input1, input2, input3, input4, input5, input6, input7, dialog, which);
    }
}
