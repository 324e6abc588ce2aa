/*
 * Every request goes through one of two private paths: json() for JSON replies and bytes() for raw
 * downloads. Each runs send() on ApiClient.IO and posts exactly one callback to ApiClient.MAIN.
 * send() builds the Cookie header from the shared cookie map, writes the optional Body, records
 * status, media type, file name and bytes, and merges any Set-Cookie headers back into the map.
 * The map is locked on every access because the worker thread and clearSession() both touch it,
 * and it is saved to SharedPreferences whenever a reply changes it. Multipart uploads wrap a
 * file-writing Body in a form-data envelope before handing it to json().
 */
package id.dalrevia.guru;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Client of one web portal (PPDB, BK, CBT) whose server keeps a cookie session. The cookies are
 * kept in SharedPreferences "dalrevia_portal_sessions" under "cookie_" + name, so a session
 * survives restarts. Work runs off the main thread; every callback arrives once, on the main
 * thread, and an error carries the server's own message when it sent one.
 */
final class PortalHttpClient {
    /**
     * One SharedPreferences file serves every portal; each instance uses its own key inside it, so
     * clearing one portal's session leaves the others untouched.
     */
    static final String PREFS = "dalrevia_portal_sessions";
    /**
     * For attachment; filename="rapor.pdf" group 1 is rapor.pdf; the quotes are optional and the
     * name stops at a quote or semicolon.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]*)\"?");
    private final Context context;
    private final String baseUrl;
    private final String cookieKey;
    private final SharedPreferences preferences;
    /**
     * Insertion order is kept, so the Cookie header lists names in the order they were first set.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    interface JsonCallback {
        void onSuccess(JSONObject value);

        void onError(String message);
    }

    interface BytesCallback {
        void onSuccess(byte[] bytes, String mime, String filename);

        void onError(String message);
    }

    /** Writes a request body. */
    private interface Body {
        void write(OutputStream out) throws IOException;
    }

    /** A reply: status, Content-Type (may be null), Content-Disposition file name ("" if none), bytes. */
    private static final class Reply {
        int status;
        String mime;
        String filename;
        byte[] bytes;
    }

    PortalHttpClient(Context context, String name, String baseUrl) {
        // The application context is kept so this long-lived client does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl;
        this.cookieKey = "cookie_" + name;
        this.preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Rebuilds the map from the stored header string; a pair with no '=' or with '=' first is
        // skipped, so a missing entry yields no cookies.
        for (String pair : preferences.getString(cookieKey, "").split("; ")) {
            int eq = pair.indexOf('=');
            if (eq > 0) cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
    }

    void getJson(String path, JsonCallback callback) {
        json("GET", path, null, null, callback);
    }

    void postJson(String path, JSONObject body, JsonCallback callback) {
        // The lambda serializes the JSONObject only when the worker writes the body, so changes
        // made to it before the request runs are sent.
        json("POST", path, "application/json", out -> out.write(body.toString().getBytes(StandardCharsets.UTF_8)), callback);
    }

    void getBytes(String path, BytesCallback callback) {
        bytes("GET", path, null, null, callback);
    }

    void postBytes(String path, JSONObject body, BytesCallback callback) {
        bytes("POST", path, "application/json", out -> out.write(body.toString().getBytes(StandardCharsets.UTF_8)), callback);
    }

    /**
     * The file is streamed from the content URI in 8 KB chunks. A null stream throws IOException,
     * which json() reports as ApiClient.NETWORK_ERROR, not with this message.
     */
    void postMultipart(String path, Map<String, String> fields, String fileField, Uri uri, String filename, String mime, JsonCallback callback) {
        multipart(path, fields, fileField, filename, mime, out -> {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("Berkas tidak dapat dibaca.");
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) >= 0) out.write(chunk, 0, count);
            }
        }, callback);
    }

    void postMultipartBytes(String path, Map<String, String> fields, String fileField, byte[] data, String filename, String mime, JsonCallback callback) {
        multipart(path, fields, fileField, filename, mime, out -> out.write(data), callback);
    }

    /** Forgets this portal's session: the cookies in memory and in SharedPreferences. */
    void clearSession() {
        synchronized (cookies) {
            cookies.clear();
        }
        // apply() writes to disk in the background, but the in-memory map is already empty, so the
        // next request sends no cookies.
        preferences.edit().remove(cookieKey).apply();
    }

    private void multipart(String path, Map<String, String> fields, String fileField, String filename, String mime, Body file, JsonCallback callback) {
        // A fresh random boundary for each request makes it unlikely that the boundary appears
        // inside the uploaded file.
        String boundary = "----dalrevia" + UUID.randomUUID().toString().replace("-", "");
        json("POST", path, "multipart/form-data; boundary=" + boundary, out -> {
            StringBuilder head = new StringBuilder();
            // Each text field becomes its own part, and a null value is sent as an empty string.
            if (fields != null) for (Map.Entry<String, String> field : fields.entrySet()) {
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field.getKey())
                        .append("\"\r\n\r\n").append(field.getValue() == null ? "" : field.getValue()).append("\r\n");
            }
            // Quotes are removed from the file name so it cannot end the quoted parameter early; a
            // null mime falls back to application/octet-stream.
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"")
                    .append(filename.replace("\"", "")).append("\"\r\nContent-Type: ").append(mime == null ? "application/octet-stream" : mime).append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            file.write(out);
            // The leading CRLF ends the file data, and the trailing two dashes mark the final
            // boundary.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }, callback);
    }

    private void json(String method, String path, String type, Body body, JsonCallback callback) {
        ApiClient.IO.execute(() -> {
            String error = null;
            JSONObject value = null;
            try {
                Reply reply = send(method, path, type, body);
                ApiClient.JsonReply json = new ApiClient.JsonReply(reply.status, reply.bytes);
                value = json.value;
                error = json.error;
            } catch (IOException network) {
                error = ApiClient.NETWORK_ERROR;
            }
            // These values are copied into effectively final locals because the main-thread lambda
            // can only capture such variables.
            String failure = error;
            JSONObject result = value;
            ApiClient.MAIN.post(() -> {
                if (failure == null) callback.onSuccess(result);
                else callback.onError(failure);
            });
        });
    }

    private void bytes(String method, String path, String type, Body body, BytesCallback callback) {
        ApiClient.IO.execute(() -> {
            Reply reply = null;
            String error = null;
            try {
                reply = send(method, path, type, body);
                // Only non-2xx replies are parsed, to get an error message; a 2xx body is handed
                // over as raw bytes.
                if (reply.status < 200 || reply.status >= 300) error = new ApiClient.JsonReply(reply.status, reply.bytes).error;
            } catch (IOException network) {
                error = ApiClient.NETWORK_ERROR;
            }
            String failure = error;
            Reply result = reply;
            ApiClient.MAIN.post(() -> {
                // result is non-null here, because failure is null only when send() returned
                // normally.
                if (failure == null) callback.onSuccess(result.bytes, result.mime, result.filename);
                else callback.onError(failure);
            });
        });
    }

    private Reply send(String method, String path, String type, Body body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.route(baseUrl + path)).openConnection();
        connection.setRequestMethod(method);
        // Connecting may take up to 15 s and each read may wait up to 60 s.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", ApiClient.USER_AGENT);
        connection.setRequestProperty("X-Dalrevia-Client", ApiClient.CLIENT);
        String cookie = cookieHeader();
        // With an empty map, no Cookie header is sent at all.
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                body.write(out);
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        // Cookies are merged before the body is read, so a session cookie set on an error reply is
        // still kept.
        keepCookies(connection.getHeaderFields());
        // The media type alone: callers save the bytes under it, and parameters such as charset are no MIME type.
        reply.mime = connection.getContentType() == null ? null : connection.getContentType().split(";")[0].trim();
        Matcher name = FILENAME.matcher(String.valueOf(connection.getHeaderField("Content-Disposition")));
        reply.filename = name.find() ? name.group(1).trim() : "";
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream is read for those.
        reply.bytes = ApiClient.read(reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();
        return reply;
    }

    private String cookieHeader() {
        StringBuilder header = new StringBuilder();
        synchronized (cookies) {
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                if (header.length() > 0) header.append("; ");
                header.append(cookie.getKey()).append('=').append(cookie.getValue());
            }
        }
        return header.toString();
    }

    private void keepCookies(Map<String, List<String>> headers) {
        boolean changed = false;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String line : header.getValue()) {
                // From "sid=abc; Path=/; HttpOnly" only "sid=abc" is kept, giving name sid and
                // value abc; a line with no '=' or with '=' first is ignored.
                String pair = line.split(";", 2)[0].trim();
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                synchronized (cookies) {
                    // A pair such as "sid=" with an empty value removes that cookie instead of
                    // storing an empty one.
                    if (eq == pair.length() - 1) cookies.remove(pair.substring(0, eq));
                    else cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                changed = true;
            }
        }
        // The map is saved in the same "; "-joined form that the constructor splits, and only when
        // a Set-Cookie pair was applied.
        if (changed) preferences.edit().putString(cookieKey, cookieHeader()).apply();
    }
}
