package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the main API's device registration and notification list actions; part of MainApi. Registered
 * devices are kept in "devices" {portal,sessionType,fcmToken,appPackage,deviceName,accountKind,accountId}, one row per FCM
 * token; the bell's rows in "notifications" {accountKind,accountId,title,message,createdAt,isRead,type,destination,actionUrl,
 * imageUrl}, where accountKind is the account's table (students, employees, schoolAdmins, foundationAdmins), or "global" for a
 * row every account sees (its id is given as "global:<id>"; a global row's read mark is shared).
 */
final class MainApiPush implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            case "androidRegisterDevice": {
                String portal = body.optString("portal"), kind = kind(portal);
                if (body.optString("fcmToken").trim().isEmpty()) throw new StubServer.Failure(422, "Token perangkat kosong.");
                JSONObject session = new JSONObject().put("firebase".equals(body.optString("sessionType")) ? "firebaseToken" : "token", body.optString("sessionToken"));
                JSONObject account = "employees".equals(kind) ? MainApiAccounts.teacher(session) : MainApi.account(kind, session);
                JSONObject row = Store.find("devices", "fcmToken", body.optString("fcmToken"));
                row = row == null ? new JSONObject() : row;
                for (String key : new String[]{"portal", "sessionType", "fcmToken", "appPackage", "deviceName"}) row.put(key, body.optString(key));
                Store.save("devices", row.put("accountKind", kind).put("accountId", account.getInt("id")));
                return new JSONObject();
            }
            case "androidUnregisterDevice": {
                JSONObject row = Store.find("devices", "fcmToken", body.optString("fcmToken"));
                if (row != null && row.optString("portal").equals(body.optString("portal"))) Store.remove("devices", row.getInt("id"));
                return new JSONObject();
            }
            case "studentNotifications":
                return notifications("students", MainApi.account("students", body), body);
            case "schoolEmployeeNotifications":
            case "teacherNotifications":
                return notifications("employees", MainApiAccounts.teacher(body), body);
            case "schoolAdminNotifications":
                return notifications("schoolAdmins", MainApi.account("schoolAdmins", body), body);
            case "foundationNotifications":
                return notifications("foundationAdmins", MainApi.account("foundationAdmins", body), body);
            default:
                return null;
        }
    }

    /** The account table of a push portal. */
    private static String kind(String portal) throws StubServer.Failure {
        switch (portal) {
            case "student": return "students";
            case "teacher": return "employees";
            case "school": return "schoolAdmins";
            case "foundation": return "foundationAdmins";
            default: throw new StubServer.Failure(422, "Portal tidak dikenal: " + portal);
        }
    }

    /** The account's rows, newest first; markRead marks them all read. */
    private static JSONObject notifications(String kind, JSONObject account, JSONObject body) throws Exception {
        JSONArray rows = Store.table("notifications"), out = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            boolean global = "global".equals(row.optString("accountKind"));
            if (!global && !(kind.equals(row.optString("accountKind")) && row.optInt("accountId") == account.getInt("id"))) continue;
            if (body.optBoolean("markRead")) row.put("isRead", true);
            JSONObject item = new JSONObject().put("id", (global ? "global:" : "") + row.getInt("id")).put("isRead", row.optBoolean("isRead"));
            for (String key : new String[]{"title", "message", "createdAt", "type", "destination", "actionUrl", "imageUrl"}) item.put(key, row.optString(key));
            out.put(item);
        }
        return new JSONObject().put("notifications", out);
    }
}
