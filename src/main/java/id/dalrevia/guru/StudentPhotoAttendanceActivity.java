/*
 * Runs a student photo attendance flow: it asks the server whether photo attendance is open and
 * still unsubmitted, binds the front camera through CameraX, and turns each shot into a temporary
 * JPEG that is decoded, oriented, downscaled and measured on a worker thread. ML Kit face
 * detection plus a brightness and sharpness score must accept exactly one well placed face, and
 * then a recent location fix is awaited. The accepted bitmap gets a time and coordinate stamp, is
 * recompressed and shown as a preview, and only the send button posts it with the face metrics and
 * location. The pending fields carry a single capture between these asynchronous steps, and the
 * busy flag keeps captures and submits from overlapping.
 */
package id.dalrevia.guru;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class StudentPhotoAttendanceActivity extends NativePortalActivityBase {
  /**
   * Request code for the combined camera and location permission prompt;
   * onRequestPermissionsResult ignores results that carry any other code.
   */
  private static final int REQ_CAMERA_LOCATION = 6201;
  /**
   * Opaque dark ARGB colour used both behind the camera frame and behind the still preview image,
   * so swapping the live view for the still keeps the same backdrop.
   */
  private static final int CAMERA_SURFACE = 0xFF101A22;

  /**
   * Session token from the launching intent. An empty value makes loadState stop with an error
   * before any network call.
   */
  private String token = "";
  /**
   * Last response from the attendance state endpoint. updateLocationNote, acquireFreshLocation and
   * stampPhoto read locationRequired, radiusM, maxAccuracyM and locationLabel from it. A failed
   * load leaves the empty object, so those reads fall back to their defaults.
   */
  private JSONObject state = new JSONObject();

  private PreviewView previewView;
  private ImageView previewImage;
  private FaceGuideView faceGuide;
  private TextView cameraStatus;
  private TextView cameraCheck;
  private TextView faceCheck;
  private TextView qualityCheck;
  private TextView locationCheck;
  private TextView locationNote;
  private TextView errorText;
  private Button captureButton;
  private Button retakeButton;
  private Button sendButton;

  private Handler handler;
  private ProcessCameraProvider cameraProvider;
  private ImageCapture imageCapture;
  private FaceDetector faceDetector;
  /**
   * True only while the preview and capture use cases are bound. capturePhoto does nothing while
   * it is false, and showPreview clears it after unbinding.
   */
  private boolean cameraBound;
  /**
   * Set from the start of a capture until the preview appears or the capture fails, and again for
   * the length of a submit. capturePhoto, resetForRetake and submitPending return early while it
   * is set.
   */
  private boolean busy;

  /**
   * The next six fields hold one capture across the async steps. They are the CameraX output file,
   * the final JPEG bytes, the displayed bitmap, the face metrics JSON, the accepted location and
   * the time that location was accepted. submitPending needs the last four to be set.
   */
  private File pendingCaptureFile;
  private byte[] pendingJpeg;
  private Bitmap pendingPreviewBitmap;
  private JSONObject pendingFace;
  private Location pendingLocation;
  private long pendingCapturedAt;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getStringExtra returns null when the extra is absent, so the next line turns that into an
    // empty string as well.
    token = getIntent() == null ? "" : getIntent().getStringExtra("token");
    if (token == null) token = "";
    handler = new Handler(Looper.getMainLooper());
    // Fast mode with a minimum face size of 0.12 relative to the image. Faces smaller than that
    // are not reported, so a very distant face ends up as the "no face detected" message rather
    // than "too far".
    FaceDetectorOptions options = new FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
      .setMinFaceSize(0.12f)
      .build();
    faceDetector = FaceDetection.getClient(options);
    buildShell("Absensi Foto", "Kamera wajah • preview • lokasi GPS");
    // buildUi must run before loadState because the state callbacks write straight into the views
    // it creates.
    buildUi();
    loadState();
  }

  /**
   * Builds the whole screen. The camera frame stacks three full-size layers: the live PreviewView,
   * the still ImageView that stays hidden until a preview exists, and the dashed oval guide. The
   * status pill sits on top, pinned to the bottom.
   */
  private void buildUi() {
    clearContent();
    LinearLayout intro = tintedCard(0xFFF0F8FF, 0xFFCDE4F4);
    intro.addView(badge("ABSENSI FOTO SISWA", 0xFF0A84FF));
    intro.addView(text("Ambil foto dulu, cek preview, baru kirim", 18, 0xFF083B73, true));
    intro.addView(caption("Foto tidak langsung terkirim. DALREVIA memeriksa satu wajah utuh, jarak, pencahayaan, ketajaman, dan lokasi GPS sebelum menampilkan preview."));
    add(intro, 0);

    FrameLayout camera = new FrameLayout(this);
    camera.setBackground(round(CAMERA_SURFACE, 0, 22));
    camera.setClipToOutline(true);
    previewView = new PreviewView(this);
    previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
    camera.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    previewImage = new ImageView(this);
    previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    previewImage.setBackgroundColor(CAMERA_SURFACE);
    previewImage.setVisibility(View.GONE);
    camera.addView(previewImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    faceGuide = new FaceGuideView(this);
    camera.addView(faceGuide, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    cameraStatus = text("Memeriksa status absensi...", 10, 0xFFFFFFFF, true);
    cameraStatus.setGravity(Gravity.CENTER);
    cameraStatus.setPadding(dp(10), dp(8), dp(10), dp(8));
    cameraStatus.setBackground(round(0xB3142532, 0, 12));
    FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    statusParams.setMargins(dp(10), dp(10), dp(10), dp(10));
    camera.addView(cameraStatus, statusParams);
    add(camera, 10);
    // The params are read back after the view is added, so an attached params object is there to
    // adjust, and only its height changes to 430dp.
    ViewGroup.LayoutParams cameraLp = camera.getLayoutParams();
    cameraLp.height = dp(430);
    camera.setLayoutParams(cameraLp);

    GridLayout checks = new GridLayout(this);
    checks.setColumnCount(2);
    // Each chip starts with a hollow circle. Its step turns it into a check mark with green text
    // when it passes, and startCamera resets all four.
    cameraCheck = checkChip("○ Kamera langsung");
    faceCheck = checkChip("○ 1 wajah utuh");
    qualityCheck = checkChip("○ Foto jelas & jarak pas");
    locationCheck = checkChip("○ Lokasi GPS");
    addCheck(checks, cameraCheck, 0, 0);
    addCheck(checks, faceCheck, 0, 1);
    addCheck(checks, qualityCheck, 1, 0);
    addCheck(checks, locationCheck, 1, 1);
    add(checks, 9);

    locationNote = caption("Koordinat GPS akan dicatat sebagai bukti absensi.");
    locationNote.setPadding(dp(12), dp(10), dp(12), dp(10));
    locationNote.setBackground(round(0xFFEEF8FD, 0xFFCFE9F5, 13));
    add(locationNote, 8);
    errorText = text("", 11, 0xFFD44949, true);
    errorText.setPadding(dp(12), dp(10), dp(12), dp(10));
    errorText.setBackground(round(0xFFFFF1F2, 0xFFF3C9CE, 13));
    errorText.setVisibility(View.GONE);
    add(errorText, 8);

    LinearLayout firstActions = row(8);
    Button cancel = button("Nanti", false);
    cancel.setOnClickListener(v -> finish());
    retakeButton = button("Ambil Ulang", false);
    retakeButton.setVisibility(View.GONE);
    retakeButton.setOnClickListener(v -> resetForRetake());
    firstActions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
    firstActions.addView(retakeButton, new LinearLayout.LayoutParams(0, dp(48), 1));
    add(firstActions, 10);

    captureButton = button("Ambil Foto", true);
    // Stays disabled until startCamera finishes binding the camera.
    captureButton.setEnabled(false);
    captureButton.setOnClickListener(v -> capturePhoto());
    add(captureButton, 2);
    ViewGroup.LayoutParams captureLp = captureButton.getLayoutParams();
    captureLp.height = dp(50);
    captureButton.setLayoutParams(captureLp);

    sendButton = button("Kirim Absensi", true);
    sendButton.setBackground(ripple(round(0xFF087A4E, 0xFF05623D, 14), 0x22FFFFFF));
    // Hidden until showPreview has a finished JPEG to send.
    sendButton.setVisibility(View.GONE);
    sendButton.setOnClickListener(v -> submitPending());
    add(sendButton, 2);
    ViewGroup.LayoutParams sendLp = sendButton.getLayoutParams();
    sendLp.height = dp(50);
    sendButton.setLayoutParams(sendLp);
  }

  private TextView checkChip(String value) {
    TextView chip = text(value, 10, 0xFF67798A, true);
    chip.setGravity(Gravity.CENTER);
    chip.setPadding(dp(8), dp(8), dp(8), dp(8));
    chip.setBackground(round(0xFFF7FAFB, 0xFFDCE7ED, 12));
    return chip;
  }

  /**
   * Width 0 with column weight 1 makes the two columns split the grid width equally. Each chip is
   * a fixed 43dp tall with a 3dp margin.
   */
  private void addCheck(GridLayout grid, View view, int row, int column) {
    GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column, 1f));
    lp.width = 0;
    lp.height = dp(43);
    lp.setMargins(dp(3), dp(3), dp(3), dp(3));
    grid.addView(view, lp);
  }

  /**
   * Fetches today's state and takes one of three branches. If attendance is not enabled, it shows
   * an error with capture disabled. If it was already submitted, it locks the screen showing the
   * recorded status. Otherwise it goes on to permissions and the camera. A null response is
   * treated as an empty object, so enabled defaults to false and the first branch applies.
   */
  private void loadState() {
    if (token.trim().isEmpty()) {
      showError("Sesi Portal Siswa tidak tersedia. Silakan masuk kembali.");
      return;
    }
    loading(true);
    JSONObject payload = new JSONObject();
    put(payload, "token", token);
    ApiClient.postMain("studentPhotoAttendanceState", payload, new ApiClient.JsonCallback() {
      @Override public void onSuccess(JSONObject response) {
        loading(false);
        state = response == null ? new JSONObject() : response;
        boolean enabled = state.optBoolean("enabled", false);
        boolean submitted = state.optBoolean("todaySubmitted", false);
        updateLocationNote();
        if (!enabled) {
          cameraStatus.setText("Absensi foto belum dibuka oleh guru");
          showError("Guru belum mengaktifkan Absensi Foto untuk hari ini.");
          captureButton.setEnabled(false);
          return;
        }
        if (submitted) {
          cameraStatus.setText("Absensi foto hari ini sudah terkirim ✓");
          hideError();
          captureButton.setText("Sudah Absen Hari Ini");
          captureButton.setEnabled(false);
          cameraCheck.setText("✓ Tercatat Hadir");
          cameraCheck.setTextColor(0xFF159D66);
          return;
        }
        ensurePermissionsAndStart();
      }
      @Override public void onError(String message) {
        loading(false);
        showError(message);
        cameraStatus.setText("Status absensi belum dapat dimuat");
      }
    });
  }

  /**
   * Radius and accuracy default to 150 m and 80 m when absent. The 80 m default is the same one
   * acquireFreshLocation enforces when locationRequired is true. A blank label is replaced by a
   * generic phrase.
   */
  private void updateLocationNote() {
    if (state.optBoolean("locationRequired", false)) {
      String label = state.optString("locationLabel", "").trim();
      locationNote.setText("Lokasi dibatasi radius " + state.optInt("radiusM", 150) + " m dari "
        + (label.isEmpty() ? "lokasi yang ditentukan guru" : label)
        + ". Akurasi GPS maksimal ±" + state.optInt("maxAccuracyM", 80) + " m.");
    } else {
      locationNote.setText("Koordinat tetap dicatat pada foto sebagai bukti. Guru tidak mengaktifkan pembatasan radius.");
    }
  }

  /**
   * Needs the camera plus either fine or coarse location. If anything is missing it asks for all
   * three at once, and the answer comes back through onRequestPermissionsResult.
   */
  private void ensurePermissionsAndStart() {
    boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    boolean location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (camera && location) startCamera();
    else requestPermissions(new String[]{
      Manifest.permission.CAMERA,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
    }, REQ_CAMERA_LOCATION);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_CAMERA_LOCATION) return;
    // Re-checks the actual grant state instead of reading grantResults. A user who denies fine
    // location but grants coarse still passes the location check.
    boolean camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    boolean location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (camera && location) startCamera();
    else {
      captureButton.setEnabled(false);
      cameraStatus.setText("Izin kamera / lokasi diperlukan");
      showError("Izinkan Kamera dan Lokasi untuk DALREVIA. Absensi foto wajib memakai kamera langsung dan koordinat GPS.");
    }
  }

  /**
   * Wipes the pending capture fields and returns every chip and button to its initial state. It
   * then gets the camera provider asynchronously, and binding happens only in the listener.
   */
  private void startCamera() {
    hideError();
    pendingJpeg = null;
    pendingFace = null;
    pendingLocation = null;
    pendingCapturedAt = 0;
    previewImage.setVisibility(View.GONE);
    previewView.setVisibility(View.VISIBLE);
    faceGuide.setVisibility(View.VISIBLE);
    retakeButton.setVisibility(View.GONE);
    sendButton.setVisibility(View.GONE);
    captureButton.setVisibility(View.VISIBLE);
    captureButton.setEnabled(false);
    captureButton.setText("Ambil Foto");
    cameraStatus.setText("Menyiapkan kamera depan...");
    cameraCheck.setText("○ Kamera langsung");
    faceCheck.setText("○ 1 wajah utuh");
    qualityCheck.setText("○ Foto jelas & jarak pas");
    locationCheck.setText("○ Lokasi GPS");
    cameraCheck.setTextColor(0xFF67798A);
    faceCheck.setTextColor(0xFF67798A);
    qualityCheck.setTextColor(0xFF67798A);
    locationCheck.setTextColor(0xFF67798A);

    ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
    // The listener runs on the main executor, so the views below can be updated directly. Any
    // failure in getting the provider or binding lands in the catch block and leaves capture
    // disabled.
    future.addListener(() -> {
      try {
        cameraProvider = future.get();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        imageCapture = new ImageCapture.Builder()
          .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
          .setJpegQuality(92)
          .build();
        // Unbinding first means a restart after showPreview, or a repeated start, never leaves
        // older use cases attached alongside the new ones.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageCapture);
        cameraBound = true;
        cameraCheck.setText("✓ Kamera langsung");
        cameraCheck.setTextColor(0xFF159D66);
        cameraStatus.setText("Kamera siap • posisikan wajah di dalam panduan");
        captureButton.setEnabled(true);
      } catch (Exception error) {
        cameraBound = false;
        cameraStatus.setText("Kamera tidak tersedia");
        showError("Kamera depan belum dapat dibuka. Pastikan kamera tidak sedang dipakai aplikasi lain.");
      }
    }, ContextCompat.getMainExecutor(this));
  }

  /**
   * Ignores taps while busy or before the camera is bound. Each failure before takePicture resets
   * busy and the capture button so the user can try again. The temp file lives in a subfolder of
   * the app cache.
   */
  private void capturePhoto() {
    if (busy || imageCapture == null || !cameraBound) return;
    busy = true;
    hideError();
    captureButton.setEnabled(false);
    captureButton.setText("Memeriksa wajah & lokasi...");
    File dir = new File(getCacheDir(), "student-photo-attendance");
    if (!dir.exists() && !dir.mkdirs()) {
      busy = false;
      captureButton.setEnabled(true);
      captureButton.setText("Ambil Foto");
      showError("Penyimpanan sementara kamera belum tersedia.");
      return;
    }
    try {
      pendingCaptureFile = File.createTempFile("absen-foto-", ".jpg", dir);
    } catch (Exception error) {
      busy = false;
      captureButton.setEnabled(true);
      captureButton.setText("Ambil Foto");
      showError("Foto sementara belum dapat dibuat.");
      return;
    }
    ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(pendingCaptureFile).build();
    // Callbacks arrive on the main thread. A saved file moves on to processCapturedPhoto, and a
    // failed shot removes the temp file and re-enables capture.
    imageCapture.takePicture(options, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
      @Override public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        processCapturedPhoto(pendingCaptureFile);
      }
      @Override public void onError(ImageCaptureException exception) {
        busy = false;
        captureButton.setEnabled(true);
        captureButton.setText("Ambil Foto");
        showError("Foto belum dapat diambil. Coba lagi.");
        deletePendingFile();
      }
    });
  }

  /**
   * On a worker thread it decodes the file, applies EXIF orientation, scales the longest side to
   * 1280 and rejects anything under 480 on either side. For example, 4000x3000 becomes 1280x960.
   * Face detection then reports back on the main thread and leads into location and finishPreview.
   * Every failure path recycles the scaled bitmap and ends in failCapture.
   */
  private void processCapturedPhoto(File file) {
    new Thread(() -> {
      try {
        Bitmap source = loadAndOrient(file);
        if (source == null) throw new Exception("Foto kamera belum dapat dibaca.");
        Bitmap resized = scaleForUpload(source, 1280);
        // scaleForUpload returns the same object when no scaling was needed, so the source is
        // recycled only when a new bitmap was made.
        if (resized != source) source.recycle();
        if (resized.getWidth() < 480 || resized.getHeight() < 480) {
          resized.recycle();
          throw new Exception("Resolusi foto terlalu kecil. Coba ambil foto lagi.");
        }
        Quality quality = imageQuality(resized);
        // Rotation 0 is passed because loadAndOrient already rotated the pixels. That keeps the
        // face bounding box in the same coordinates as the bitmap validateFace measures against.
        InputImage inputImage = InputImage.fromBitmap(resized, 0);
        faceDetector.process(inputImage)
          .addOnSuccessListener(ContextCompat.getMainExecutor(this), faces -> {
            try {
              JSONObject face = validateFace(faces, resized, quality);
              pendingFace = face;
              faceCheck.setText("✓ 1 wajah utuh");
              faceCheck.setTextColor(0xFF159D66);
              qualityCheck.setText("✓ Foto jelas & jarak pas");
              qualityCheck.setTextColor(0xFF159D66);
              acquireFreshLocation(new LocationCallback() {
                @Override public void ready(Location location) {
                  pendingLocation = location;
                  // The capture time is recorded when a location is accepted, not when the shutter
                  // fired, so it can trail the shot by up to the 12-second location wait.
                  pendingCapturedAt = System.currentTimeMillis();
                  locationCheck.setText("✓ GPS ±" + Math.round(location.getAccuracy()) + " m");
                  locationCheck.setTextColor(0xFF159D66);
                  finishPreview(resized);
                }
                @Override public void error(String message) {
                  resized.recycle();
                  failCapture(message);
                }
              });
            } catch (Exception validationError) {
              resized.recycle();
              failCapture(validationError.getMessage());
            }
          })
          .addOnFailureListener(ContextCompat.getMainExecutor(this), error -> {
            resized.recycle();
            failCapture("Verifikasi wajah belum berhasil. Pastikan wajah terlihat jelas lalu coba lagi.");
          });
      } catch (Exception error) {
        // Errors from the worker thread are posted to the UI thread because failCapture updates
        // views. The exception message is what the user sees.
        runOnUiThread(() -> failCapture(error.getMessage()));
      }
    }).start();
  }

  /**
   * Checks run in this order: face count, position, size, brightness, sharpness. The first one
   * that fails throws its message. For example, take a 960x1280 bitmap with a box at left 300, top
   * 350, 360 wide and 420 tall. That gives centerX 480/960 = 0.5, centerY 560/1280 = 0.4375,
   * widthRatio 0.375 and heightRatio about 0.328, so all the geometry checks pass.
   */
  private JSONObject validateFace(List<Face> faces, Bitmap bitmap, Quality quality) throws Exception {
    int count = faces == null ? 0 : faces.size();
    if (count != 1) throw new Exception(count > 1 ? "Foto harus berisi satu wajah saja." : "Wajah belum terdeteksi. Pastikan wajah terlihat jelas di dalam panduan.");
    Face face = faces.get(0);
    Rect box = face.getBoundingBox();
    double widthRatio = box.width() / (double) bitmap.getWidth();
    double heightRatio = box.height() / (double) bitmap.getHeight();
    double centerX = box.exactCenterX() / bitmap.getWidth();
    double centerY = box.exactCenterY() / bitmap.getHeight();
    // The face centre must lie in the middle band (0.27 to 0.73 across, 0.25 to 0.67 down). The
    // box must also stay 2% inside the left, top and right edges, and above 94% of the height at
    // the bottom.
    boolean centered = centerX >= 0.27 && centerX <= 0.73 && centerY >= 0.25 && centerY <= 0.67
      && box.left > bitmap.getWidth() * 0.02 && box.top > bitmap.getHeight() * 0.02
      && box.right < bitmap.getWidth() * 0.98 && box.bottom < bitmap.getHeight() * 0.94;
    if (!centered) throw new Exception("Posisikan seluruh wajah di tengah dan jangan sampai terpotong.");
    if (widthRatio < 0.16 || heightRatio < 0.22) throw new Exception("Wajah terlalu jauh. Dekatkan sedikit kamera.");
    if (widthRatio > 0.58 || heightRatio > 0.72) throw new Exception("Wajah terlalu dekat. Jauhkan sedikit kamera.");
    if (quality.brightness < 38) throw new Exception("Foto terlalu gelap. Cari pencahayaan yang lebih terang.");
    if (quality.brightness > 228) throw new Exception("Foto terlalu terang. Hindari cahaya langsung ke kamera.");
    if (quality.edgeScore < 4.2) throw new Exception("Foto terlihat kurang jelas/buram. Stabilkan perangkat lalu coba lagi.");
    // Reaching this point means every check passed, so count, centered and clear are written as
    // constants and score is fixed at 1.0. The box is given in pixels of the scaled bitmap.
    JSONObject result = new JSONObject();
    put(result, "count", 1);
    put(result, "detector", "mlkit-face-native");
    put(result, "score", 1.0);
    put(result, "widthRatio", widthRatio);
    put(result, "heightRatio", heightRatio);
    put(result, "centered", true);
    put(result, "clear", true);
    put(result, "brightness", quality.brightness);
    put(result, "edgeScore", quality.edgeScore);
    JSONObject boxJson = new JSONObject();
    put(boxJson, "x", box.left);
    put(boxJson, "y", box.top);
    put(boxJson, "width", box.width());
    put(boxJson, "height", box.height());
    put(result, "box", boxJson);
    return result;
  }

  // Mean luminance and average neighbour gradient measured on a 160px-wide thumbnail.
  private Quality imageQuality(Bitmap original) {
    // Works on a 160px-wide copy whose height keeps the aspect ratio but is never below 100. For
    // example, 1280x960 gives 160x120 and 960x1280 gives 160x213, while 1280x500 would give 63 and
    // be raised to 100.
    int width = 160;
    int height = Math.max(100, Math.round(original.getHeight() * 160f / Math.max(1, original.getWidth())));
    Bitmap small = Bitmap.createScaledBitmap(original, width, height, true);
    int[] pixels = new int[width * height];
    small.getPixels(pixels, 0, width, 0, 0, width, height);
    double[] gray = new double[pixels.length];
    double total = 0;
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      // Luma weights 0.299, 0.587 and 0.114 turn each pixel into a 0 to 255 grey value. Their mean
      // is the brightness that validateFace requires to be between 38 and 228.
      double value = (Color.red(p) * 0.299d) + (Color.green(p) * 0.587d) + (Color.blue(p) * 0.114d);
      gray[i] = value;
      total += value;
    }
    double edges = 0;
    // Adds the absolute differences to the left and upper neighbours over interior pixels only.
    // Dividing by twice the interior count makes edgeScore the average step size in grey levels.
    // For a 160x120 thumbnail that divisor is 158*118*2 = 37288, and validateFace needs at least
    // 4.2.
    for (int y = 1; y < height - 1; y++) {
      for (int x = 1; x < width - 1; x++) {
        int i = y * width + x;
        edges += Math.abs(gray[i] - gray[i - 1]) + Math.abs(gray[i] - gray[i - width]);
      }
    }
    small.recycle();
    return new Quality(total / Math.max(1, pixels.length), edges / Math.max(1, ((width - 2) * (height - 2) * 2d)));
  }

  /**
   * The shared done flag in acquireFreshLocation makes sure only one of these two methods runs for
   * each request. Both are called on the main thread.
   */
  private interface LocationCallback {
    void ready(Location location);
    void error(String message);
  }

  /**
   * The accuracy limit is maxAccuracyM (default 80 m) when the teacher requires a location, and
   * 250 m otherwise. A last known fix that is at most 60 s old and within the limit is used at
   * once. Otherwise live updates from the enabled providers are watched for up to 12 s before the
   * best reading seen is judged.
   */
  private void acquireFreshLocation(LocationCallback callback) {
    boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if (!granted) {
      callback.error("Izin lokasi diperlukan untuk absensi foto.");
      return;
    }
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    if (manager == null) {
      callback.error("Lokasi GPS belum tersedia pada perangkat ini.");
      return;
    }
    boolean gps = false;
    boolean network = false;
    try { gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
    try { network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
    if (!gps && !network) {
      callback.error("Aktifkan GPS / lokasi perangkat lalu coba lagi.");
      return;
    }
    final int maximumAccuracy = state.optBoolean("locationRequired", false) ? state.optInt("maxAccuracyM", 80) : 250;
    final boolean[] done = new boolean[]{false};
    final Location[] best = new Location[]{null};
    String[] providers = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    for (String provider : providers) {
      try {
        Location last = manager.getLastKnownLocation(provider);
        // Skips providers with no cached fix or one older than 60000 ms. Among the rest, the
        // smallest accuracy radius wins.
        if (last == null || System.currentTimeMillis() - last.getTime() > 60000) continue;
        if (best[0] == null || last.getAccuracy() < best[0].getAccuracy()) best[0] = last;
      } catch (Exception ignored) {}
    }
    // An accuracy of 0 means the fix carries no accuracy value, so it is not accepted as within
    // the limit.
    if (best[0] != null && best[0].getAccuracy() > 0 && best[0].getAccuracy() <= maximumAccuracy) {
      callback.ready(best[0]);
      return;
    }
    LocationListener listener = new LocationListener() {
      @Override public void onLocationChanged(Location location) {
        if (done[0] || location == null) return;
        // Keeps whichever reading is more accurate or newer as the fallback for the timeout, even
        // when it is not yet good enough to finish early.
        if (best[0] == null || location.getAccuracy() < best[0].getAccuracy() || location.getTime() > best[0].getTime()) best[0] = location;
        if (location.getAccuracy() > 0 && location.getAccuracy() <= maximumAccuracy) {
          done[0] = true;
          try { manager.removeUpdates(this); } catch (Exception ignored) {}
          callback.ready(location);
        }
      }
      @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
      @Override public void onProviderEnabled(String provider) {}
      @Override public void onProviderDisabled(String provider) {}
    };
    // minTime and minDistance of 0 ask for every update. Delivering them on the main looper keeps
    // the listener on the UI thread with the timeout runnable, so done needs no locking.
    if (gps) try { manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper()); } catch (Exception ignored) {}
    if (network) try { manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper()); } catch (Exception ignored) {}
    // After 12000 ms the best reading is judged. It fails if no reading exists, if it is older
    // than 180000 ms, or if its accuracy is missing or over the limit. For example, a
    // 40-second-old fix at ±120 m with an 80 m limit fails on accuracy.
    handler.postDelayed(() -> {
      if (done[0]) return;
      done[0] = true;
      try { manager.removeUpdates(listener); } catch (Exception ignored) {}
      Location fallback = best[0];
      if (fallback == null) callback.error("Lokasi belum dapat dibaca. Pastikan GPS aktif lalu coba kembali.");
      else if (System.currentTimeMillis() - fallback.getTime() > 180000) callback.error("Data lokasi sudah terlalu lama. Tunggu GPS mendapat posisi terbaru lalu coba lagi.");
      else if (fallback.getAccuracy() <= 0 || fallback.getAccuracy() > maximumAccuracy) callback.error("Akurasi lokasi belum cukup baik. Berpindahlah ke area terbuka lalu coba lagi.");
      else callback.ready(fallback);
    }, 12000);
  }

  /**
   * On a worker thread it stamps the bitmap and recompresses it as JPEG at quality 86. The result
   * must be between 20000 bytes and 3 MiB (3145728 bytes), otherwise the capture fails.
   */
  private void finishPreview(Bitmap processed) {
    new Thread(() -> {
      try {
        Bitmap stamped = stampPhoto(processed, pendingLocation);
        // stampPhoto always works on a copy, so the unstamped bitmap is released here and only the
        // stamped one lives on as the preview.
        if (stamped != processed) processed.recycle();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!stamped.compress(Bitmap.CompressFormat.JPEG, 86, output)) throw new Exception("Foto belum dapat diproses.");
        byte[] jpeg = output.toByteArray();
        if (jpeg.length < 20000 || jpeg.length > 3 * 1024 * 1024) throw new Exception("Ukuran foto belum sesuai. Ambil foto ulang.");
        runOnUiThread(() -> showPreview(stamped, jpeg));
      } catch (Exception error) {
        runOnUiThread(() -> failCapture(error.getMessage()));
      }
    }).start();
  }

  /**
   * Draws a dark gradient band along the bottom of a mutable ARGB_8888 copy and writes three lines
   * into it: time, coordinates with accuracy, and the geofence area or a note that none is
   * required. Padding and text size scale at about 1.8% and 1.9% of the width, with floors of 18
   * and 19 px.
   */
  private Bitmap stampPhoto(Bitmap source, Location location) {
    Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    float padding = Math.max(18, width * 0.018f);
    float textSize = Math.max(19, width * 0.019f);
    float lineHeight = textSize * 1.45f;
    String time = jakartaNow();
    String line1 = "DALREVIA • ABSENSI FOTO • " + time;
    String line2 = String.format(Locale.US, "Lokasi: %.6f, %.6f • akurasi ±%d m", location.getLatitude(), location.getLongitude(), Math.round(location.getAccuracy()));
    String line3;
    if (state.optBoolean("locationRequired", false)) {
      String label = state.optString("locationLabel", "Lokasi guru").trim();
      if (label.isEmpty()) label = "Lokasi guru";
      line3 = "Area: " + label + " • radius " + state.optInt("radiusM", 150) + " m";
    } else {
      line3 = "Geofence: tidak diwajibkan guru";
    }
    // For a 1280-wide photo, padding is 23.04 and the text size is 24.32, which makes the line
    // height 35.264. The band is then 3*35.264 + 1.35*23.04, about 136.9 px tall.
    float boxHeight = (lineHeight * 3) + (padding * 1.35f);
    float top = height - boxHeight;
    Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
    overlay.setShader(new LinearGradient(0, top, 0, height, 0x66030F1C, 0xE6030F1C, Shader.TileMode.CLAMP));
    canvas.drawRect(0, top, width, height, overlay);
    paint.setColor(0xFFFFFFFF);
    paint.setTextSize(textSize);
    paint.setFakeBoldText(true);
    String[] lines = new String[]{line1, line2, line3};
    for (int i = 0; i < lines.length; i++) {
      String clipped = fitLine(lines[i], paint, width - (padding * 2));
      // Baseline for line i is top + 0.55*padding + textSize + i*lineHeight, so the first line's
      // glyphs sit just below the band's top padding.
      canvas.drawText(clipped, padding, top + (padding * 0.55f) + textSize + (i * lineHeight), paint);
    }
    return bitmap;
  }

  /**
   * Removes one character at a time until the text plus an ellipsis fits. It stops at four
   * characters, so on a very narrow width the result can still be wider than maxWidth.
   */
  private String fitLine(String value, Paint paint, float maxWidth) {
    if (paint.measureText(value) <= maxWidth) return value;
    String result = value;
    String suffix = "…";
    while (result.length() > 4 && paint.measureText(result + suffix) > maxWidth) result = result.substring(0, result.length() - 1);
    return result + suffix;
  }

  /**
   * Formats the current time in the Asia/Jakarta zone with Indonesian month names and a literal
   * WIB suffix. A new formatter is made on every call, so the worker threads never share one
   * SimpleDateFormat.
   */
  private String jakartaNow() {
    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss 'WIB'", new Locale("id", "ID"));
    format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
    return format.format(new Date());
  }

  /**
   * Runs on the UI thread once the JPEG is ready. It ends busy, swaps in the new preview bitmap
   * and recycles the old one unless they are the same. It unbinds the camera and switches the
   * buttons to retake and send. The temp file is deleted because only the JPEG bytes are needed
   * from now on.
   */
  private void showPreview(Bitmap bitmap, byte[] jpeg) {
    busy = false;
    pendingJpeg = jpeg;
    if (pendingPreviewBitmap != null && pendingPreviewBitmap != bitmap && !pendingPreviewBitmap.isRecycled()) pendingPreviewBitmap.recycle();
    pendingPreviewBitmap = bitmap;
    previewImage.setImageBitmap(bitmap);
    previewImage.setVisibility(View.VISIBLE);
    previewView.setVisibility(View.GONE);
    faceGuide.setVisibility(View.GONE);
    if (cameraProvider != null) {
      try { cameraProvider.unbindAll(); } catch (Exception ignored) {}
      cameraBound = false;
    }
    captureButton.setVisibility(View.GONE);
    retakeButton.setVisibility(View.VISIBLE);
    sendButton.setVisibility(View.VISIBLE);
    sendButton.setEnabled(true);
    cameraStatus.setText("Preview foto • cek dulu, kalau sudah oke tekan Kirim Absensi");
    deletePendingFile();
  }

  /**
   * Frees the preview bitmap and pending data before startCamera rebinds the camera, which
   * showPreview had unbound.
   */
  private void resetForRetake() {
    if (busy) return;
    clearPendingCapture();
    startCamera();
  }

  /**
   * Sends the photo as a base64 data URL with the capture time, the coordinates, the accuracy and
   * the face metrics. If the fix has no time (0), the current time is sent instead. Success
   * returns RESULT_OK with submitted=true and closes the screen. An error re-enables send and
   * keeps the pending capture for a retry.
   */
  private void submitPending() {
    if (busy) return;
    if (pendingJpeg == null || pendingFace == null || pendingLocation == null || pendingCapturedAt < 1) {
      showError("Ambil foto terlebih dahulu.");
      return;
    }
    busy = true;
    hideError();
    sendButton.setEnabled(false);
    sendButton.setText("Mengirim ke DALREVIA...");
    JSONObject payload = new JSONObject();
    put(payload, "token", token);
    put(payload, "imageBase64", "data:image/jpeg;base64," + Base64.encodeToString(pendingJpeg, Base64.NO_WRAP));
    put(payload, "capturedAt", pendingCapturedAt);
    put(payload, "latitude", pendingLocation.getLatitude());
    put(payload, "longitude", pendingLocation.getLongitude());
    put(payload, "accuracyM", pendingLocation.getAccuracy());
    put(payload, "locationTimestamp", pendingLocation.getTime() > 0 ? pendingLocation.getTime() : System.currentTimeMillis());
    put(payload, "face", pendingFace);
    ApiClient.postMain("studentSubmitPhotoAttendance", payload, new ApiClient.JsonCallback() {
      @Override public void onSuccess(JSONObject response) {
        busy = false;
        toast("Absensi foto berhasil. Kehadiran tercatat sebagai Hadir.");
        Intent result = new Intent();
        result.putExtra("submitted", true);
        setResult(RESULT_OK, result);
        clearPendingCapture();
        finish();
      }
      @Override public void onError(String message) {
        busy = false;
        sendButton.setEnabled(true);
        sendButton.setText("Kirim Absensi");
        showError(message);
      }
    });
  }

  /**
   * The camera is still bound at this point, since only showPreview unbinds it, so re-enabling
   * capture lets the user shoot again right away. A null or blank message is replaced by a generic
   * one.
   */
  private void failCapture(String message) {
    busy = false;
    deletePendingFile();
    captureButton.setVisibility(View.VISIBLE);
    captureButton.setEnabled(true);
    captureButton.setText("Ambil Foto");
    cameraStatus.setText("Perbaiki posisi lalu ambil foto lagi");
    showError(message == null || message.trim().isEmpty() ? "Foto belum dapat diperiksa." : message);
  }

  /**
   * Reads EXIF orientation, defaulting to normal if it cannot be read, and applies the matching
   * rotation or mirror. Other values, including the transpose variants, leave the matrix as
   * identity and the bitmap unchanged. A file that fails to decode returns null, which
   * processCapturedPhoto reports as unreadable.
   */
  private Bitmap loadAndOrient(File file) throws Exception {
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
    if (bitmap == null) return null;
    int orientation = ExifInterface.ORIENTATION_NORMAL;
    try {
      orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    } catch (Exception ignored) {}
    Matrix matrix = new Matrix();
    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
    else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.postScale(-1, 1);
    else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postScale(1, -1);
    if (!matrix.isIdentity()) {
      Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      if (rotated != bitmap) bitmap.recycle();
      bitmap = rotated;
    }
    return bitmap;
  }

  /**
   * Keeps the aspect ratio and caps the longer side at maxSide. For example, 4000x3000 with 1280
   * uses ratio 0.32 and gives 1280x960. An image already at or below the cap is returned as the
   * same object.
   */
  private Bitmap scaleForUpload(Bitmap source, int maxSide) {
    int width = source.getWidth();
    int height = source.getHeight();
    int side = Math.max(width, height);
    if (side <= maxSide) return source;
    float ratio = maxSide / (float) side;
    return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
  }

  /**
   * The image view lets go of the bitmap before it is recycled, so the view never draws a recycled
   * bitmap.
   */
  private void clearPendingCapture() {
    pendingJpeg = null;
    pendingFace = null;
    pendingLocation = null;
    pendingCapturedAt = 0;
    previewImage.setImageDrawable(null);
    if (pendingPreviewBitmap != null && !pendingPreviewBitmap.isRecycled()) pendingPreviewBitmap.recycle();
    pendingPreviewBitmap = null;
    deletePendingFile();
  }

  /**
   * Nulling the field after the delete attempt makes repeated calls harmless. Those calls come
   * from showPreview, failCapture and clearPendingCapture.
   */
  private void deletePendingFile() {
    if (pendingCaptureFile != null) {
      try { pendingCaptureFile.delete(); } catch (Exception ignored) {}
      pendingCaptureFile = null;
    }
  }

  private void showError(String message) {
    errorText.setText(message == null ? "" : message);
    errorText.setVisibility(View.VISIBLE);
  }

  private void hideError() {
    errorText.setText("");
    errorText.setVisibility(View.GONE);
  }

  /**
   * Catches the checked JSONException so callers can build payloads without try blocks. A value
   * JSONObject rejects, such as a NaN double, is dropped without notice.
   */
  private JSONObject put(JSONObject target, String key, Object value) {
    try { target.put(key, value); } catch (Exception ignored) {}
    return target;
  }

  /**
   * Unbinds the camera and closes the detector before freeing the preview bitmap and temp file.
   * Each step is guarded so one failure does not skip the rest.
   */
  @Override protected void onDestroy() {
    if (cameraProvider != null) try { cameraProvider.unbindAll(); } catch (Exception ignored) {}
    if (faceDetector != null) try { faceDetector.close(); } catch (Exception ignored) {}
    clearPendingCapture();
    super.onDestroy();
  }

  /**
   * Holds the two measures from imageQuality: mean grey level from 0 to 255, and average neighbour
   * difference in grey levels.
   */
  private static final class Quality {
    final double brightness;
    final double edgeScore;
    Quality(double brightness, double edgeScore) {
      this.brightness = brightness;
      this.edgeScore = edgeScore;
    }
  }

  /**
   * Draws a dashed white oval spanning 31% to 69% of the view's width and 18% to 76% of its
   * height, as a visual guide over the live preview. It uses view coordinates, not the coordinates
   * of the captured bitmap.
   */
  private static final class FaceGuideView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    FaceGuideView(Context context) {
      super(context);
      paint.setColor(0xE6FFFFFF);
      paint.setStyle(Paint.Style.STROKE);
      // A 4dp stroke, converted to pixels with the display density, so the outline looks equally
      // thick on every screen.
      paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
      paint.setPathEffect(new DashPathEffect(new float[]{10, 9}, 0));
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float w = getWidth();
      float h = getHeight();
      RectF oval = new RectF(w * 0.31f, h * 0.18f, w * 0.69f, h * 0.76f);
      canvas.drawOval(oval, paint);
    }
  }
}
