package id.dalrevia.guru;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Click handler for four text fields and a button. Unlike the show listeners, it captures no
 * dialog.
 */
public final class MainActivityClickListener326 implements View.OnClickListener{

    public final MainActivity mainActivity;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final EditText editText4;

    public final Button button;

    /**
     * Widgets are captured rather than their contents, so values are read at click time.
     */
    public MainActivityClickListener326(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, Button button) {
        this.mainActivity = mainActivity;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, separately from the captured button.
        MainActivity.$r8$lambda$VdHpBwIgY_t_CyAtcCnnn5z41qc(this.mainActivity, this.editText, this.editText2, this.editText3, this.editText4, this.button, view);
    }
}
