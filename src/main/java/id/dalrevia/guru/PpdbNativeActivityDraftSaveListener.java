/*
 * Holds the student draft form's widgets, field map, code array and eligible-school list and, on a
 * click, passes all of them with the clicked view to the static
 * PpdbNativeActivity.onStudentDraftSave, which does the actual work. Nothing is read from the
 * widgets here. They are kept as live references, so the handler sees what they hold when the
 * click happens, not when the listener was built. The listener keeps no state of its own beyond
 * these references.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

public final class PpdbNativeActivityDraftSaveListener implements View.OnClickListener {
    public final PpdbNativeActivity activity;
    public final Map fields;
    public final EditText pro;
    public final EditText city;
    public final EditText dis;
    public final EditText vil;
    public final EditText post;
    /**
     * Only the array reference is stored, so any change made to its elements elsewhere is visible
     * to the handler when it runs.
     */
    public final String[] codes;
    public final Spinner gender;
    public final Spinner level;
    public final Spinner relation;
    public final Spinner special;
    public final Spinner school1;
    public final Spinner school2;
    public final Spinner pathway;
    public final List eligibleSchools;
    public final CheckBox truth;
    public final CheckBox privacy;

    public PpdbNativeActivityDraftSaveListener(PpdbNativeActivity activity,
            Map fields, EditText pro, EditText city, EditText dis, EditText vil, EditText post, String[] codes, Spinner gender, Spinner level, Spinner relation, Spinner special, Spinner school1, Spinner school2, Spinner pathway, List eligibleSchools, CheckBox truth, CheckBox privacy) {
        // Each argument is stored in order, and the fields never change after
        // construction.
        this.activity = activity;
        this.fields = fields;
        this.pro = pro;
        this.city = city;
        this.dis = dis;
        this.vil = vil;
        this.post = post;
        this.codes = codes;
        this.gender = gender;
        this.level = level;
        this.relation = relation;
        this.special = special;
        this.school1 = school1;
        this.school2 = school2;
        this.pathway = pathway;
        this.eligibleSchools = eligibleSchools;
        this.truth = truth;
        this.privacy = privacy;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must match onStudentDraftSave's parameter list exactly. Several
        // neighbouring parameters share a type (five EditTexts, seven Spinners, two CheckBoxes),
        // so a swapped pair would still compile but would pass the wrong widget.
        PpdbNativeActivity.onStudentDraftSave(
                this.activity,
                this.fields,
                this.pro,
                this.city,
                this.dis,
                this.vil,
                this.post,
                this.codes,
                this.gender,
                this.level,
                this.relation,
                this.special,
                this.school1,
                this.school2,
                this.pathway,
                this.eligibleSchools,
                this.truth,
                this.privacy,
                view);
    }
}
