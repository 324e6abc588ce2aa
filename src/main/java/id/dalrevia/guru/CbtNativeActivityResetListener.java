/*
 * Forwards a click to the static CbtNativeActivity.onResetClicked with the activity, the form's
 * fifteen widgets and the clicked view. Unlike the save and cancel listeners it holds no questions
 * array, so only form widgets reach the handler.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public final class CbtNativeActivityResetListener implements View.OnClickListener {
    /**
     * Each field is a reference to a live widget, so the handler sees what the user has entered or
     * checked at click time, not the state when this listener was built.
     */
    public final CbtNativeActivity activity; public final EditText title, subject, desc, duration, opens, closes, attempts, integrityLimit; public final Spinner audience, className; public final CheckBox shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus;
    /**
     * Parameters run title, subject and desc, then the two spinners, then the remaining EditTexts
     * and the five checkboxes, with integrityLimit last. Callers must follow this order, not the
     * grouped field order.
     */
    public CbtNativeActivityResetListener(CbtNativeActivity activity, EditText title, EditText subject, EditText desc, Spinner audience, Spinner className, EditText duration, EditText opens, EditText closes, EditText attempts, CheckBox shuffleQ, CheckBox shuffleO, CheckBox integrityEnabled, CheckBox integrityFullscreen, CheckBox integrityFocus, EditText integrityLimit) {
        super();
        this.activity = activity; this.title = title; this.subject = subject; this.desc = desc; this.audience = audience; this.className = className; this.duration = duration; this.opens = opens; this.closes = closes; this.attempts = attempts; this.shuffleQ = shuffleQ; this.shuffleO = shuffleO; this.integrityEnabled = integrityEnabled; this.integrityFullscreen = integrityFullscreen; this.integrityFocus = integrityFocus; this.integrityLimit = integrityLimit;
    }
    /**
     * Same widget order as the other form listeners, ending with integrityLimit and the view. Keep it
     * aligned with onResetClicked, since same-typed parameters can be swapped silently.
     */
    @Override public final void onClick(View v) {
        CbtNativeActivity.onResetClicked(activity, title, subject, desc, audience, className, duration, opens, closes, attempts, shuffleQ, shuffleO, integrityEnabled, integrityFullscreen, integrityFocus, integrityLimit, v);
    }
}
