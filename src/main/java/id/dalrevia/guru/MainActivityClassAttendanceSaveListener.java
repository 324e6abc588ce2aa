/*
 * Save-button listener for class attendance that captures the status map, the class, subject and
 * hour spinners, the date and topic fields and a host layout. It passes them with the clicked view
 * to MainActivity.onClassAttendanceSave.
 */
package id.dalrevia.guru;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.Map;

public final class MainActivityClassAttendanceSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The constructor stores the map by reference rather than copying it, so the save handler sees
     * the map's contents as they are at click time.
     */
    public final Map statuses;
    public final Spinner kelas;
    public final EditText date;
    public final Spinner subject;
    public final Spinner hour;
    public final EditText topic;
    public final FrameLayout host;

    public MainActivityClassAttendanceSaveListener(MainActivity activity, Map statuses, Spinner kelas, EditText date, Spinner subject, Spinner hour, EditText topic, FrameLayout host) {
        this.activity = activity;
        this.statuses = statuses;
        this.kelas = kelas;
        this.date = date;
        this.subject = subject;
        this.hour = hour;
        this.topic = topic;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.onClassAttendanceSave(this.activity, this.statuses, this.kelas, this.date, this.subject, this.hour, this.topic, this.host, view);
    }
}
