/*
 * On a click, hands the school registration form's spinners, address fields, code array, fields
 * map, editing flag and initial JSONObject, with the clicked view, to the static
 * PpdbNativeActivity.onSchoolRegistrationSubmit. The listener itself does no validation or
 * submission. It only bridges the click to that method.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.json.JSONObject;

/**
 * View click listener. The editing flag and the JSONObject reference are fixed when the listener
 * is created. The spinners and text fields are passed as live widgets.
 */
public final class PpdbNativeActivitySchoolSubmitListener implements View.OnClickListener {
    public final PpdbNativeActivity activity;
    public final Spinner level;
    public final Spinner ownership;
    public final EditText pro;
    public final String[] code;
    public final EditText city;
    public final EditText dis;
    public final EditText vil;
    public final EditText post;
    public final Map fields;
    public final boolean editing;
    public final JSONObject initial;

    public PpdbNativeActivitySchoolSubmitListener(PpdbNativeActivity activity,
            Spinner level, Spinner ownership, EditText pro, String[] code, EditText city, EditText dis, EditText vil, EditText post, Map fields, boolean editing, JSONObject initial) {
        this.activity = activity;
        this.level = level;
        this.ownership = ownership;
        this.pro = pro;
        this.code = code;
        this.city = city;
        this.dis = dis;
        this.vil = vil;
        this.post = post;
        this.fields = fields;
        this.editing = editing;
        this.initial = initial;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow the constructor order. There the code array sits between pro and city,
        // rather than before all the address fields as in the province listener. A mismatch with
        // onSchoolRegistrationSubmit's parameters among the four adjacent EditTexts would still
        // compile unnoticed.
        PpdbNativeActivity.onSchoolRegistrationSubmit(
                this.activity,
                this.level,
                this.ownership,
                this.pro,
                this.code,
                this.city,
                this.dis,
                this.vil,
                this.post,
                this.fields,
                this.editing,
                this.initial,
                view);
    }
}
