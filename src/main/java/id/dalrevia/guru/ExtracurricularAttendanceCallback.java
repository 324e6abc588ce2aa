/*
 * Handles the reply to a request for one meeting's attendance records. When the reply has records,
 * it builds a dialog with one status row per member, a running count of filled rows and a "Semua
 * Hadir" button, then posts the chosen statuses and reopens the program detail once the save
 * succeeds. The rebuild runnable fills the statuses map, and the row callbacks and the save
 * handler both read it.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as the callback for loading attendance: meeting supplies the dialog title's topic and the
 * id sent on save, and program is handed back to showProgramDetail after a successful save.
 */
class ExtracurricularAttendanceCallback implements ApiClient.JsonCallback {
    final MainActivity activity;
    final JSONObject meeting;
    final JSONObject program;

    ExtracurricularAttendanceCallback(MainActivity activity, JSONObject meeting, JSONObject program) {
        this.activity = activity;
        this.meeting = meeting;
        this.program = program;
    }

    @Override
    public void onSuccess(JSONObject response) {
        final JSONArray records = response.optJSONArray("records");
        // A missing or empty records array only shows a toast, so the dialog is never built for a
        // meeting without members.
        if (records == null || records.length() == 0) {
            this.activity.toast("Tambahkan anggota sebelum mengisi absensi.");
            return;
        }
        LinearLayout content = this.activity.dialogForm();
        LinearLayout controls = this.activity.row(8);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        final TextView summary = this.activity.label("", 11, MainActivity.MUTED, true);
        controls.addView(summary, this.activity.weightWrap(1.0f));
        Button allPresent = this.activity.chipButton("Semua Hadir");
        controls.addView(allPresent, new LinearLayout.LayoutParams(this.activity.dp(108), this.activity.dp(40)));
        content.addView(controls, this.activity.matchWrap());
        final LinearLayout list = this.activity.column(7);
        content.addView(list, this.activity.top(this.activity.dp(7)));
        // Maps memberId to status in insertion order, so the posted array follows list order.
        // Records that share a memberId collapse into one entry.
        final Map<Integer, String> statuses = new LinkedHashMap<>();
        // One-element arrays let the anonymous classes change the flag and let the runnable refer
        // to itself, since captured locals must be effectively final.
        final boolean[] allPresentMode = {false};
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = new Runnable() {
            @Override
            public void run() {
                list.removeAllViews();
                // Clearing first keeps the map in step with the freshly built rows. Null entries
                // in records get neither a row nor a map entry.
                statuses.clear();
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.optJSONObject(i);
                    if (record != null) {
                        String initial;
                        // optInt yields 0 when memberId is absent, so such records all share key
                        // 0.
                        final int id = record.optInt("memberId");
                        // In all-present mode every row starts at "H" and the statuses loaded from
                        // the server are ignored.
                        if (allPresentMode[0]) {
                            initial = "H";
                        } else {
                            initial = record.optString("status", "");
                        }
                        statuses.put(id, initial);
                        JSONObject item = new JSONObject();
                        activity.put(item, "name", record.optString("studentName"));
                        activity.put(item, "nis", record.optString("nis"));
                        activity.put(item, "className", record.optString("className"));
                        list.addView(activity.attendanceRow(item, initial, status -> {
                            statuses.put(id, status);
                            // Each pick updates the map and the summary at once. For example, 3
                            // entries with countUnselected returning 2 read "1 / 3 terisi".
                            summary.setText((statuses.size() - activity.countUnselected(statuses)) + " / " + statuses.size() + " terisi");
                        }), activity.matchWrap());
                    }
                }
                // Resetting the flag makes all-present mode apply to a single rebuild only.
                allPresentMode[0] = false;
                summary.setText((statuses.size() - activity.countUnselected(statuses)) + " / " + statuses.size() + " terisi");
            }
        };
        allPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allPresentMode[0] = true;
                rebuild[0].run();
            }
        });
        rebuild[0].run();
        // Both buttons get null listeners here. The positive button's real handler is attached in
        // onShow, which stops the dialog from closing on its own when validation fails.
        final AlertDialog dialog = new AlertDialog.Builder(this.activity).setTitle("Absensi \u2022 " + this.meeting.optString("topic")).setView(this.activity.wrapDialog(content)).setNegativeButton("Batal", null).setPositiveButton("Simpan", null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                // Buttons can be reached only after the dialog is shown, so the positive button's
                // listener is set here.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving is refused while any member is still counted as unselected.
                        int missing = activity.countUnselected(statuses);
                        if (missing > 0) {
                            activity.toast("Masih ada " + missing + " anggota yang belum diberi status.");
                            return;
                        }
                        final Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Disabling the button blocks duplicate submissions while the request is
                        // in flight. It is enabled again only if the request fails.
                        save.setEnabled(false);
                        JSONArray values = new JSONArray();
                        for (Map.Entry<Integer, String> entry : statuses.entrySet()) {
                            values.put(activity.put(activity.put(new JSONObject(), "memberId", entry.getKey()), "status", entry.getValue()));
                        }
                        // The body starts from activity.auth() and adds meetingId plus the
                        // memberId/status pairs.
                        JSONObject body = activity.auth();
                        activity.put(body, "meetingId", meeting.optInt("id"));
                        activity.put(body, "records", values);
                        ApiClient.postMain(activity.portalAction("schoolEmployeeExtracurricularSaveAttendance"), body, new ApiClient.JsonCallback() {
                            @Override
                            public void onSuccess(JSONObject response2) {
                                // On success the dialog closes and the program detail is shown
                                // again with the saved attendance.
                                dialog.dismiss();
                                activity.showProgramDetail(program);
                            }

                            @Override
                            public void onError(String message) {
                                save.setEnabled(true);
                                activity.toast(message);
                            }
                        });
                    }
                });
            }
        });
        dialog.show();
        // Styling runs after show() because the dialog's buttons exist only once it is shown.
        this.activity.styleRetroDialogButtons(dialog);
    }

    @Override
    public void onError(String msg) {
        // A failed load only shows the message, and no dialog opens.
        this.activity.toast(msg);
    }
}
