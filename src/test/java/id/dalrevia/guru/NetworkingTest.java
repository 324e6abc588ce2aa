/*
 * Exercises PortalHttpClient and FirebaseAuthClient directly against the stub server, with no
 * activity involved. Every call is asynchronous: a Reply collects whichever callback fires, and
 * await polls until one has. One test covers the PPDB cookie session, which is kept in shared
 * preferences and picked up by a new client instance. Another checks that error messages from
 * JSON, byte and Firebase requests arrive unchanged, and that an offline failure is not worded as
 * a session error. The last walks Firebase email sign-up, sign-in and token refresh.
 */
package id.dalrevia.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FirebaseAuthApi;
import stubs.Store;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    /**
     * Base URL for every ppdb client in these tests.
     */
    private static final String PPDB = "https://ppdb.sekolahkita.example";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Collects one reply of any of the clients. */
    private static final class Reply implements PortalHttpClient.JsonCallback, PortalHttpClient.BytesCallback, FirebaseAuthClient.Callback {
        /**
         * Each field stays null until its own callback runs; a Reply is meant to receive a single
         * request's outcome.
         */
        JSONObject value;
        byte[] bytes;
        String error;

        @Override public void onSuccess(JSONObject value) { this.value = value; }
        /**
         * mime and filename are dropped, because the tests only look at whether bytes arrived.
         */
        @Override public void onSuccess(byte[] bytes, String mime, String filename) { this.bytes = bytes; }
        @Override public void onError(String message) { error = message; }

        /**
         * Polls through TestHost.until until any one field is set, then returns this, so calls
         * chain as json.await().error.
         */
        Reply await() {
            TestHost.until(() -> value != null || bytes != null || error != null);
            return this;
        }
    }

    @Before
    public void backends() throws Exception {
        TestHost.backends();
    }

    private String storedCookie() {
        // The ppdb portal's persisted cookie, read from the dalrevia_portal_sessions preferences;
        // it is an empty string when nothing is stored.
        return context.getSharedPreferences("dalrevia_portal_sessions", Context.MODE_PRIVATE).getString("cookie_ppdb", "");
    }

    @Test
    public void ppdbPublicHomeComesBackInTheServersCookieSessionWhichOutlivesTheClient() throws Exception {
        // These three rows come back in public.php as settings, stats.schools (here 1) and the
        // announcements array.
        Store.save("ppdbSettings", new JSONObject().put("registrationOpen", false).put("academicYear", "2027/2028"));
        Store.save("ppdbSchools", new JSONObject().put("name", "SMP Negeri 1").put("level", "SMP"));
        Store.save("ppdbAnnouncements", new JSONObject().put("title", "Jadwal verifikasi berkas"));
        Reply home = new Reply();
        new PortalHttpClient(context, "ppdb", PPDB).getJson("/api/public.php", home);
        home.await();
        assertEquals("2027/2028", home.value.getJSONObject("settings").getString("academicYear"));
        assertFalse(home.value.getJSONObject("settings").getBoolean("registrationOpen"));
        assertEquals(1, home.value.getJSONObject("stats").getInt("schools"));
        assertEquals("Jadwal verifikasi berkas", home.value.getJSONArray("announcements").getJSONObject(0).getString("title"));
        // The first request must have created exactly one server session, and its sid must match
        // the cookie the client saved.
        String sid = Store.table("ppdbSessions").getJSONObject(0).getString("sid");
        assertEquals("PPDBSESSID=" + sid, storedCookie());
        assertTrue(PortalSessionCoordinator.hasPpdbSession(context));

        // A second client instance for the same portal models an app restart; it can only send the
        // cookie if it reads it from preferences.
        PortalHttpClient restarted = new PortalHttpClient(context, "ppdb", PPDB);
        Reply again = new Reply();
        restarted.getJson("/api/public.php", again);
        again.await();
        // Still one session row: a request without the cookie would have made the server open a
        // second.
        assertEquals("the cookie went back, so the server kept its session", 1, Store.table("ppdbSessions").length());

        // clearSession removes the stored cookie, so hasPpdbSession turns false and the next
        // request opens a second session with a new sid.
        restarted.clearSession();
        assertFalse(PortalSessionCoordinator.hasPpdbSession(context));
        Reply fresh = new Reply();
        restarted.getJson("/api/public.php", fresh);
        fresh.await();
        assertEquals(2, Store.table("ppdbSessions").length());
        assertNotEquals("PPDBSESSID=" + sid, storedCookie());
    }

    @Test
    public void serverErrorsReachOnErrorUnchangedAndANetworkFailureDoesNotReadAsAnEndedSession() throws Exception {
        PortalHttpClient api = new PortalHttpClient(context, "ppdb", PPDB);
        // Three requests are issued back to back before any await, so each Reply must receive only
        // its own callback.
        Reply json = new Reply(), bytes = new Reply(), firebase = new Reply();
        api.getJson("/api/tidak-ada.php", json);
        api.getBytes("/api/tidak-ada.php", bytes);
        FirebaseAuthClient.signIn("belum@contoh.id", "rahasia1", firebase);
        // The server's message for an unknown path reaches onError unchanged, for both getJson and
        // getBytes.
        assertEquals("Tidak ditemukan.", json.await().error);
        assertEquals("Tidak ditemukan.", bytes.await().error);
        // Firebase failures surface as the bare error code, here for an email that has no account.
        assertEquals("EMAIL_NOT_FOUND", firebase.await().error);

        // With the server down, the error must not contain sesi, which keeps a network failure
        // from reading as an ended session.
        TestHost.offline();
        try {
            Reply down = new Reply();
            api.getJson("/api/public.php", down);
            assertFalse(down.await().error, down.error.toLowerCase().contains("sesi"));
        } finally {
            // In finally, so the stub server is restarted for later tests even when the assertion
            // fails.
            StubServer.start();
        }
    }

    @Test
    public void firebaseEmailAccountSignsUpSignsInAndRefreshesItsToken() throws Exception {
        Reply created = new Reply();
        FirebaseAuthClient.signUp("guru@contoh.id", "rahasia1", created);
        // Resolves the new account's localId from its idToken, to confirm later that sign-in and
        // refresh map to the same user.
        String localId = FirebaseAuthApi.userForIdToken(created.await().value.getString("idToken")).getString("localId");
        Reply taken = new Reply(), wrong = new Reply(), signedIn = new Reply();
        // A duplicate sign-up, a wrong password and a correct sign-in are all started before any
        // of them is awaited.
        FirebaseAuthClient.signUp("guru@contoh.id", "lainnya1", taken);
        FirebaseAuthClient.signIn("guru@contoh.id", "salah123", wrong);
        FirebaseAuthClient.signIn("guru@contoh.id", "rahasia1", signedIn);
        assertEquals("EMAIL_EXISTS", taken.await().error);
        assertEquals("INVALID_PASSWORD", wrong.await().error);
        JSONObject auth = signedIn.await().value;
        assertEquals("guru@contoh.id", FirebaseAuthApi.userForIdToken(auth.getString("idToken")).getString("email"));
        assertEquals(localId, auth.getString("localId"));

        Reply refreshed = new Reply();
        FirebaseAuthClient.refresh(auth.getString("refreshToken"), refreshed);
        JSONObject tokens = refreshed.await().value;
        // A refresh must return a new idToken for the same localId, keep the refresh token
        // unchanged, and give expiresIn as the string 3600.
        assertNotEquals(auth.getString("idToken"), tokens.getString("idToken"));
        assertEquals(localId, FirebaseAuthApi.userForIdToken(tokens.getString("idToken")).getString("localId"));
        assertEquals(auth.getString("refreshToken"), tokens.getString("refreshToken"));
        assertEquals("3600", tokens.getString("expiresIn"));
        Reply refused = new Reply();
        // An idToken passed as the refresh token is refused, and no value is delivered along with
        // the error.
        FirebaseAuthClient.refresh(auth.getString("idToken"), refused);
        assertEquals("INVALID_REFRESH_TOKEN", refused.await().error);
        assertNull(refused.value);
    }
}
