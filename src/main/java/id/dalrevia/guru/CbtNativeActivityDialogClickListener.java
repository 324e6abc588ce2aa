/*
 * Bridges a dialog button press to the static CbtNativeActivity.onDialogButtonClicked, handing it
 * the questions array, the stored index, the seven text fields, the dialog and its button code.
 */
package id.dalrevia.guru;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONArray;

/**
 * Holds qs, index and seven EditTexts for onDialogButtonClicked. References are not copied, so
 * the fields are read at click time.
 */
public final class CbtNativeActivityDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * index is a primitive copied at construction, so later changes to qs do not move it.
     */
    public final CbtNativeActivity activity; public final JSONArray qs; public final int index; public final EditText url, alt, caption, source, author, license, licenseUrl;
    public CbtNativeActivityDialogClickListener(CbtNativeActivity activity, JSONArray qs, int index, EditText url, EditText alt, EditText caption, EditText source, EditText author, EditText license, EditText licenseUrl) {
        super();
        this.activity = activity; this.qs = qs; this.index = index; this.url = url; this.alt = alt; this.caption = caption; this.source = source; this.author = author; this.license = license; this.licenseUrl = licenseUrl;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        // which is the button identifier supplied by the dialog framework and is passed through
        // unchanged after the dialog itself.
        CbtNativeActivity.onDialogButtonClicked(activity, qs, index, url, alt, caption, source, author, license, licenseUrl, dialog, which);
    }
}
