/*
 * Tests the student photo-attendance screen against the main API's Store-backed backend. Setup
 * seeds a class, a student and a teacher, issues the student's token and grants camera and
 * fine-location permissions. Each test first switches attendance on through the same API call the
 * teacher's dialog makes. captureWith then gives the screen a generated JPEG and a GPS fix, opens
 * the screen and takes the photo. The checks cover face count, distance from the school point and
 * the enabled date, and each outcome is read from the screen's texts, its activity result and the
 * photoAttendances table.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.Random;

import stubs.Store;

/** The student's photo attendance, started as the student home starts it, against the main API's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentPhotoAttendanceActivityTest {
    /**
     * The school point for the teacher's switch; the tests move the fix in latitude only.
     */
    private static final double SCHOOL_LATITUDE = -6.2, SCHOOL_LONGITUDE = 106.8;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The student's token, issued in setup and passed to every screen opened as an intent extra.
     */
    private String token;

    @Before
    public void student() throws Exception {
        TestHost.backends();
        // A student saved through a student editor carries its class by name only.
        Store.save("classes", new JSONObject().put("id", 7).put("name", "X IPA 1"));
        Store.save("students", new JSONObject().put("id", 1).put("name", "Sari").put("nis", "1001").put("className", "X IPA 1"));
        Store.save("employees", new JSONObject().put("id", 2).put("name", "Bu Rina").put("role", "teacher"));
        // Student id 1 is the seeded student, which the submitted record's studentId must match.
        token = Store.issueToken("students", 1);
        // ML Kit's init provider does this at a device's process start; Robolectric creates no providers at start.
        MlKitContext.initializeIfNeeded(context);
        // Granting both permissions up front lets the screen go straight to the camera and
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void noCamera() {
        // The property is cleared so a later test does not read the previous picture.
        System.clearProperty("dalrevia.camera");
    }

    @Test
    public void onePictureWithOneFaceIsSubmittedAndTheStateThenSaysSubmitted() throws Exception {
        teacherSwitch(LocalDate.now().toString());
        // 0.0005 degrees of latitude is about 56 m, well inside the 150 m radius the switch sets.
        Activity activity = captureWith(1, SCHOOL_LATITUDE + 0.0005);
        TestHost.click(activity, "Kirim Absensi");
        // A successful submit finishes the screen with a result, so the test waits for that before
        // reading the result.
        TestHost.until(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("submitted", false));
        JSONObject stored = Store.table("photoAttendances").getJSONObject(0);
        assertEquals(1, stored.getInt("studentId"));
        assertEquals(1, stored.getJSONObject("face").getInt("count"));
        // Reopening the screen on the same day must report that attendance is already done.
        Activity again = open();
        TestHost.shows(again, "Sudah Absen Hari Ini");
    }

    @Test
    public void twoFacesOrNoneGiveTheScreensMessageAndSubmitNothing() throws Exception {
        teacherSwitch(LocalDate.now().toString());
        Activity two = captureWith(2, SCHOOL_LATITUDE);
        TestHost.shows(two, "Foto harus berisi satu wajah saja.");
        Activity none = captureWith(0, SCHOOL_LATITUDE);
        TestHost.shows(none, "Wajah belum terdeteksi. Pastikan wajah terlihat jelas di dalam panduan.");
        // With no face found, the submit button is not offered at all.
        assertFalse(TestHost.texts(none).contains("Kirim Absensi"));
        assertEquals(0, Store.table("photoAttendances").length());
    }

    @Test
    public void aFixOutsideTheRadiusIsRefusedByTheServer() throws Exception {
        teacherSwitch(LocalDate.now().toString());
        Activity activity = captureWith(1, SCHOOL_LATITUDE + 0.01);
        TestHost.click(activity, "Kirim Absensi");
        // 0.01 degrees of latitude is about 1112 m; the message combines that rounded distance
        // with the label and radius sent by the switch.
        TestHost.shows(activity, "Lokasi Anda 1112 m dari Gerbang SMA, di luar radius 150 m.");
        // A refused submit leaves the screen open so the student can try again.
        assertFalse(activity.isFinishing());
        assertEquals(0, Store.table("photoAttendances").length());
    }

    @Test
    public void attendanceNotEnabledTodayShowsItsNotice() throws Exception {
        // Enabling yesterday leaves today off, which gives the not-enabled notice.
        teacherSwitch(LocalDate.now().minusDays(1).toString());
        TestHost.shows(open(), "Guru belum mengaktifkan Absensi Foto untuk hari ini.");
    }

    /** The teacher's photo-attendance switch for class 7, as the teacher's dialog sends it. */
    private void teacherSwitch(String date) throws Exception {
        // classId 7 is the class the student is matched to by name. The fix accuracy of 12 m set
        // in captureWith is within the 80 m maximum.
        JSONObject body = new JSONObject().put("token", Store.issueToken("employees", 2)).put("radiusM", 150).put("maxAccuracyM", 80)
                .put("locationLabel", "Gerbang SMA").put("classId", 7).put("locationRequired", true).put("latitude", SCHOOL_LATITUDE)
                .put("longitude", SCHOOL_LONGITUDE).put("date", date).put("enabled", true);
        // The flag is an array so the anonymous callback can set it; until then waits for the
        // asynchronous reply.
        boolean[] saved = {false};
        ApiClient.postMain("schoolEmployeeSavePhotoAttendance", body, new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject response) { saved[0] = true; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        TestHost.until(() -> saved[0]);
    }

    private Activity open() {
        Intent intent = new Intent(context, StudentPhotoAttendanceActivity.class).putExtra("token", token);
        // setup() takes the activity through create, start and resume, so the screen is live when
        // this returns.
        return Robolectric.buildActivity(StudentPhotoAttendanceActivity.class, intent).setup().get();
    }

    /** Points the camera at a picture with the given number of faces, places the GPS, opens the screen and takes the photo. */
    private Activity captureWith(int faces, double latitude) throws Exception {
        System.setProperty("dalrevia.camera", picture(faces).getPath());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(SCHOOL_LONGITUDE);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The screen gets its fix from this last-known GPS location, with the accuracy set above.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity activity = open();
        TestHost.shows(activity, "Kamera siap • posisikan wajah di dalam panduan");
        TestHost.click(activity, "Ambil Foto");
        // The checking text disappears once face detection and the location check have finished,
        // so the result is on screen after this wait.
        TestHost.until(() -> !TestHost.texts(activity).contains("Memeriksa wajah & lokasi..."));
        return activity;
    }

    /** A grey, lightly mottled background with one dark oval per face, saved as a JPEG. */
    private File picture(int faces) throws Exception {
        int width = 720, height = 960;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Seeding by the face count makes each picture the same on every run.
        Random random = new Random(faces);
        for (int y = 0; y < height; y += 6) {
            for (int x = 0; x < width; x += 6) {
                // nextInt(41) gives 0..40, so each 6-pixel tile is a grey between 130 and 170.
                int gray = 130 + random.nextInt(41);
                paint.setColor(0xFF000000 | gray << 16 | gray << 8 | gray);
                canvas.drawRect(x, y, x + 6, y + 6, paint);
            }
        }
        paint.setColor(0xFF4A3020);
        float faceWidth = faces > 1 ? 0.2f : 0.34f, gap = 0.44f;
        for (int i = 0; i < faces; i++) {
            // With two faces the centres are 0.5 ± 0.22, which is 0.28 and 0.72 of the width. Each
            // oval is 0.2 wide, so at 720 px they span about 130–274 and 446–590. A single face is
            // 0.34 wide and centred.
            float centre = faces > 1 ? 0.5f + (i - 0.5f) * gap : 0.5f;
            canvas.drawOval((centre - faceWidth / 2) * width, 0.27f * height, (centre + faceWidth / 2) * width, 0.63f * height, paint);
        }
        File file = File.createTempFile("camera", ".jpg", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the compression from blurring the ovals' edges.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
