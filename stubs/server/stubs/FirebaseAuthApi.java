/*
 * Answers Firebase Auth REST sign-up, password sign-in, Google sign-in, mail-code and
 * token-refresh calls from Store rows: handle routes each path to one method, the sign-in methods
 * pass a user to signedIn to get a refresh grant and tokens, and token turns that grant into a new
 * ID token.
 */
package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Auth's REST sign-in service (identitytoolkit.googleapis.com v1/accounts:*
 * and securetoken.googleapis.com v1/token): email/password accounts, Google id tokens
 * minted by googleIdToken (the Google sign-in stand-in), verification/reset mails recorded in
 * "firebaseOobCodes", and ID/refresh tokens it issued itself. Accounts live in Store table
 * "firebaseUsers" {id, localId, email, password, emailVerified, providerId, displayName}; errors
 * come as Firebase sends them, {error:{code,message}} with codes such as EMAIL_NOT_FOUND.
 */
public final class FirebaseAuthApi implements StubServer.Host {
    private static final String USERS = "firebaseUsers";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** A Firebase error reply: HTTP 400 with {error:{code,message}}. */
    private static final class AuthError extends Exception {
        AuthError(String code) {
            super(code);
        }
    }

    /** Mints a Google id token for the email, as Google sign-in would hand it to the app. */
    public static String googleIdToken(String email) throws Exception {
        JSONObject account = Store.find("googleAccounts", "email", email);
        if (account == null) account = Store.save("googleAccounts", new JSONObject().put("email", email).put("name", email.split("@")[0]));
        return Store.issueToken("googleAccounts", account.getInt("id"));
    }

    /** The account an ID token issued here belongs to, {localId, email, emailVerified, providerId, displayName}, or null. */
    public static JSONObject userForIdToken(String idToken) throws Exception {
        JSONObject user = Store.account(USERS, idToken);
        if (user == null) return null;
        return new JSONObject().put("localId", user.getString("localId")).put("email", user.getString("email"))
                .put("emailVerified", user.optBoolean("emailVerified")).put("providerId", user.getString("providerId"))
                .put("displayName", user.optString("displayName"));
    }

    /**
     * No API key is read from the request, while the real service rejects calls that lack a valid
     * key.
     */
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        JSONObject body = exchange.json();
        try {
            JSONObject reply;
            switch (exchange.path) {
                case "/v1/accounts:signUp": reply = signUp(body); break;
                case "/v1/accounts:signInWithPassword": reply = signIn(body); break;
                case "/v1/accounts:signInWithIdp": reply = signInWithIdp(body); break;
                case "/v1/accounts:sendOobCode": reply = sendOobCode(body); break;
                case "/v1/token": reply = token(body); break;
                default: throw new StubServer.Failure(404, "Not Found");
            }
            exchange.json(200, reply);
        } catch (AuthError error) {
            // The error holds only code and message, while the real service also adds an errors
            // array.
            exchange.json(400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", error.getMessage())));
        }
    }

    private static JSONObject signUp(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(), password = body.optString("password");
        // An empty email fails here, while the real signUp with no email and no password creates
        // an anonymous account.
        if (email.isEmpty()) throw new AuthError("MISSING_EMAIL");
        if (!EMAIL.matcher(email).matches()) throw new AuthError("INVALID_EMAIL");
        if (password.isEmpty()) throw new AuthError("MISSING_PASSWORD");
        if (password.length() < 6) throw new AuthError("WEAK_PASSWORD : Password should be at least 6 characters");
        if (Store.find(USERS, "email", email) != null) throw new AuthError("EMAIL_EXISTS");
        return signedIn(newUser(email, password, "password", false), "identitytoolkit#SignupNewUserResponse");
    }

    private static JSONObject signIn(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase();
        if (email.isEmpty()) throw new AuthError("INVALID_EMAIL");
        if (body.optString("password").isEmpty()) throw new AuthError("MISSING_PASSWORD");
        JSONObject user = Store.find(USERS, "email", email);
        if (user == null) throw new AuthError("EMAIL_NOT_FOUND");
        if (!user.optString("password").equals(body.optString("password"))) throw new AuthError("INVALID_PASSWORD");
        return signedIn(user, "identitytoolkit#VerifyPasswordResponse").put("registered", true);
    }

    private static JSONObject signInWithIdp(JSONObject body) throws Exception {
        Map<String, String> post = new HashMap<>();
        for (String pair : body.optString("postBody").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) post.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // Only google.com is accepted, while the real service also supports other identity
        // providers.
        if (!"google.com".equals(post.get("providerId"))) throw new AuthError("INVALID_PROVIDER_ID : Provider Id is not supported.");
        JSONObject google = Store.account("googleAccounts", post.get("id_token"));
        if (google == null) throw new AuthError("INVALID_IDP_RESPONSE : Unable to parse Google id_token: " + post.get("id_token"));
        String email = google.getString("email").toLowerCase();
        JSONObject user = Store.find(USERS, "email", email);
        boolean created = user == null;
        if (created) user = newUser(email, "", "google.com", true);
        else user.put("emailVerified", true);
        return signedIn(user, "identitytoolkit#VerifyAssertionResponse").put("providerId", "google.com").put("federatedId", "https://accounts.google.com/" + google.getInt("id"))
                .put("oauthIdToken", post.get("id_token")).put("fullName", google.optString("name")).put("isNewUser", created);
    }

    private static JSONObject sendOobCode(JSONObject body) throws Exception {
        String type = body.optString("requestType");
        JSONObject user;
        if ("VERIFY_EMAIL".equals(type)) {
            user = Store.account(USERS, body.optString("idToken"));
            if (user == null) throw new AuthError("INVALID_ID_TOKEN");
        } else if ("PASSWORD_RESET".equals(type)) {
            user = Store.find(USERS, "email", body.optString("email").trim().toLowerCase());
            if (user == null) throw new AuthError("EMAIL_NOT_FOUND");
        } else {
            throw new AuthError("INVALID_REQ_TYPE : Unsupported request parameters.");
        }
        // No mail is sent: the request is only saved as a firebaseOobCodes row.
        Store.save("firebaseOobCodes", new JSONObject().put("requestType", type).put("email", user.getString("email")).put("localId", user.getString("localId")));
        return new JSONObject().put("kind", "identitytoolkit#GetOobConfirmationCodeResponse").put("email", user.getString("email"));
    }

    private static JSONObject token(JSONObject body) throws Exception {
        if (!"refresh_token".equals(body.optString("grant_type"))) throw new AuthError("INVALID_GRANT_TYPE");
        if (body.optString("refresh_token").isEmpty()) throw new AuthError("MISSING_REFRESH_TOKEN");
        JSONObject grant = Store.account("firebaseRefreshTokens", body.optString("refresh_token"));
        JSONObject user = grant == null ? null : Store.find(USERS, "id", grant.getInt("userId"));
        if (user == null) throw new AuthError("INVALID_REFRESH_TOKEN");
        String idToken = Store.issueToken(USERS, user.getInt("id"));
        // project_id is a fixed value, not the calling project's own.
        return new JSONObject().put("access_token", idToken).put("expires_in", "3600").put("token_type", "Bearer")
                .put("refresh_token", body.optString("refresh_token")).put("id_token", idToken).put("user_id", user.getString("localId"))
                .put("project_id", "dalrevia");
    }

    private static JSONObject newUser(String email, String password, String provider, boolean verified) throws Exception {
        JSONObject user = Store.save(USERS, new JSONObject().put("email", email).put("password", password).put("providerId", provider)
                .put("emailVerified", verified).put("displayName", ""));
        return user.put("localId", String.format("fbuser%022d", user.getInt("id")));
    }

    private static JSONObject signedIn(JSONObject user, String kind) throws Exception {
        int grant = Store.save("firebaseRefreshTokens", new JSONObject().put("userId", user.getInt("id"))).getInt("id");
        return new JSONObject().put("kind", kind).put("localId", user.getString("localId")).put("email", user.getString("email"))
                .put("displayName", user.optString("displayName")).put("idToken", Store.issueToken(USERS, user.getInt("id")))
                .put("refreshToken", Store.issueToken("firebaseRefreshTokens", grant)).put("expiresIn", "3600");
    }
}
