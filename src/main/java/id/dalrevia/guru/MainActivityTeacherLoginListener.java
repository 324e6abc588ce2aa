/*
 * Submits the teacher login on click by calling MainActivity.onTeacherLoginSubmit with the
 * activity, four text fields, the submit Button and the clicked View, seven arguments in all.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class MainActivityTeacherLoginListener implements View.OnClickListener{

    public final MainActivity activity;

    public final EditText username;

    public final EditText schoolPassword;

    public final EditText email;

    public final EditText individualPassword;

    public final Button submit;

    /**
     * The four credential fields are all EditText, so schoolPassword and individualPassword are
     * told apart only by position, and a swap still compiles.
     */
    public MainActivityTeacherLoginListener(MainActivity activity, EditText username, EditText schoolPassword, EditText email, EditText individualPassword, Button submit) {
        this.activity = activity;
        this.username = username;
        this.schoolPassword = schoolPassword;
        this.email = email;
        this.individualPassword = individualPassword;
        this.submit = submit;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onTeacherLoginSubmit(this.activity, this.username, this.schoolPassword, this.email, this.individualPassword, this.submit, view);
    }
}
