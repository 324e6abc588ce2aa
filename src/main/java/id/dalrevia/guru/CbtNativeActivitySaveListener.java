/*
 * Forwards a click to the static CbtNativeActivity.onSaveClicked, passing the activity, the
 * fifteen form widgets, the questions array and the clicked view in one fixed order.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

public final class CbtNativeActivitySaveListener implements View.OnClickListener {
    /**
     * questions holds the same JSONArray instance the caller passed in, so entries added or
     * removed through that reference before the click are what the handler receives.
     */
    public final CbtNativeActivity activity; public final EditText title, subject, desc, duration, opens, closes, attempts, integrityLimit; public final Spinner audience, className; public final CheckBox shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus; public final JSONArray questions;
    /**
     * integrityLimit is an EditText but comes after the five checkboxes, and questions follows it.
     */
    public CbtNativeActivitySaveListener(CbtNativeActivity activity, EditText title, EditText subject, EditText desc, Spinner audience, Spinner className, EditText duration, EditText opens, EditText closes, EditText attempts, CheckBox shuffleQ, CheckBox shuffleO, CheckBox integrityEnabled, CheckBox integrityFullscreen, CheckBox integrityFocus, EditText integrityLimit, JSONArray questions) {
        super();
        this.activity = activity; this.title = title; this.subject = subject; this.desc = desc; this.audience = audience; this.className = className; this.duration = duration; this.opens = opens; this.closes = closes; this.attempts = attempts; this.shuffleQ = shuffleQ; this.shuffleO = shuffleO; this.integrityEnabled = integrityEnabled; this.integrityFullscreen = integrityFullscreen; this.integrityFocus = integrityFocus; this.integrityLimit = integrityLimit; this.questions = questions;
    }
    @Override public final void onClick(View v) {
        // Argument order mirrors the constructor exactly, with the clicked view appended last.
        CbtNativeActivity.onSaveClicked(activity, title, subject, desc, audience, className, duration, opens, closes, attempts, shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus, integrityLimit, questions, v);
    }
}
