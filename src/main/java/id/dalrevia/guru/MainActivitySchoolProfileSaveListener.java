/*
 * Saves the school profile on click by calling MainActivity.onSchoolProfileSave with the activity,
 * eleven text fields, the dialog and the clicked View, fourteen arguments in all. It holds the
 * same activity, dialog and eleven text field references as MainActivitySchoolProfileShowListener,
 * in a different order. The listener reads no field itself and never dismisses the dialog.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class MainActivitySchoolProfileSaveListener implements View.OnClickListener{

    public final MainActivity activity;

    public final EditText name;

    public final EditText npsn;

    public final EditText address;

    public final EditText city;

    public final EditText province;

    public final EditText postalCode;

    public final EditText phone;

    public final EditText email;

    public final EditText website;

    public final EditText headmasterName;

    public final EditText headmasterNip;

    public final AlertDialog dialog;

    /**
     * With eleven EditText parameters in a row, a shifted argument at the call site still compiles
     * and puts one field's text under another field's role.
     */
    public MainActivitySchoolProfileSaveListener(MainActivity activity, EditText name, EditText npsn, EditText address, EditText city, EditText province, EditText postalCode, EditText phone, EditText email, EditText website, EditText headmasterName, EditText headmasterNip, AlertDialog dialog) {
        this.activity = activity;
        this.name = name;
        this.npsn = npsn;
        this.address = address;
        this.city = city;
        this.province = province;
        this.postalCode = postalCode;
        this.phone = phone;
        this.email = email;
        this.website = website;
        this.headmasterName = headmasterName;
        this.headmasterNip = headmasterNip;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onSchoolProfileSave(this.activity, this.name, this.npsn, this.address, this.city, this.province, this.postalCode, this.phone, this.email, this.website, this.headmasterName, this.headmasterNip, this.dialog, view);
    }
}
