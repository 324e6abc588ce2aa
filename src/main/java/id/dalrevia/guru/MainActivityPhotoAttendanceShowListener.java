/*
 * Calls MainActivity.onPhotoAttendanceShown once Android shows the photo attendance dialog. It
 * passes the activity, the dialog, six text fields, the JSON class object and a CheckBox, then the
 * DialogInterface, eleven arguments in all. The CheckBox itself is stored, not its checked state,
 * so the target reads whatever state it has when onShow runs or later.
 */
package id.dalrevia.guru;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivityPhotoAttendanceShowListener implements DialogInterface.OnShowListener{

    public final MainActivity activity;

    public final AlertDialog dialog;

    public final EditText radius;

    public final EditText accuracy;

    public final EditText place;

    public final JSONObject kelas;

    public final CheckBox required;

    /**
     * lat and lon are both EditText and sit next to each other, so swapping them at a call site
     * still compiles and silently exchanges the coordinates.
     */
    public final EditText lat;

    public final EditText lon;

    public final EditText date;

    /**
     * The CheckBox sits between the JSON object and lat, matching the target's parameter
     * order.
     */
    public MainActivityPhotoAttendanceShowListener(MainActivity activity, AlertDialog dialog, EditText radius, EditText accuracy, EditText place, JSONObject kelas, CheckBox required, EditText lat, EditText lon, EditText date) {
        this.activity = activity;
        this.dialog = dialog;
        this.radius = radius;
        this.accuracy = accuracy;
        this.place = place;
        this.kelas = kelas;
        this.required = required;
        this.lat = lat;
        this.lon = lon;
        this.date = date;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onPhotoAttendanceShown(this.activity, this.dialog, this.radius, this.accuracy, this.place, this.kelas, this.required, this.lat, this.lon, this.date, dialogInterface);
    }
}
