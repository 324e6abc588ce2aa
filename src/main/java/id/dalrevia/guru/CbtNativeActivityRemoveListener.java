package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;

/**
 * Carries the entry's index for onRemoveClicked but no JSONObject. The index is fixed at
 * construction, so any shift in questions before the click is not reflected in it.
 */
public final class CbtNativeActivityRemoveListener implements View.OnClickListener {
    public final CbtNativeActivity activity; public final EditText title, subject, desc, duration, opens, closes, attempts, integrityLimit; public final Spinner audience, className; public final CheckBox shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus; public final JSONArray questions; public final int idx;
    public CbtNativeActivityRemoveListener(CbtNativeActivity activity, EditText title, EditText subject, EditText desc, Spinner audience, Spinner className, EditText duration, EditText opens, EditText closes, EditText attempts, CheckBox shuffleQ, CheckBox shuffleO, CheckBox integrityEnabled, CheckBox integrityFullscreen, CheckBox integrityFocus, EditText integrityLimit, JSONArray questions, int idx) {
        super();
        this.activity = activity; this.title = title; this.subject = subject; this.desc = desc; this.audience = audience; this.className = className; this.duration = duration; this.opens = opens; this.closes = closes; this.attempts = attempts; this.shuffleQ = shuffleQ; this.shuffleO = shuffleO; this.integrityEnabled = integrityEnabled; this.integrityFullscreen = integrityFullscreen; this.integrityFocus = integrityFocus; this.integrityLimit = integrityLimit; this.questions = questions; this.idx = idx;
    }
    /**
     * Argument order matches the constructor and onRemoveClicked, with questions and idx after
     * integrityLimit.
     */
    @Override public final void onClick(View v) {
        CbtNativeActivity.onRemoveClicked(activity, title, subject, desc, audience, className, duration, opens, closes, attempts, shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus, integrityLimit, questions, idx, v);
    }
}
