package id.dalrevia.guru;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Click listener that keeps three text views and two linear layouts, and passes them with the
 * clicked view to a static MainActivity method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda641 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ TextView f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ TextView f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda641(MainActivity mainActivity, TextView textView, TextView textView2, LinearLayout linearLayout, LinearLayout linearLayout2, TextView textView3) {
        this.f$0 = mainActivity;
        this.f$1 = textView;
        this.f$2 = textView2;
        this.f$3 = linearLayout;
        this.f$4 = linearLayout2;
        this.f$5 = textView3;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$QDZ0UplJRIzA27efgUwc3U_a3tk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
