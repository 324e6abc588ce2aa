/*
 * Handles the save-letter response: success closes the editor and reopens the school_duty list,
 * while an error only toasts, leaving the dialog open for another try.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;

import org.json.JSONObject;

class SaveResultCallback implements ApiClient.JsonCallback{
final SuratTugasEditorCallback parent; final AlertDialog dialog;
SaveResultCallback(SuratTugasEditorCallback p, AlertDialog d){parent=p;dialog=d;}
@Override public void onSuccess(JSONObject r){dialog.dismiss();parent.a.toast("Surat tugas tersimpan di MySQL.");parent.a.showSchoolAdminCollection("school_duty");}
@Override public void onError(String message){parent.a.toast(message);}}
