/*
 * Forwards a click to the static CbtNativeActivity.onCancelClicked, passing the activity, fifteen
 * form widgets, the questions array and the clicked view in one fixed order.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

/**
 * Cancel counterpart of the save listener, taking the same widgets and questions array in the same order.
 * Only references are held, so text typed after construction is what onCancelClicked sees.
 */
public final class CbtNativeActivityCancelListener implements View.OnClickListener {
    /**
     * Fields are grouped by type rather than in constructor order, so audience and className sit
     * apart from the EditTexts around them. Being final, each is bound once and cannot later point
     * at another widget.
     */
    public final CbtNativeActivity activity; public final EditText title, subject, desc, duration, opens, closes, attempts, integrityLimit; public final Spinner audience, className; public final CheckBox shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus; public final JSONArray questions;
    public CbtNativeActivityCancelListener(CbtNativeActivity activity, EditText title, EditText subject, EditText desc, Spinner audience, Spinner className, EditText duration, EditText opens, EditText closes, EditText attempts, CheckBox shuffleQ, CheckBox shuffleO, CheckBox integrityEnabled, CheckBox integrityFullscreen, CheckBox integrityFocus, EditText integrityLimit, JSONArray questions) {
        super();
        this.activity = activity; this.title = title; this.subject = subject; this.desc = desc; this.audience = audience; this.className = className; this.duration = duration; this.opens = opens; this.closes = closes; this.attempts = attempts; this.shuffleQ = shuffleQ; this.shuffleO = shuffleO; this.integrityEnabled = integrityEnabled; this.integrityFullscreen = integrityFullscreen; this.integrityFocus = integrityFocus; this.integrityLimit = integrityLimit; this.questions = questions;
    }
    @Override public final void onClick(View v) {
        // The handler is static, so the activity travels as the first argument. The clicked view,
        // the only value not taken from a field, goes last.
        CbtNativeActivity.onCancelClicked(activity, title, subject, desc, audience, className, duration, opens, closes, attempts, shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus, integrityLimit, questions, v);
    }
}
