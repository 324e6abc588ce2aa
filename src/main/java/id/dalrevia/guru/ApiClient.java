package id.dalrevia.guru;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client of the main portal API. Every request is a JSON POST to BASE with the action in the
 * query string; the callback arrives exactly once, on the main thread.
 */
final class ApiClient {
    static final String BASE = "https://learning.example/api/index.php";
    /**
     * The one setting shared by every backend client of the app: when this system property holds
     * a base such as "http://127.0.0.1:8080", a request for https://host/path?query goes to
     * base/host/path?query instead. Unset, the real hosts are used.
     */
    static final String BACKEND_PROPERTY = "dalrevia.backend";
    static final String USER_AGENT = "DalreviaGuru/1.11.42-debug (Android; native)";
    static final String CLIENT = "android-native/1.11.42-debug";
    static final String NETWORK_ERROR = "Tidak dapat terhubung ke server. Periksa koneksi internet.";
    private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    static final ExecutorService IO = Executors.newFixedThreadPool(4);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    interface JsonCallback {
        void onSuccess(JSONObject response);

        void onError(String message);
    }

    private ApiClient() {
    }

    /** Applies the backend setting to a real URL; see BACKEND_PROPERTY. */
    static String route(String url) {
        String base = System.getProperty(BACKEND_PROPERTY, "");
        if (base.isEmpty()) return url;
        URI uri = URI.create(url);
        return base + "/" + uri.getHost() + (uri.getRawPath() == null ? "" : uri.getRawPath()) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    /**
     * A JSON reply as every client of the app reads it: value is the object (null when the body is
     * no JSON); error is null for a 2xx reply whose "ok" is not false, else the text to show.
     */
    static final class JsonReply {
        final JSONObject value;
        final String error;

        JsonReply(int status, byte[] body) {
            boolean success = status >= 200 && status < 300;
            JSONObject parsed = null;
            String failure;
            try {
                parsed = new JSONObject(new String(body, StandardCharsets.UTF_8).trim());
                failure = success && parsed.optBoolean("ok", true) ? null : message(parsed, status);
            } catch (Exception invalid) {
                failure = success ? "Respons server tidak valid." : "Permintaan gagal (HTTP " + status + ").";
            }
            value = parsed;
            error = failure;
        }
    }

    static void postMain(String action, JSONObject body, JsonCallback callback) {
        post(BASE + "?action=" + Uri.encode(action), body, callback);
    }

    /** Posts a JSON body to a backend URL (routed) and hands its JSON reply to the callback. */
    static void post(String url, JSONObject body, JsonCallback callback) {
        String payload = (body == null ? new JSONObject() : body).toString();
        IO.execute(() -> {
            String error;
            JSONObject result = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(route(url)).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("X-Dalrevia-Client", CLIENT);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                JsonReply reply = new JsonReply(status, read(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
                connection.disconnect();
                result = reply.value;
                error = reply.error;
            } catch (IOException network) {
                error = NETWORK_ERROR;
            }
            final String failure = error;
            final JSONObject response = result;
            MAIN.post(() -> {
                if (callback == null) return;
                if (failure == null) callback.onSuccess(response);
                else callback.onError(failure);
            });
        });
    }

    static String message(JSONObject response, int status) {
        JSONObject nested = response.optJSONObject("error");
        String text = response.optString("message", "");
        if (text.isEmpty()) text = nested != null ? nested.optString("message", "") : response.optString("error", "");
        return text.isEmpty() ? "Permintaan gagal (HTTP " + status + ")." : text;
    }

    static byte[] read(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = stream.read(chunk)) >= 0) {
                output.write(chunk, 0, count);
                if (output.size() > MAX_RESPONSE_BYTES) throw new IOException("Respons terlalu besar.");
            }
            return output.toByteArray();
        }
    }
}
