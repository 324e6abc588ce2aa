package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;

/**
 * Stand-in for the update hosting that serves the published APK (updates.example, and
 * learning.example outside its API): it serves the files the server holds in Store
 * table "hostedFiles" {host, path, type, data (base64)}, e.g. a published release's APK.
 */
final class UpdateHost implements StubServer.Host {
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        JSONArray files = Store.where("hostedFiles", "path", exchange.path);
        for (int i = 0; i < files.length(); i++) {
            if (!exchange.host.equals(files.getJSONObject(i).optString("host"))) continue;
            byte[] data = Base64.getDecoder().decode(files.getJSONObject(i).getString("data").getBytes(StandardCharsets.US_ASCII));
            exchange.http.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + exchange.path.substring(exchange.path.lastIndexOf('/') + 1) + "\"");
            exchange.send(200, files.getJSONObject(i).optString("type", "application/octet-stream"), data);
            return;
        }
        throw new StubServer.Failure(404, "File tidak ditemukan.");
    }
}
