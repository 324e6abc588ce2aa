/*
 * Keeps the signed-in session for one of six account kinds in a private SharedPreferences file,
 * along with per-account caches, push-token flags, biometric flags and a local notification list.
 * The stored account_type selects which token token() returns, and missing means school. Each save
 * method writes its own token and profile, removes the other kinds' tokens and profiles and every
 * cache, resets push registration, then sets the active portal. Notifications are kept as a JSON
 * array of at most 60 rows and are filtered on every read and write against a dismissed-identity
 * set, held in a second preferences file under a hashed per-account key. A separate list of up to
 * 160 identities records which notifications have already been alerted, and the synchronized
 * methods order read-modify-write cycles only among callers sharing one instance.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every write uses apply(), which updates the in-memory values at once and persists later, so a
 * read in this process right after a write already sees the new value.
 */
final class SessionStore {
    private static final String PREFS = "dalrevia_session";
    private static final String TOKEN = "employee_token";
    private static final String EMPLOYEE = "employee_json";
    private static final String STUDENT_TOKEN = "student_token";
    private static final String STUDENT = "student_json";
    private static final String SCHOOL_ADMIN_TOKEN = "school_admin_token";
    private static final String SCHOOL_ADMIN = "school_admin_json";
    private static final String BK_TEACHER_TOKEN = "bk_teacher_token";
    private static final String BK_TEACHER_CONTEXT = "bk_teacher_context_json";
    private static final String FOUNDATION_TOKEN = "foundation_token";
    private static final String FOUNDATION_CONTEXT = "foundation_context_json";
    /**
     * When this entry is absent, every is-check reads it as "school", so a fresh install behaves
     * as a school account with an empty token and hasSession() returns false.
     */
    private static final String ACCOUNT_TYPE = "account_type";
    private static final String FIREBASE_TOKEN = "firebase_token";
    private static final String FIREBASE_REFRESH_TOKEN = "firebase_refresh_token";
    private static final String FIREBASE_EXPIRES_AT = "firebase_expires_at";
    private static final String ACADEMIC_CACHE = "academic_cache";
    private static final String IDENTITY_CARD_CACHE = "identity_card_cache";
    private static final String NOTIFICATION_CACHE = "notification_cache";
    private static final String PREMIUM_ENTITLEMENT = "premium_entitlement_json_v11118";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String FCM_REGISTERED = "fcm_registered";
    private static final String BIOMETRIC_ENABLED = "biometric_enabled";
    private static final String BIOMETRIC_SUGGESTION_DISMISSED = "biometric_suggestion_dismissed";
    private static final String NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";
    private static final String NOTIFICATION_ALERTS_INITIALIZED = "notification_alerts_initialized_v11114";
    private static final String NOTIFICATION_ALERT_IDS = "notification_alert_ids_v11114";
    private final SharedPreferences preferences;
    private final Context appContext;

    SessionStore(Context context) {
        // Only the application context is kept, so holding a store does not keep a caller's
        // activity alive.
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Account kinds are tested in a fixed order, and anything unmatched falls to the last line.
     * For example, "individual" returns the stored ID token, while "school" or any unrecognised
     * value such as "parent" returns the employee token. Missing entries give "", never null.
     */
    String token() {
        if (isStudent()) return preferences.getString(STUDENT_TOKEN, "");
        if (isSchoolAdmin()) return preferences.getString(SCHOOL_ADMIN_TOKEN, "");
        if (isBkTeacher()) return preferences.getString(BK_TEACHER_TOKEN, "");
        if (isFoundationAdmin()) return preferences.getString(FOUNDATION_TOKEN, "");
        return isIndividual() ? preferences.getString(FIREBASE_TOKEN, "") : preferences.getString(TOKEN, "");
    }

    /**
     * Only saveIndividual() and updateIndividualTokens() write this entry, and every other save
     * method removes it.
     */
    String refreshToken() {
        return preferences.getString(FIREBASE_REFRESH_TOKEN, "");
    }

    boolean isIndividual() {
        return "individual".equals(preferences.getString(ACCOUNT_TYPE, "school"));
    }

    boolean isStudent() {
        return "student".equals(preferences.getString(ACCOUNT_TYPE, "school"));
    }

    boolean isSchoolAdmin() {
        return "school_admin".equals(preferences.getString(ACCOUNT_TYPE, "school"));
    }

    boolean isBkTeacher() {
        return "bk_teacher".equals(preferences.getString(ACCOUNT_TYPE, "school"));
    }

    boolean isFoundationAdmin() {
        return "foundation_admin".equals(preferences.getString(ACCOUNT_TYPE, "school"));
    }

    /**
     * An individual session still counts as signed in when only the refresh token remains, for
     * example after the ID token was stored empty. Every other kind needs a non-empty token, and a
     * token saved as null becomes "" and reads as signed out.
     */
    boolean hasSession() {
        if (isStudent() || isSchoolAdmin() || isBkTeacher() || isFoundationAdmin()) return !token().isEmpty();
        if (isIndividual()) return !token().isEmpty() || !refreshToken().isEmpty();
        return !token().isEmpty();
    }

    /**
     * The stored flag survives sign-out, but gating on hasSession() makes this report false until
     * a session exists again.
     */
    boolean biometricEnabled() {
        return preferences.getBoolean(BIOMETRIC_ENABLED, false) && hasSession();
    }


    boolean biometricSuggestionDismissed() {
        return preferences.getBoolean(BIOMETRIC_SUGGESTION_DISMISSED, false);
    }

    /**
     * Enabling also marks the suggestion as dismissed, while disabling resets the dismissed flag
     * to false, so the suggestion can be offered again.
     */
    void setBiometricEnabled(boolean enabled) {
        preferences.edit()
                .putBoolean(BIOMETRIC_ENABLED, enabled)
                .putBoolean(BIOMETRIC_SUGGESTION_DISMISSED, enabled)
                .apply();
    }

    void dismissBiometricSuggestion() {
        preferences.edit().putBoolean(BIOMETRIC_SUGGESTION_DISMISSED, true).apply();
    }

    /**
     * A missing or unparsable entry yields an empty object instead of null or an exception, the
     * same fallback as object().
     */
    JSONObject employee() {
        try { return new JSONObject(preferences.getString(EMPLOYEE, "{}")); }
        catch (Exception exception) { return new JSONObject(); }
    }

    JSONObject student() {
        try { return new JSONObject(preferences.getString(STUDENT, "{}")); }
        catch (Exception exception) { return new JSONObject(); }
    }

    JSONObject schoolAdmin() {
        try { return new JSONObject(preferences.getString(SCHOOL_ADMIN, "{}")); }
        catch (Exception exception) { return new JSONObject(); }
    }

    JSONObject bkTeacherContext() {
        return object(BK_TEACHER_CONTEXT);
    }

    JSONObject foundationContext() {
        return object(FOUNDATION_CONTEXT);
    }

    /**
     * The bk student session is cleared before the new portal is set, so the portal switch is
     * never left beside a stale bk student session.
     */
    private void activateMainPortal(String portal) {
        PortalSessionCoordinator.clearBkStudentSession(appContext);
        PortalSessionCoordinator.setActivePortal(appContext, portal);
    }

    /**
     * Lesson alarms are cancelled before the edit. The single editor then applies the type change,
     * the removal of every other kind's credentials, profiles and caches, and the reset of push
     * registration together. The push token itself is kept, but FCM_REGISTERED is set to false for
     * the new account.
     */
    void saveSchool(String token, JSONObject employee) {
        LessonAlarmScheduler.cancel(appContext);
        preferences.edit().putString(ACCOUNT_TYPE, "school").putString(TOKEN, token == null ? "" : token)
                .remove(STUDENT_TOKEN).remove(STUDENT).remove(SCHOOL_ADMIN_TOKEN).remove(SCHOOL_ADMIN).remove(BK_TEACHER_TOKEN).remove(BK_TEACHER_CONTEXT).remove(FOUNDATION_TOKEN).remove(FOUNDATION_CONTEXT).remove(FIREBASE_TOKEN).remove(FIREBASE_REFRESH_TOKEN).remove(FIREBASE_EXPIRES_AT)
                .putString(EMPLOYEE, employee == null ? "{}" : employee.toString())
                .remove(ACADEMIC_CACHE).remove(IDENTITY_CARD_CACHE).remove(NOTIFICATION_CACHE).remove(PREMIUM_ENTITLEMENT).putBoolean(FCM_REGISTERED, false).apply();
        activateMainPortal("teacher_school");
    }

    void saveIndividual(JSONObject auth, JSONObject employee) {
        LessonAlarmScheduler.cancel(appContext);
        long seconds = 3600L;
        // A missing or non-numeric expiresIn keeps the 3600-second default, and a null auth object
        // also uses it.
        try { seconds = Long.parseLong(auth != null ? auth.optString("expiresIn", "3600") : "3600"); } catch (Exception ignored) {}
        // The expiry keeps a 60-second margin but never less than 60 seconds. With expiresIn 3600
        // it is now plus 3540 s, and with 30 it becomes max(60, -30) = 60 s from now. A null auth
        // stores empty ID and refresh tokens, which hasSession() reads as signed out.
        preferences.edit().putString(ACCOUNT_TYPE, "individual")
                .remove(TOKEN).remove(STUDENT_TOKEN).remove(STUDENT).remove(SCHOOL_ADMIN_TOKEN).remove(SCHOOL_ADMIN).remove(BK_TEACHER_TOKEN).remove(BK_TEACHER_CONTEXT).remove(FOUNDATION_TOKEN).remove(FOUNDATION_CONTEXT).putString(FIREBASE_TOKEN, auth == null ? "" : auth.optString("idToken"))
                .putString(FIREBASE_REFRESH_TOKEN, auth == null ? "" : auth.optString("refreshToken"))
                .putLong(FIREBASE_EXPIRES_AT, System.currentTimeMillis() + Math.max(60, seconds - 60) * 1000L)
                .putString(EMPLOYEE, employee == null ? "{}" : employee.toString())
                .remove(ACADEMIC_CACHE).remove(IDENTITY_CARD_CACHE).remove(NOTIFICATION_CACHE).remove(PREMIUM_ENTITLEMENT).putBoolean(FCM_REGISTERED, false).apply();
        activateMainPortal("teacher_individual");
    }

    /**
     * Unlike the teacher saves, this also removes the employee profile, so employee() returns an
     * empty object while a student is signed in.
     */
    void saveStudent(String token, JSONObject student) {
        LessonAlarmScheduler.cancel(appContext);
        preferences.edit().putString(ACCOUNT_TYPE, "student").putString(STUDENT_TOKEN, token == null ? "" : token)
                .putString(STUDENT, student == null ? "{}" : student.toString()).remove(TOKEN)
                .remove(FIREBASE_TOKEN).remove(FIREBASE_REFRESH_TOKEN).remove(FIREBASE_EXPIRES_AT)
                .remove(EMPLOYEE).remove(SCHOOL_ADMIN_TOKEN).remove(SCHOOL_ADMIN).remove(BK_TEACHER_TOKEN).remove(BK_TEACHER_CONTEXT).remove(FOUNDATION_TOKEN).remove(FOUNDATION_CONTEXT).remove(ACADEMIC_CACHE).remove(IDENTITY_CARD_CACHE).remove(NOTIFICATION_CACHE).remove(PREMIUM_ENTITLEMENT).putBoolean(FCM_REGISTERED, false).apply();
        activateMainPortal("student");
    }

    /**
     * The bootstrap object is stored whole, and notificationAccountKey() later reads its nested
     * "admin" object for this account kind.
     */
    void saveSchoolAdmin(String token, JSONObject bootstrap) {
        LessonAlarmScheduler.cancel(appContext);
        preferences.edit()
                .putString(ACCOUNT_TYPE, "school_admin")
                .putString(SCHOOL_ADMIN_TOKEN, token == null ? "" : token)
                .putString(SCHOOL_ADMIN, bootstrap == null ? "{}" : bootstrap.toString())
                .remove(TOKEN)
                .remove(STUDENT_TOKEN).remove(STUDENT)
                .remove(EMPLOYEE)
                .remove(FIREBASE_TOKEN).remove(FIREBASE_REFRESH_TOKEN).remove(FIREBASE_EXPIRES_AT)
                .remove(BK_TEACHER_TOKEN).remove(BK_TEACHER_CONTEXT).remove(FOUNDATION_TOKEN).remove(FOUNDATION_CONTEXT).remove(ACADEMIC_CACHE).remove(IDENTITY_CARD_CACHE).remove(NOTIFICATION_CACHE).remove(PREMIUM_ENTITLEMENT).putBoolean(FCM_REGISTERED, false).apply();
        activateMainPortal("school_admin");
    }

    /**
     * Replaces only the stored profile and leaves account type, token and caches unchanged.
     */
    void updateSchoolAdmin(JSONObject bootstrap) {
        preferences.edit().putString(SCHOOL_ADMIN, bootstrap == null ? "{}" : bootstrap.toString()).apply();
    }

    /**
     * The context object is stored whole, and notificationAccountKey() later reads its nested
     * "user" object for this account kind.
     */
    void saveBkTeacher(String token, JSONObject context) {
        LessonAlarmScheduler.cancel(appContext);
        preferences.edit()
                .putString(ACCOUNT_TYPE, "bk_teacher")
                .putString(BK_TEACHER_TOKEN, token == null ? "" : token)
                .putString(BK_TEACHER_CONTEXT, context == null ? "{}" : context.toString())
                .remove(TOKEN)
                .remove(STUDENT_TOKEN).remove(STUDENT).remove(EMPLOYEE).remove(SCHOOL_ADMIN_TOKEN).remove(SCHOOL_ADMIN).remove(FIREBASE_TOKEN).remove(FIREBASE_REFRESH_TOKEN).remove(FIREBASE_EXPIRES_AT).remove(FOUNDATION_TOKEN).remove(FOUNDATION_CONTEXT)
                .remove(ACADEMIC_CACHE).remove(IDENTITY_CARD_CACHE).remove(NOTIFICATION_CACHE).remove(PREMIUM_ENTITLEMENT).putBoolean(FCM_REGISTERED, false).apply();
        activateMainPortal("bk_teacher");
    }

    void updateBkTeacherContext(JSONObject context) {
        preferences.edit().putString(BK_TEACHER_CONTEXT, context == null ? "{}" : context.toString()).apply();
    }

    /**
     * The context object is stored whole, and notificationAccountKey() later reads its nested
     * "admin" object for this account kind.
     */
    void saveFoundationAdmin(String token, JSONObject context) {
        LessonAlarmScheduler.cancel(appContext);
        preferences.edit()
                .putString(ACCOUNT_TYPE, "foundation_admin")
                .putString(FOUNDATION_TOKEN, token == null ? "" : token)
                .putString(FOUNDATION_CONTEXT, context == null ? "{}" : context.toString())
                .remove(TOKEN)
                .remove(STUDENT_TOKEN).remove(STUDENT).remove(EMPLOYEE).remove(SCHOOL_ADMIN_TOKEN).remove(SCHOOL_ADMIN)
                .remove(BK_TEACHER_TOKEN).remove(BK_TEACHER_CONTEXT).remove(FIREBASE_TOKEN).remove(FIREBASE_REFRESH_TOKEN).remove(FIREBASE_EXPIRES_AT)
                .remove(ACADEMIC_CACHE).remove(IDENTITY_CARD_CACHE).remove(NOTIFICATION_CACHE).remove(PREMIUM_ENTITLEMENT).putBoolean(FCM_REGISTERED, false).apply();
        activateMainPortal("foundation");
    }

    void updateFoundationContext(JSONObject context) {
        preferences.edit().putString(FOUNDATION_CONTEXT, context == null ? "{}" : context.toString()).apply();
    }

    void updateStudent(JSONObject student) { preferences.edit().putString(STUDENT, student == null ? "{}" : student.toString()).apply(); }

    /**
     * A null response changes nothing. Otherwise the account type is forced to individual, and the
     * expiry uses the same 60-second margin as saveIndividual(). Other kinds' entries are not
     * removed here.
     */
    void updateIndividualTokens(JSONObject auth) {
        if (auth == null) return;
        long seconds = 3600L;
        try { seconds = Long.parseLong(auth.optString("expiresIn", "3600")); } catch (Exception ignored) {}
        // When idToken is absent, the fallback is whatever token() returns at call time, decided
        // by the account type stored before this edit.
        SharedPreferences.Editor editor = preferences.edit().putString(ACCOUNT_TYPE, "individual")
                .putString(FIREBASE_TOKEN, auth.optString("idToken", token()))
                .putLong(FIREBASE_EXPIRES_AT, System.currentTimeMillis() + Math.max(60, seconds - 60) * 1000L);
        String refreshToken = auth.optString("refreshToken");
        // An empty refresh token in the response keeps the stored one rather than overwriting it.
        if (!refreshToken.isEmpty()) editor.putString(FIREBASE_REFRESH_TOKEN, refreshToken);
        editor.apply();
    }

    void updateEmployee(JSONObject employee) { preferences.edit().putString(EMPLOYEE, employee == null ? "{}" : employee.toString()).apply(); }

    JSONObject premiumEntitlement() { return object(PREMIUM_ENTITLEMENT); }

    void updatePremiumEntitlement(JSONObject value) {
        preferences.edit().putString(PREMIUM_ENTITLEMENT, value == null ? "{}" : value.toString()).apply();
    }

    JSONObject academicCache() { return object(ACADEMIC_CACHE); }

    /**
     * The cache is written before LessonAlarmScheduler.sync runs, and apply() has already updated
     * the in-memory values, so reads through this store during sync see the new cache. A null
     * value is stored as "{}" but passed to sync as null.
     */
    void updateAcademicCache(JSONObject value) {
        preferences.edit().putString(ACADEMIC_CACHE, value == null ? "{}" : value.toString()).apply();
        LessonAlarmScheduler.sync(appContext, this, value);
    }

    JSONObject identityCardCache() { return object(IDENTITY_CARD_CACHE); }

    void updateIdentityCardCache(JSONObject value) { preferences.edit().putString(IDENTITY_CARD_CACHE, value == null ? "{}" : value.toString()).apply(); }

    /**
     * Dismissed rows are filtered out again on read, and an unparsable cache yields an empty
     * array.
     */
    JSONArray notifications() {
        try { return visibleNotifications(new JSONArray(preferences.getString(NOTIFICATION_CACHE, "[]"))); }
        catch (Exception exception) { return new JSONArray(); }
    }

    /**
     * Filtering before the write means rows dismissed for the current account are never persisted,
     * and a null array is stored as "[]".
     */
    void updateNotifications(JSONArray values) {
        preferences.edit().putString(NOTIFICATION_CACHE, visibleNotifications(values).toString()).apply();
    }

    /**
     * Server rows come first, in server order, up to 60, including server rows that share an
     * identity. Unread local rows that are absent from the server page are then appended into the
     * remaining room, and local rows already read are dropped. For example, 58 server rows plus 5
     * unread local-only rows keep only the first 2 local ones.
     */
    synchronized JSONArray mergeNotifications(JSONArray incoming) {
        JSONArray server = visibleNotifications(incoming);
        JSONArray merged = new JSONArray();
        List<String> serverIdentities = new ArrayList<>();
        for (int index = 0; server != null && index < server.length() && merged.length() < 60; index++) {
            JSONObject item = server.optJSONObject(index);
            if (item == null) continue;
            merged.put(item);
            String identity = notificationIdentity(item);
            if (!identity.isEmpty()) serverIdentities.add(identity);
        }
        // Append unread local rows that the server page does not already contain.
        JSONArray local = notifications();
        for (int index = 0; index < local.length() && merged.length() < 60; index++) {
            JSONObject item = local.optJSONObject(index);
            if (item == null || notificationRead(item)) continue;
            String identity = notificationIdentity(item);
            // Only global identities are cancelled and dropped. Other local-only unread rows
            // survive the merge.
            if (identity.startsWith("global:") && !serverIdentities.contains(identity)) {
                // Global announcements missing from the server page are cancelled.
                PushNotifications.cancelIdentity(appContext, identity);
                continue;
            }
            // Rows with an empty identity cannot be matched, so each one is appended while space
            // remains.
            if (identity.isEmpty() || !serverIdentities.contains(identity)) {
                merged.put(item);
                if (!identity.isEmpty()) serverIdentities.add(identity);
            }
        }
        updateNotifications(merged);
        return merged;
    }

    /**
     * Dismissed items are ignored. The new item goes first, and an existing row with the same
     * identity is skipped, so a repeat moves to the top instead of duplicating. The cap of 60
     * includes the new item, leaving room for 59 older rows.
     */
    synchronized void prependNotification(JSONObject item) {
        if (item == null || notificationDismissed(item)) return;
        JSONArray current = notifications();
        JSONArray next = new JSONArray();
        String incoming = notificationIdentity(item);
        next.put(item);
        for (int index = 0; index < current.length() && next.length() < 60; index++) {
            JSONObject existing = current.optJSONObject(index);
            if (existing == null) continue;
            String identity = notificationIdentity(existing);
            // Only rows with a non-empty identity are deduplicated, so an item without an identity
            // never replaces an older one.
            if (!incoming.isEmpty() && incoming.equals(identity)) continue;
            next.put(existing);
        }
        updateNotifications(next);
    }

    /**
     * Counts rows in the stored list after the dismissed filter that notifications() applies.
     */
    int unreadNotifications() {
        JSONArray values = notifications();
        int count = 0;
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item == null || notificationRead(item)) continue;
            count++;
        }
        return count;
    }

    /**
     * A missing isRead counts as unread. Booleans are used as is, and numbers count as read when
     * their int value is non-zero, so 2 is read but 0.5 truncates to 0 and is unread. Text counts
     * only as "1", "true" or "yes" in any case, so the string "2" is unread.
     */
    static boolean notificationRead(JSONObject item) {
        if (item == null) return false;
        Object value = item.opt("isRead");
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String normalized = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(normalized) || "true".equalsIgnoreCase(normalized)
                || "yes".equalsIgnoreCase(normalized);
    }

    /**
     * Null becomes "". For example, "global-42" becomes "global:42", while "global:42" and ids
     * without that prefix are returned trimmed.
     */
    static String normalizeNotificationIdentity(String value) {
        String identity = value == null ? "" : value.trim();
        if (identity.startsWith("global-")) {
            // Treat "global-" and "global:" prefixes as the same identity.
            return "global:" + identity.substring("global-".length());
        }
        return identity;
    }

    /**
     * eventId is consulted only when id is missing, and a found id is normalised. Without an id,
     * the identity joins title and createdAt, or publishedAt when createdAt is missing, so title
     * "A" with no time gives "A|". An item with neither title nor time has identity "", which the
     * list operations treat as unmatched.
     */
    static String notificationIdentity(JSONObject item) {
        if (item == null) return "";
        String id = item.optString("id", item.optString("eventId")).trim();
        if (!id.isEmpty()) return normalizeNotificationIdentity(id);
        String title = item.optString("title").trim();
        String time = item.optString("createdAt", item.optString("publishedAt")).trim();
        return title.isEmpty() && time.isEmpty() ? "" : title + "|" + time;
    }

    /**
     * The identity is cleared from three places: the cached list, the alerted list and the current
     * account's dismissed set. A later server copy can therefore show and alert again.
     */
    synchronized void removeNotificationIdentity(String value) {
        String identity = normalizeNotificationIdentity(value);
        if (identity.isEmpty()) return;

        JSONArray current = notifications();
        JSONArray next = new JSONArray();
        for (int index = 0; index < current.length(); index++) {
            JSONObject item = current.optJSONObject(index);
            if (item == null || identity.equals(notificationIdentity(item))) continue;
            next.put(item);
        }
        updateNotifications(next);

        JSONArray alertedIdentities = notificationAlertIds();
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < alertedIdentities.length(); index++) {
            // Surviving alerted identities are rewritten in normalised form, and empty entries are
            // dropped.
            String stored = normalizeNotificationIdentity(alertedIdentities.optString(index));
            if (identity.equals(stored) || stored.isEmpty()) continue;
            remaining.put(stored);
        }
        preferences.edit().putString(NOTIFICATION_ALERT_IDS, remaining.toString()).apply();

        SharedPreferences dismissedStore = dismissedPreferences();
        String accountKey = notificationAccountKey();
        // The set from getStringSet is copied because the returned instance must not be modified
        // in place.
        Set<String> dismissed = new HashSet<>(dismissedStore.getStringSet(accountKey, Collections.emptySet()));
        if (dismissed.remove(identity)) {
            dismissedStore.edit().putStringSet(accountKey, dismissed).apply();
        }
    }

    private String notificationAccountKey() {
        // Derives a stable key from account type, school and the first available user identifier.
        JSONObject profile = isStudent() ? student()
                : (isSchoolAdmin() ? schoolAdmin().optJSONObject("admin")
                : (isBkTeacher() ? bkTeacherContext().optJSONObject("user")
                : (isFoundationAdmin() ? foundationContext().optJSONObject("admin") : employee())));
        // A missing nested object, such as a school admin bootstrap without "admin", falls back to
        // an empty profile.
        if (profile == null) profile = new JSONObject();
        String identity = "";
        String[] keys = {"uid", "id", "email", "username"};
        for (String key : keys) {
            // isNull rejects absent keys and JSON null values before the text is checked, so uid
            // wins over id, id over email, and email over username.
            if (!profile.isNull(key) && !profile.optString(key).trim().isEmpty()) {
                identity = key + ":" + profile.optString(key).trim();
                break;
            }
        }
        // Without any identifier, the key depends on the current token, so it changes whenever
        // that token changes.
        if (identity.isEmpty()) identity = "session:" + token();
        String scope = preferences.getString(ACCOUNT_TYPE, "school") + ":"
                + profile.optString("schoolId") + ":" + identity;
        // For example, the scope "student:<schoolId>:uid:<uid>" is hashed with a name-based UUID,
        // which gives a fixed-length key. Equal scopes always map to the same bucket.
        return UUID.nameUUIDFromBytes(scope.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * This is a separate file, so clear() does not wipe it and dismissals persist for the same
     * account key across sign-outs.
     */
    private SharedPreferences dismissedPreferences() {
        return appContext.getSharedPreferences("dalrevia_dismissed_notifications", Context.MODE_PRIVATE);
    }

    /**
     * Only dismissNotifications() adds to the set, and it skips empty identities, so an item
     * without an identity is never reported as dismissed.
     */
    boolean notificationDismissed(JSONObject item) {
        return dismissedPreferences()
                .getStringSet(notificationAccountKey(), Collections.emptySet())
                .contains(notificationIdentity(item));
    }

    /**
     * A null source gives an empty array, and entries that are not JSON objects are dropped as
     * well as dismissed ones.
     */
    JSONArray visibleNotifications(JSONArray source) {
        Set<String> dismissed = dismissedPreferences()
                .getStringSet(notificationAccountKey(), Collections.emptySet());
        JSONArray visible = new JSONArray();
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null || dismissed.contains(notificationIdentity(item))) continue;
            visible.put(item);
        }
        return visible;
    }

    synchronized void dismissNotifications(JSONArray provided) {
        SharedPreferences store = dismissedPreferences();
        String bucket = notificationAccountKey();
        // Copied for the same reason as in removeNotificationIdentity(), since the stored set must
        // not be changed in place.
        Set<String> dismissed = new HashSet<>(store.getStringSet(bucket, Collections.emptySet()));
        for (int index = 0; provided != null && index < provided.length(); index++) {
            String identity = notificationIdentity(provided.optJSONObject(index));
            if (!identity.isEmpty()) dismissed.add(identity);
        }
        store.edit().putStringSet(bucket, dismissed).apply();

        // Re-reading and rewriting the cache applies the enlarged dismissed set at once, because
        // apply() has already updated the in-memory set.
        updateNotifications(notifications());
    }

    /**
     * Each parsed row gets isRead set to true, and the whole list is written back, so
     * unreadNotifications() returns 0 afterwards.
     */
    void markNotificationsRead() {
        JSONArray values = notifications();
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index);
            if (item == null) continue;
            try { item.put("isRead", true); } catch (Exception ignored) {}
        }
        updateNotifications(values);
    }

    String fcmToken() { return preferences.getString(FCM_TOKEN, ""); }

    /**
     * A null token is stored as "", which fcmToken() returns as empty.
     */
    void setFcmToken(String value) { preferences.edit().putString(FCM_TOKEN, value == null ? "" : value).apply(); }

    boolean fcmRegistered() { return preferences.getBoolean(FCM_REGISTERED, false); }

    void setFcmRegistered(boolean value) { preferences.edit().putBoolean(FCM_REGISTERED, value).apply(); }

    boolean notificationPermissionRequested() { return preferences.getBoolean(NOTIFICATION_PERMISSION_REQUESTED, false); }

    void setNotificationPermissionRequested() { preferences.edit().putBoolean(NOTIFICATION_PERMISSION_REQUESTED, true).apply(); }

    synchronized boolean notificationAlertsInitialized() {
        return preferences.getBoolean(NOTIFICATION_ALERTS_INITIALIZED, false);
    }

    /**
     * Replaces any existing alerted list with up to 160 non-empty identities in the given order,
     * duplicates included, and marks alerts initialised even when the list ends up empty.
     */
    synchronized void initializeNotificationAlerts(JSONArray values) {
        JSONArray identities = new JSONArray();
        for (int index = 0; values != null && index < values.length() && identities.length() < 160; index++) {
            String identity = notificationIdentity(values.optJSONObject(index));
            if (!identity.isEmpty()) identities.put(identity);
        }
        preferences.edit()
                .putString(NOTIFICATION_ALERT_IDS, identities.toString())
                .putBoolean(NOTIFICATION_ALERTS_INITIALIZED, true)
                .apply();
    }

    /**
     * An empty identity is never treated as alerted. The check is a linear scan of the stored
     * list.
     */
    synchronized boolean notificationAlerted(JSONObject item) {
        String identity = notificationIdentity(item);
        if (identity.isEmpty()) return false;
        JSONArray identities = notificationAlertIds();
        for (int index = 0; index < identities.length(); index++) {
            if (identity.equals(identities.optString(index))) return true;
        }
        return false;
    }

    /**
     * The identity moves to the front and any earlier copy is removed. The cap of 160 drops the
     * oldest, so a full list keeps the new identity plus the first 159 others.
     */
    synchronized void markNotificationAlerted(JSONObject item) {
        String identity = notificationIdentity(item);
        if (identity.isEmpty()) return;
        JSONArray current = notificationAlertIds();
        JSONArray next = new JSONArray();
        next.put(identity);
        for (int index = 0; index < current.length() && next.length() < 160; index++) {
            String value = current.optString(index);
            if (value.isEmpty() || identity.equals(value)) continue;
            next.put(value);
        }
        preferences.edit()
                .putString(NOTIFICATION_ALERT_IDS, next.toString())
                .putBoolean(NOTIFICATION_ALERTS_INITIALIZED, true)
                .apply();
    }

    /**
     * An unparsable list is treated as empty, which makes every identity count as not yet alerted.
     */
    private JSONArray notificationAlertIds() {
        try { return new JSONArray(preferences.getString(NOTIFICATION_ALERT_IDS, "[]")); }
        catch (Exception exception) { return new JSONArray(); }
    }

    /**
     * Shared parser for the cached objects, giving an empty object when the entry is missing or
     * unparsable.
     */
    private JSONObject object(String key) {
        try { return new JSONObject(preferences.getString(key, "{}")); }
        catch (Exception exception) { return new JSONObject(); }
    }

    /**
     * Alarms, the alarm service and sync jobs are stopped before the wipe. The wipe removes every
     * entry in the session file, including the push token, biometric flags and alerted list, and
     * the active portal is cleared last. The dismissed-notification file is not touched.
     */
    void clear() {
        LessonAlarmScheduler.cancel(appContext);
        LessonAlarmService.dismiss(appContext);
        RealtimeSyncJobService.cancelAll(appContext);
        preferences.edit().clear().apply();
        PortalSessionCoordinator.clearActivePortal(appContext);
    }
}
