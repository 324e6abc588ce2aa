package id.dalrevia.guru;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Click handler that carries the activity, eleven text fields and a dialog into one MainActivity
 * static method. It holds no logic of its own.
 */
public final class MainActivityClickListener114 implements View.OnClickListener{

    public final MainActivity mainActivity;

    public final EditText editText;

    public final EditText editText2;

    public final EditText editText3;

    public final EditText editText4;

    public final EditText editText5;

    public final EditText editText6;

    public final EditText editText7;

    public final EditText editText8;

    public final EditText editText9;

    public final EditText editText10;

    public final EditText editText11;

    public final AlertDialog alertDialog;

    /**
     * The fields are captured as widgets, not as their text, so the target reads whatever the user
     * has typed at click time. All eleven share a type, so a swapped argument still compiles.
     */
    public MainActivityClickListener114(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10, EditText editText11, AlertDialog alertDialog) {
        this.mainActivity = mainActivity;
        this.editText = editText;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.editText7 = editText7;
        this.editText8 = editText8;
        this.editText9 = editText9;
        this.editText10 = editText10;
        this.editText11 = editText11;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The arguments go in constructor order with the clicked view last, and the target's
        // parameter order must stay in step with it.
        MainActivity.$r8$lambda$SHqvJONwPmyjaOMb_M_zLMegxG8(this.mainActivity, this.editText, this.editText2, this.editText3, this.editText4, this.editText5, this.editText6, this.editText7, this.editText8, this.editText9, this.editText10, this.editText11, this.alertDialog, view);
    }
}
