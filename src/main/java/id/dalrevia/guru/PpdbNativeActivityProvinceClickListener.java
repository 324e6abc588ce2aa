/*
 * Keeps the codes array and the five address EditTexts of a form and, on a click, hands them and
 * the clicked view to the static PpdbNativeActivity.onProvinceClick.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.EditText;

public final class PpdbNativeActivityProvinceClickListener implements View.OnClickListener {
    public final PpdbNativeActivity activity;
    public final String[] codes;
    public final EditText pro;
    public final EditText city;
    public final EditText dis;
    public final EditText vil;
    public final EditText post;

    public PpdbNativeActivityProvinceClickListener(PpdbNativeActivity activity,
            String[] codes, EditText pro, EditText city, EditText dis, EditText vil, EditText post) {
        this.activity = activity;
        this.codes = codes;
        this.pro = pro;
        this.city = city;
        this.dis = dis;
        this.vil = vil;
        this.post = post;
    }

    @Override
    public final void onClick(View view) {
        // pro, city, dis, vil and post are all EditTexts, so the compiler cannot catch them being
        // reordered. The order here must follow onProvinceClick's parameters.
        PpdbNativeActivity.onProvinceClick(
                this.activity,
                this.codes,
                this.pro,
                this.city,
                this.dis,
                this.vil,
                this.post,
                view);
    }
}
