package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Like the save listener, but also carries an index and a JSONObject for one existing entry. Both
 * are fixed at construction; the index is not re-read from questions when the click happens.
 */
public final class CbtNativeActivityConfirmListener implements View.OnClickListener {
    public final CbtNativeActivity activity; public final EditText title, subject, desc, duration, opens, closes, attempts, integrityLimit; public final Spinner audience, className; public final CheckBox shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus; public final JSONArray questions; public final int idx; public final JSONObject q;
    public CbtNativeActivityConfirmListener(CbtNativeActivity activity, EditText title, EditText subject, EditText desc, Spinner audience, Spinner className, EditText duration, EditText opens, EditText closes, EditText attempts, CheckBox shuffleQ, CheckBox shuffleO, CheckBox integrityEnabled, CheckBox integrityFullscreen, CheckBox integrityFocus, EditText integrityLimit, JSONArray questions, int idx, JSONObject q) {
        super();
        this.activity = activity; this.title = title; this.subject = subject; this.desc = desc; this.audience = audience; this.className = className; this.duration = duration; this.opens = opens; this.closes = closes; this.attempts = attempts; this.shuffleQ = shuffleQ; this.shuffleO = shuffleO; this.integrityEnabled = integrityEnabled; this.integrityFullscreen = integrityFullscreen; this.integrityFocus = integrityFocus; this.integrityLimit = integrityLimit; this.questions = questions; this.idx = idx; this.q = q;
    }
    /**
     * Argument order matches the constructor, with questions, idx and q after integrityLimit. Many
     * neighbouring parameters share a type, so a misordering would compile without error.
     */
    @Override
    public final void onClick(View v) {
        CbtNativeActivity.onConfirmClicked(activity, title, subject, desc, audience, className, duration, opens, closes, attempts, shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus, integrityLimit, questions, idx, q, v);
    }
}
