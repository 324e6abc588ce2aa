/*
 * Defers work on the school profile dialog until Android reports it shown, then calls
 * MainActivity.onSchoolProfileShown with the stored references and the DialogInterface, fourteen
 * arguments in all. Because onShow fires after display, the AlertDialog's buttons already exist
 * when the target runs, which is not yet true while the dialog is only built. A matching save
 * listener receives the same references, so a school field added to one class is absent from the
 * other until added there too.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Show listener that hands a dialog and eleven text fields to a MainActivity static method. The
 * values are the same as in MainActivitySchoolProfileSaveListener, but here the dialog comes second rather
 * than last.
 */
public final class MainActivitySchoolProfileShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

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

    public MainActivitySchoolProfileShowListener(MainActivity activity, AlertDialog dialog, EditText name, EditText npsn, EditText address, EditText city, EditText province, EditText postalCode, EditText phone, EditText email, EditText website, EditText headmasterName, EditText headmasterNip) {
        this.activity = activity;
        this.dialog = dialog;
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
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The stored dialog and the DialogInterface Android passes in are both forwarded; the
        // listener does not compare them.
        MainActivity.onSchoolProfileShown(this.activity, this.dialog, this.name, this.npsn, this.address, this.city, this.province, this.postalCode, this.phone, this.email, this.website, this.headmasterName, this.headmasterNip, dialogInterface);
    }
}
