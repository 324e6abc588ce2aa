package id.dalrevia.guru;

import org.json.JSONObject;

/**
 * Firebase Authentication through its REST API (identitytoolkit accounts:* and securetoken),
 * with the project's web API key from DalreviaFirebase. A reply reaches the callback on the main
 * thread: the whole Firebase object ({idToken, refreshToken, expiresIn, localId, email, ...}) or
 * Firebase's own error message (e.g. EMAIL_NOT_FOUND).
 */
final class FirebaseAuthClient {
    private static final String ACCOUNTS = "https://identitytoolkit.googleapis.com/v1/accounts:";
    private static final String TOKEN = "https://securetoken.googleapis.com/v1/token";

    interface Callback extends ApiClient.JsonCallback {
    }

    private FirebaseAuthClient() {
    }

    static void signIn(String email, String password, Callback callback) {
        accounts("signInWithPassword", body("email", email, "password", password, "returnSecureToken", true), callback);
    }

    static void signUp(String email, String password, Callback callback) {
        accounts("signUp", body("email", email, "password", password, "returnSecureToken", true), callback);
    }

    static void signInWithGoogle(String googleIdToken, Callback callback) {
        accounts("signInWithIdp", body("postBody", "id_token=" + googleIdToken + "&providerId=google.com", "requestUri", "http://localhost",
                "returnIdpCredential", true, "returnSecureToken", true), callback);
    }

    static void sendEmailVerification(String idToken, Callback callback) {
        accounts("sendOobCode", body("requestType", "VERIFY_EMAIL", "idToken", idToken), callback);
    }

    static void sendPasswordReset(String email, Callback callback) {
        accounts("sendOobCode", body("requestType", "PASSWORD_RESET", "email", email), callback);
    }

    /** Exchanges a refresh token for a new ID token; the reply is given as {idToken, refreshToken, expiresIn, localId}. */
    static void refresh(String refreshToken, Callback callback) {
        ApiClient.post(TOKEN + "?key=" + DalreviaFirebase.API_KEY, body("grant_type", "refresh_token", "refresh_token", refreshToken), new ApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject reply) {
                callback.onSuccess(body("idToken", reply.optString("id_token"), "refreshToken", reply.optString("refresh_token"),
                        "expiresIn", reply.optString("expires_in", "3600"), "localId", reply.optString("user_id")));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    private static void accounts(String method, JSONObject body, Callback callback) {
        ApiClient.post(ACCOUNTS + method + "?key=" + DalreviaFirebase.API_KEY, body, callback);
    }

    private static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        return body;
    }
}
