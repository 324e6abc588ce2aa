package stubs;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the main API's school admin collections and school profile, and the BK teacher's
 * appointment editor; part of MainApi. Every row is the admin's school's (schoolId):
 * employees and students (shared), payroll (read by the teacher's employment by employeeNumber),
 * leaves (the teachers' requests, decided here), procurement, recruitment, letters (recipientIds
 * "4,9", read by their recipients) and schools (the profile of the stored bootstrap).
 */
final class MainApiAdmin implements MainApi.Actions {
    private static final List<String> ACTIONS = Arrays.asList("schoolAdminCollection", "schoolAdminEmployees", "schoolAdminSaveEmployee", "schoolAdminSaveStudent", "schoolAdminSavePayroll",
            "schoolAdminDecideLeave", "schoolAdminSaveProcurement", "schoolAdminSaveRecord", "schoolAdminSaveLetter", "schoolAdminSaveSchoolProfile");
    private static final String[][] TABLES = {{"employees", "employees"}, {"students", "students"}, {"payroll", "payroll"}, {"leave", "leaves"}, {"procurement", "procurement"},
            {"recruitment", "recruitment"}, {"school_duty", "letters"}};

    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        if ("bkTeacherSaveAppointment".equals(action)) {
            JSONObject row = MainApiTeacher.own("bkAppointments", body.optInt("id"), "teacherId", MainApi.account("bkTeachers", body).getInt("id"));
            for (String key : new String[]{"date", "studentId", "sessionType", "topic", "studentClass", "time", "status", "note"}) row.put(key, body.opt(key));
            return MainApiTeacher.reply(row);
        }
        if (!ACTIONS.contains(action)) return null;
        JSONObject admin = MainApi.account("schoolAdmins", body);
        int school = admin.optInt("schoolId");
        switch (action) {
            case "schoolAdminCollection": {
                String collection = body.optString("collection"), table = table(collection);
                JSONArray rows = Store.where(table, "schoolId", school), items = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
                    if ("employees".equals(table)) row.put("fullName", row.optString("name"));
                    String[] shown = describe(collection, row);
                    items.put(row.put("title", shown[0]).put("subtitle", shown[1]));
                }
                return new JSONObject().put("items", items);
            }
            case "schoolAdminEmployees": {
                JSONArray rows = Store.where("employees", "schoolId", school), employees = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (!"inactive".equals(row.optString("status"))) employees.put(new JSONObject().put("id", row.getInt("id")).put("fullName", row.optString("name")).put("employeeNumber", row.optString("employeeNumber")));
                }
                return new JSONObject().put("employees", employees);
            }
            case "schoolAdminSaveEmployee": {
                JSONObject schoolRow = Store.find("schools", "id", school);
                return MainApiTeacher.reply(MainApiTeacher.saved("employees", body, "schoolId", school, "employeeNumber", "email", "role", "phone", "status")
                        .put("name", body.optString("fullName")).put("schoolName", schoolRow == null ? "" : schoolRow.optString("name")));
            }
            case "schoolAdminSaveStudent": {
                JSONObject row = MainApiTeacher.saved("students", body, "schoolId", school, "name", "nis", "nisn", "className", "gender", "birthDate", "email", "phone", "parentName");
                if (!body.optString("password").isEmpty()) row.put("password", body.optString("password"));
                return MainApiTeacher.reply(row.put("kelas", row.optString("className")));
            }
            case "schoolAdminSavePayroll":
                return MainApiTeacher.reply(MainApiTeacher.saved("payroll", body, "schoolId", school, "label", "baseSalary", "allowance", "honorarium", "bonus", "deduction", "attendanceDeduction", "netSalary",
                        "employeeNumber", "period", "paymentDate", "notes"));
            case "schoolAdminDecideLeave": {
                String status = body.optString("status");
                if (!"approved".equals(status) && !"rejected".equals(status)) throw new StubServer.Failure(422, "Keputusan tidak dikenal.");
                return MainApiTeacher.reply(MainApiTeacher.own("leaves", body.optInt("id"), "schoolId", school).put("status", status).put("statusLabel", "approved".equals(status) ? "Disetujui" : "Ditolak")
                        .put("note", body.optString("note")));
            }
            case "schoolAdminSaveProcurement":
                return MainApiTeacher.reply(MainApiTeacher.saved("procurement", body, "schoolId", school, "itemName", "quantity", "unit", "estimatedPrice", "supplier", "status", "notes"));
            case "schoolAdminSaveRecord":
                return MainApiTeacher.reply(MainApiTeacher.saved(table(body.optString("collection")), body, "schoolId", school, "category", "status", "title", "detail", "description"));
            case "schoolAdminSaveLetter": {
                JSONArray recipients = body.optJSONArray("recipientIds");
                if (recipients == null || recipients.length() == 0) throw new StubServer.Failure(422, "Pilih penerima surat.");
                StringBuilder ids = new StringBuilder();
                for (int i = 0; i < recipients.length(); i++) ids.append(i == 0 ? "" : ",").append(MainApiTeacher.own("employees", recipients.optInt(i), "schoolId", school).getInt("id"));
                JSONObject row = MainApiTeacher.saved("letters", body, "schoolId", school, "letterNumber", "letterType", "subject", "assignmentPlace", "assignmentStart", "assignmentEnd", "content").put("recipientIds", ids.toString());
                if (row.optString("letterNumber").isEmpty()) row.put("letterNumber", String.format("%03d/ST/%d", row.getInt("id"), Calendar.getInstance().get(Calendar.YEAR)));
                return MainApiTeacher.reply(row);
            }
            case "schoolAdminSaveSchoolProfile": {
                if (body.optString("name").trim().isEmpty() || body.optString("npsn").trim().isEmpty()) throw new StubServer.Failure(422, "Nama sekolah dan NPSN wajib diisi.");
                JSONObject row = Store.find("schools", "id", school);
                if (row == null) row = new JSONObject().put("id", school);
                for (String key : MainApiAccounts.SCHOOL) row.put(key, body.optString(key).trim());
                Store.save("schools", row);
                return new JSONObject().put("bootstrap", MainApiAccounts.bootstrap(admin));
            }
            default:
                return null;
        }
    }

    private static String table(String collection) throws StubServer.Failure {
        for (String[] pair : TABLES) if (pair[0].equals(collection)) return pair[1];
        throw new StubServer.Failure(404, "Koleksi tidak dikenal.");
    }

    /** A collection row's title and subtitle. */
    private static String[] describe(String collection, JSONObject row) {
        switch (collection) {
            case "employees":
                return new String[]{row.optString("name"), MainApiTeacher.join(row.optString("employeeNumber"), row.optString("role"), "inactive".equals(row.optString("status")) ? "Nonaktif" : "Aktif")};
            case "students":
                return new String[]{row.optString("name"), MainApiTeacher.join(row.optString("nis"), row.optString("className"))};
            case "payroll":
                return new String[]{row.optString("label"), MainApiTeacher.join(row.optString("employeeNumber"), row.optString("period"), "Bersih " + Math.round(row.optDouble("netSalary")))};
            case "leave":
                return new String[]{MainApiTeacher.join(row.optString("employeeName"), row.optString("type")), MainApiTeacher.join(row.optString("startDate") + " s.d. " + row.optString("endDate"), row.optString("reason"))};
            case "procurement":
                return new String[]{row.optString("itemName"), MainApiTeacher.join(row.optString("quantity") + " " + row.optString("unit"), row.optString("supplier"), row.optString("status"))};
            case "school_duty":
                return new String[]{row.optString("subject"), MainApiTeacher.join(row.optString("letterNumber"), row.optString("assignmentPlace"), row.optString("assignmentStart"))};
            default:
                return new String[]{row.optString("title"), MainApiTeacher.join(row.optString("category"), row.optString("status"), row.optString("detail"))};
        }
    }
}
