package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Show listener that keeps the dialog, a text field, three strings, a flag, a frame layout and a
 * Runnable, and passes them to a static MainActivity method once the dialog is shown.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda522 implements DialogInterface.OnShowListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ FrameLayout f$7;
    public final /* synthetic */ Runnable f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda522(MainActivity mainActivity, AlertDialog alertDialog, EditText editText, String str, String str2, boolean z, String str3, FrameLayout frameLayout, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = editText;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = z;
        this.f$6 = str3;
        this.f$7 = frameLayout;
        this.f$8 = runnable;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The three strings have the same type, so their order must match the target's parameters
        // exactly.
        MainActivity.$r8$lambda$FQI3AsSYevLZHZXKftYFMIBBeZo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface);
    }
}
