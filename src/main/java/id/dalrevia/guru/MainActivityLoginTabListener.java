/*
 * Click listener for the login screen that captures the two tab labels, the two panels and a
 * caption. It passes them with the clicked view to MainActivity.onLoginTabClick.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivityLoginTabListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextView tabSchool;
    public final TextView tabIndividual;
    public final LinearLayout panelSchool;
    public final LinearLayout panelIndividual;
    public final TextView modeCaption;

    public MainActivityLoginTabListener(MainActivity activity, TextView tabSchool, TextView tabIndividual, LinearLayout panelSchool, LinearLayout panelIndividual, TextView modeCaption) {
        this.activity = activity;
        this.tabSchool = tabSchool;
        this.tabIndividual = tabIndividual;
        this.panelSchool = panelSchool;
        this.panelIndividual = panelIndividual;
        this.modeCaption = modeCaption;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, so the handler gets the control that fired the event
        // along with the stored references.
        MainActivity.onLoginTabClick(this.activity, this.tabSchool, this.tabIndividual, this.panelSchool, this.panelIndividual, this.modeCaption, view);
    }
}
