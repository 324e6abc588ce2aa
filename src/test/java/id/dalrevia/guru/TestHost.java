package id.dalrevia.guru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Store;
import stubs.StubServer;

/** Shared by the tests: starts the stand-in backends and drives what the screen shows. */
public final class TestHost {
    private TestHost() {
    }

    /** Starts the stand-in backends with empty storage and points the app at them. */
    public static void backends() throws Exception {
        StubServer.start();
        Store.reset();
        // A refresh a former test left in flight would throttle this test's refreshes for good.
        java.lang.reflect.Field inFlight = RemoteContentStore.class.getDeclaredField("refreshInFlight");
        inFlight.setAccessible(true);
        inFlight.set(null, false);
    }

    /** Points the app at a local port nothing listens on, as when the device is offline; StubServer.start() points it back. */
    public static void offline() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiClient.BACKEND_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** Runs the main looper until the condition holds (background replies arrive meanwhile). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("timed out; screen shows: " + texts((View) null));
    }

    private static View lastRoot;

    /** Every text the view tree shows, in order; null means the last activity's window. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root == null ? lastRoot : root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        lastRoot = activity.getWindow().getDecorView();
        return texts(lastRoot);
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Waits until the activity shows no loading dots ("Memuat"): the chooser's content refresh is in. */
    public static void loaded(Activity activity) {
        until(() -> {
            ArrayList<View> loading = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(loading, "Memuat", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return loading.isEmpty();
        });
    }

    /** Waits until the activity shows the text. */
    public static void shows(Activity activity, String text) {
        until(() -> texts(activity).contains(text));
    }

    /** The first visible view showing exactly this text, or null. */
    public static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or the nearest clickable parent of it. */
    public static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
