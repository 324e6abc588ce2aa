/*
 * Shows a full-screen lesson-bell screen over the lock screen, built entirely in code from string
 * and boolean extras on the launching intent. onCreate and onNewIntent both pass their intent to
 * render, which rebuilds the whole view tree and restarts a 45-second auto-close timer. That timer
 * lives on a main-thread Handler shared by render, which reschedules it, and onDestroy, which
 * cancels it. The back gesture, the back key and the stop button all go through dismissAlarm.
 * dismissAlarm and the schedule button both ask LessonAlarmService to dismiss before the screen
 * finishes.
 */
package id.dalrevia.guru;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

public final class LessonAlarmActivity extends Activity {
    private static final int WHITE = 0xffffffff;
    private static final int PALE = 0xffd8ecff;
    /**
     * Bound to the main looper, so the delayed finish runs on the UI thread like the activity's
     * other callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable, so removeCallbacks in render and onDestroy can cancel exactly the
     * pending auto-close.
     */
    private final Runnable autoClose = () -> finish();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before render calls setContentView, so the lock-screen and screen-on settings are
        // in place when the content first appears.
        configureLockScreen();
        render(getIntent());
        // From API 33 the back gesture is delivered through this dispatcher; older versions reach
        // onBackPressed instead. Both paths silence the alarm through the service rather than only
        // closing the screen.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::dismissAlarm
            );
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newer intent so later getIntent calls see it; render then replaces the
        // displayed content and restarts the timeout.
        setIntent(intent);
        render(intent);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending auto-close so finish is not posted against an activity that is already
        // destroyed.
        handler.removeCallbacks(autoClose);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        dismissAlarm();
    }

    private void configureLockScreen() {
        // The activity-level methods exist only from API 27, so the window flags below are added
        // as well and cover older versions.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        Window window = getWindow();
        window.addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        window.setStatusBarColor(0xff09234f);
        window.setNavigationBarColor(0xff072349);
        // Resets system UI visibility flags to 0, the default, after the bar colors are set.
        window.getDecorView().setSystemUiVisibility(0);
    }

    private void render(Intent intent) {
        // Cancelling first keeps at most one auto-close pending, so each render restarts the
        // countdown. For example, a new intent arriving 30 s after the first keeps the screen open
        // until about 75 s in total.
        handler.removeCallbacks(autoClose);
        handler.postDelayed(autoClose, 45_000L);
        // A null intent or a missing extra yields false for both flags, which gives the
        // lesson-change wording.
        boolean ending = intent != null && intent.getBooleanExtra("dalrevia_lesson_alarm_ending", false);
        boolean test = intent != null && intent.getBooleanExtra("dalrevia_lesson_alarm_test", false);
        String subject = text(intent, "dalrevia_lesson_alarm_subject", "Mata Pelajaran");
        String lessonClass = text(intent, "dalrevia_lesson_alarm_class", "");
        String day = text(intent, "dalrevia_lesson_alarm_day", "Hari ini");
        String clock = text(intent, "dalrevia_lesson_alarm_clock", "--:--");
        // Start defaults to the clock value. If only clock "08:00" is sent, the detail line reads
        // "08:00–--:--".
        String start = text(intent, "dalrevia_lesson_alarm_start", clock);
        String end = text(intent, "dalrevia_lesson_alarm_end", "--:--");
        String zone = text(intent, "dalrevia_lesson_alarm_zone", "WIB");
        String previous = text(intent, "dalrevia_lesson_alarm_previous", "");

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xff071c43, 0xff0a468f, 0xff0788e3}
        ));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(22), dp(18), dp(22), dp(18));
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(3), dp(14), dp(3), dp(14));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView header = label("E D U V I A   •   B E L   O T O M A T I S", 11, 0xffd9eeff, true);
        header.setGravity(Gravity.CENTER);
        content.addView(header, full());

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.dalrevia_portal_white_v1118);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Logo Dalrevia");
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(184), dp(184));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.topMargin = dp(19);
        logoParams.bottomMargin = dp(12);
        content.addView(logo, logoParams);

        // The test flag takes precedence: when both test and ending are true, the test status text
        // is shown.
        String statusText = test
                ? "TES BEL PELAJARAN"
                : ending ? "JAM PELAJARAN SELESAI" : "GANTI JAM PELAJARAN";
        TextView status = label(statusText, 13, WHITE, true);
        status.setGravity(Gravity.CENTER);
        status.setLetterSpacing(0.075f);
        status.setPadding(dp(17), dp(10), dp(17), dp(10));
        status.setBackground(round(0x334ec2ff, 26, 0x5569cdff));
        LinearLayout.LayoutParams statusParams = wrap();
        statusParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(status, statusParams);

        TextView subjectView = label(subject, 29, WHITE, true);
        subjectView.setGravity(Gravity.CENTER);
        subjectView.setMaxLines(3);
        subjectView.setLineSpacing(dp(2), 1.03f);
        LinearLayout.LayoutParams subjectParams = full();
        subjectParams.topMargin = dp(20);
        content.addView(subjectView, subjectParams);

        // text() trims its result, so a class extra that is whitespace-only falls back to "" and
        // this row is skipped.
        if (!lessonClass.isEmpty()) {
            TextView classView = label(lessonClass, 17, PALE, false);
            classView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams classParams = full();
            classParams.topMargin = dp(5);
            content.addView(classView, classParams);
        }

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(18), dp(16), dp(18), dp(17));
        card.setBackground(round(0xf2ffffff, 23, 0xddffffff));

        TextView dayView = label(day + "  •  " + zone, 12, 0xff53647c, true);
        dayView.setGravity(Gravity.CENTER);
        card.addView(dayView, full());

        TextView clockView = label(clock, 45, 0xff0a2b63, true);
        clockView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams clockParams = full();
        clockParams.topMargin = dp(2);
        card.addView(clockView, clockParams);

        String detail = ending
                ? "Jadwal " + start + "–" + end + " telah berakhir"
                : "Jadwal berlangsung " + start + "–" + end;
        TextView detailView = label(detail, 13, 0xff51637c, false);
        detailView.setGravity(Gravity.CENTER);
        card.addView(detailView, full());

        // The previous subject appears only while a lesson is changing, and only when it differs
        // from the current subject, so a repeated subject is not shown twice.
        if (!ending && !previous.isEmpty() && !previous.equals(subject)) {
            TextView previousView = label("Sebelumnya: " + previous, 11, 0xff76869a, false);
            previousView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams previousParams = full();
            previousParams.topMargin = dp(6);
            card.addView(previousView, previousParams);
        }

        LinearLayout.LayoutParams cardParams = full();
        cardParams.topMargin = dp(22);
        content.addView(card, cardParams);

        Button stop = button("Matikan Bel", WHITE, 0xff087ff0);
        stop.setOnClickListener(view -> dismissAlarm());
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        stopParams.topMargin = dp(21);
        content.addView(stop, stopParams);

        Button schedule = button("Buka Jadwal Pelajaran", 0x223d9fff, WHITE);
        schedule.setOnClickListener(view -> openSchedule());
        LinearLayout.LayoutParams scheduleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        scheduleParams.topMargin = dp(9);
        content.addView(schedule, scheduleParams);

        TextView helper = label("Nada bel otomatis berhenti setelah 3 kali dering.", 10, PALE, false);
        helper.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams helperParams = full();
        helperParams.topMargin = dp(14);
        content.addView(helper, helperParams);

        // setContentView replaces the earlier tree, so re-rendering on a new intent never stacks
        // views.
        setContentView(root);
    }

    private void dismissAlarm() {
        LessonAlarmService.requestDismiss(this);
        finish();
    }

    private void openSchedule() {
        // Dismissal is requested before switching screens so the bell does not keep ringing behind
        // the schedule. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it this
        // intent instead of creating a second copy.
        LessonAlarmService.requestDismiss(this);
        Intent app = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("dalrevia_notification_destination", "lesson_schedule");
        startActivity(app);
        finish();
    }

    private Button button(String text, int fill, int color) {
        Button value = new Button(this);
        value.setText(text);
        value.setTextColor(color);
        value.setTextSize(15);
        value.setAllCaps(false);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setBackground(round(fill, 18, 0x554ec2ff));
        value.setBackgroundTintList(ColorStateList.valueOf(fill));
        value.setPadding(dp(12), 0, dp(12), 0);
        value.setElevation(0);
        return value;
    }

    /**
     * Centers text by default; callers still set gravity again, and strong selects a bold default
     * typeface.
     */
    private TextView label(String text, int size, int color, boolean strong) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        value.setGravity(Gravity.CENTER);
        if (strong) value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return value;
    }

    /**
     * Radius and stroke width are in dp and converted here; the stroke is always 1 dp wide.
     */
    private GradientDrawable round(int fill, int radius, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(fill);
        value.setCornerRadius(dp(radius));
        value.setStroke(dp(1), stroke);
        return value;
    }

    private LinearLayout.LayoutParams full() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(22) = round(60.5) = 61 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Falls back when the intent is null, the key is missing, or the value is blank; other values
     * are returned trimmed, e.g. "  IPA  " becomes "IPA".
     */
    private String text(Intent intent, String key, String fallback) {
        String value = intent == null ? null : intent.getStringExtra(key);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
