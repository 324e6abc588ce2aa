package stubs;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the PPDB admissions server (ppdb.sekolahkita.example) (issue 4): stores what it is
 * sent in Store and answers from it. Like the PHP site, every request runs in a cookie session
 * (table "ppdbSessions" {id, sid, csrf}, cookie PPDBSESSID). Tables: "ppdbSettings" (first row:
 * registrationOpen, academicYear), "ppdbSchools", "ppdbApplications", "ppdbAnnouncements" {title}.
 */
final class PpdbApi implements StubServer.Host {
    static final String COOKIE = "PPDBSESSID";

    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        session(exchange);
        switch (exchange.path) {
            case "/api/public.php": exchange.json(200, publicHome()); break;
            default: throw new StubServer.Failure(404, "Tidak ditemukan.");
        }
    }

    /** The session the request's cookie names, or a new one whose cookie goes back in Set-Cookie. */
    static JSONObject session(StubServer.Exchange exchange) throws Exception {
        for (String pair : exchange.header("Cookie").split(";\\s*")) {
            JSONObject known = pair.startsWith(COOKIE + "=") ? Store.find("ppdbSessions", "sid", pair.substring(COOKIE.length() + 1)) : null;
            if (known != null) return known;
        }
        JSONObject created = Store.save("ppdbSessions", new JSONObject().put("sid", UUID.randomUUID().toString().replace("-", ""))
                .put("csrf", UUID.randomUUID().toString().replace("-", "")));
        exchange.http.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + created.getString("sid") + "; Path=/; HttpOnly");
        return created;
    }

    /** P1: the registration settings, counts and announcements the server holds. */
    private static JSONObject publicHome() throws Exception {
        JSONObject settings = Store.table("ppdbSettings").optJSONObject(0);
        return new JSONObject().put("ok", true).put("settings", settings == null ? new JSONObject() : settings)
                .put("stats", new JSONObject().put("schools", Store.table("ppdbSchools").length()).put("applications", Store.table("ppdbApplications").length()))
                .put("announcements", new JSONArray(Store.table("ppdbAnnouncements").toString()));
    }
}
