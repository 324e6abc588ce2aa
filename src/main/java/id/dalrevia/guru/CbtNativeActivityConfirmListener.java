package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Like the save listener, but also carries an index and a JSONObject for one existing entry. Both
 * are fixed at construction; the index is not re-read from array when the click happens.
 */
public final class CbtNativeActivityConfirmListener implements View.OnClickListener {
    public final CbtNativeActivity activity; public final EditText input1, input2, input3, input4, input5, input6, input7, input8; public final Spinner spinner1, spinner2; public final CheckBox checkBox1, checkBox2, checkBox3, checkBox4, checkBox5; public final JSONArray array; public final int index; public final JSONObject object;
    public CbtNativeActivityConfirmListener(CbtNativeActivity activity, EditText input1, EditText input2, EditText input3, Spinner spinner1, Spinner spinner2, EditText input4, EditText input5, EditText input6, EditText input7, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, EditText input8, JSONArray array, int index, JSONObject object) {
        super();
        this.activity = activity; this.input1 = input1; this.input2 = input2; this.input3 = input3; this.spinner1 = spinner1; this.spinner2 = spinner2; this.input4 = input4; this.input5 = input5; this.input6 = input6; this.input7 = input7; this.checkBox1 = checkBox1; this.checkBox2 = checkBox2; this.checkBox3 = checkBox3; this.checkBox4 = checkBox4; this.checkBox5 = checkBox5; this.input8 = input8; this.array = array; this.index = index; this.object = object;
    }
    /**
     * Argument order matches the constructor, with array, index and object after input8. Many
     * neighbouring parameters share a type, so a misordering would compile without error.
     */
    @Override
    public final void onClick(View v) {
        CbtNativeActivity.onConfirmClicked(activity, input1, input2, input3, spinner1, spinner2, input4, input5, input6, input7, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, input8, array, index, object, v);
    }
}
