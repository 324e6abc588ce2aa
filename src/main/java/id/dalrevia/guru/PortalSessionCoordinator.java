/*
 * Records which portal is active in one shared-preferences entry, and checks or clears the PPDB
 * and BK-student sessions kept in other preference files. Every method is static and goes through
 * the application context; writes use apply(), so the in-memory value changes at once while the
 * disk write runs in the background. Clearing a session also clears the active-portal marker, but
 * only when the marker names that same portal.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.text.TextUtils;

final class PortalSessionCoordinator {
    static final String TEACHER_SCHOOL = "teacher_school";
    static final String TEACHER_INDIVIDUAL = "teacher_individual";
    static final String SCHOOL_ADMIN = "school_admin";
    static final String FOUNDATION = "foundation";
    static final String STUDENT = "student";
    static final String PPDB = "ppdb";
    static final String BK_TEACHER = "bk_teacher";
    static final String BK_STUDENT = "bk_student";
    private static final String PREFS = "dalrevia_active_portal";
    private static final String KEY_ACTIVE_PORTAL = "active_portal";
    private static final String BK_STUDENT_PREFS = "dalrevia_bk_student_native";
    private static final String BK_STUDENT_TOKEN = "student_token";

    private PortalSessionCoordinator() {}

    /**
     * A missing entry is returned as "", the same value setActivePortal stores for null.
     */
    static String activePortal(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ACTIVE_PORTAL, "");
    }

    static void setActivePortal(Context context, String portal) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACTIVE_PORTAL, portal == null ? "" : portal).apply();
    }

    static void clearActivePortal(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_ACTIVE_PORTAL).apply();
    }

    /**
     * Null never clears anything, and a different active portal is left in place, so clearing one
     * session does not undo a switch to another portal.
     */
    static void clearActivePortalIf(Context context, String portal) {
        if (portal != null && portal.equals(activePortal(context))) {
            clearActivePortal(context);
        }
    }

    /**
     * True only for a stored non-empty token; a missing entry and "" both give false.
     */
    static boolean hasBkStudentSession(Context context) {
        return !TextUtils.isEmpty(context.getApplicationContext()
                .getSharedPreferences(BK_STUDENT_PREFS, Context.MODE_PRIVATE)
                .getString(BK_STUDENT_TOKEN, ""));
    }

    static boolean hasPpdbSession(Context context) {
        return !TextUtils.isEmpty(context.getApplicationContext()
                .getSharedPreferences("dalrevia_portal_sessions", Context.MODE_PRIVATE)
                .getString("cookie_ppdb", ""));
    }

    /**
     * Removes the cookie and a stored last_role from a separate preference file, then clears the
     * active marker only if it is PPDB.
     */
    static void clearPpdbSession(Context context) {
        context.getApplicationContext().getSharedPreferences("dalrevia_portal_sessions", Context.MODE_PRIVATE).edit()
                .remove("cookie_ppdb").apply();
        context.getApplicationContext().getSharedPreferences("dalrevia_ppdb_native", Context.MODE_PRIVATE).edit()
                .remove("last_role").apply();
        clearActivePortalIf(context, PPDB);
    }

    static void clearBkStudentSession(Context context) {
        context.getApplicationContext().getSharedPreferences(BK_STUDENT_PREFS, Context.MODE_PRIVATE).edit()
                .remove(BK_STUDENT_TOKEN).apply();
        clearActivePortalIf(context, BK_STUDENT);
    }
}
