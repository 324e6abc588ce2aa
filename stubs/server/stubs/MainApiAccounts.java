package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the main API's logins, contexts, profile, identity card and premium entitlement actions; part of MainApi.
 * Accounts are the shared tables employees (an individual teacher has individual:true and signs in through Firebase Auth with
 * the same email), students, schoolAdmins, bkTeachers and foundationAdmins; premiumEntitlements {employeeId,active,plan,
 * expiresAt,message} holds what was bought, and nothing here writes it.
 */
final class MainApiAccounts implements MainApi.Actions {
    private static final String[] EMPLOYEE = {"id", "uid", "name", "employeeNumber", "position", "email", "phone", "role", "schoolId", "schoolName"};
    static final String[] STUDENT = {"id", "uid", "name", "nis", "kelas", "className", "email", "schoolId"};
    static final String[] SCHOOL = {"name", "npsn", "address", "city", "province", "postalCode", "phone", "email", "website", "headmasterName", "headmasterNip"};

    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            case "schoolEmployeeLogin": {
                JSONObject row = null;
                String username = body.optString("username").trim();
                for (int i = 0; i < Store.table("employees").length(); i++) {
                    JSONObject employee = Store.table("employees").getJSONObject(i);
                    if (!employee.optBoolean("individual") && (username.equals(employee.optString("username")) || username.equals(employee.optString("employeeNumber")))) row = employee;
                }
                return signedIn("employees", checked(row, body, "Username atau kata sandi salah.")).put("employee", pick(row, EMPLOYEE));
            }
            case "teacherLogin":
                return new JSONObject().put("employee", pick(teacher(body), EMPLOYEE));
            case "studentLogin": {
                JSONObject row = checked(Store.find("students", "nis", body.optString("nis").trim()), body, "NIS atau kata sandi salah.");
                return signedIn("students", row).put("student", pick(row, STUDENT));
            }
            case "schoolAdminLogin": {
                JSONObject row = checked(byEmail("schoolAdmins", body), body, "Email atau kata sandi salah.");
                return signedIn("schoolAdmins", row).put("bootstrap", bootstrap(row));
            }
            case "bkTeacherLogin": {
                JSONObject row = checked(byEmail("bkTeachers", body), body, "Email atau kata sandi salah.");
                return signedIn("bkTeachers", row).put("context", bkContext(row));
            }
            case "bkTeacherContext":
                return new JSONObject().put("context", bkContext(MainApi.account("bkTeachers", body)));
            case "foundationLogin": {
                JSONObject row = checked(byEmail("foundationAdmins", body), body, "Email atau kata sandi salah.");
                return signedIn("foundationAdmins", row).put("context", new JSONObject().put("admin", pick(row, "id", "name", "email", "username")));
            }
            case "foundationContext":
                return new JSONObject().put("context", new JSONObject().put("admin", pick(MainApi.account("foundationAdmins", body), "id", "name", "email", "username")));
            case "schoolEmployeeSaveProfile":
            case "teacherSaveProfile": {
                JSONObject row = teacher(body);
                if (body.optString("name").trim().isEmpty() || body.optString("email").trim().isEmpty()) throw new StubServer.Failure(422, "Nama dan email wajib diisi.");
                for (String key : new String[]{"name", "employeeNumber", "position", "email", "phone", "schoolName"}) row.put(key, body.optString(key).trim());
                return new JSONObject().put("employee", pick(Store.save("employees", row), EMPLOYEE));
            }
            case "schoolEmployeeIdentityCard":
            case "teacherIdentityCard": {
                JSONObject row = teacher(body), school = Store.find("schools", "id", row.optInt("schoolId"));
                boolean individual = row.optBoolean("individual");
                JSONObject card = new JSONObject().put("employee", pick(row, "name", "employeeNumber", "position", "email", "phone", "role"))
                        .put("school", new JSONObject().put("name", school == null ? row.optString("schoolName") : school.optString("name"))
                                .put("code", individual ? "INDIVIDU" : school == null ? "" : school.optString("npsn"))
                                .put("address", school == null ? "" : school.optString("address")))
                        .put("status", row.optString("status", "active")).put("barcode", "DALREVIA:GURU:" + row.optString("employeeNumber"));
                return new JSONObject().put("card", card).put("photo", row.optString("photo"));
            }
            case "schoolEmployeePremiumEntitlement":
            case "teacherPremiumEntitlement": {
                JSONObject bought = Store.find("premiumEntitlements", "employeeId", teacher(body).getInt("id"));
                JSONObject entitlement = bought != null ? pick(bought, "active", "plan", "expiresAt", "message")
                        : new JSONObject().put("active", false).put("plan", "").put("expiresAt", "").put("message", "Akun ini belum berlangganan Portal Guru Premium.");
                return new JSONObject().put("entitlement", entitlement);
            }
            // CBT single sign-on: a one-time code that the CBT server's nativeLogin takes.
            case "studentCbtAuthorize":
                return CbtApi.authorize(body, "student", MainApi.account("students", body));
            case "teacherCbtAuthorize":
            case "schoolEmployeeTeacherCbtAuthorize":
                return CbtApi.authorize(body, "teacher", teacher(body));
            default:
                return null;
        }
    }

    /**
     * The teacher a request is for: a school account's {token}, or an individual account's {firebaseToken} (a Firebase ID token
     * whose email is that of an employee row with individual:true).
     */
    static JSONObject teacher(JSONObject body) throws Exception {
        if (!body.has("firebaseToken")) return MainApi.account("employees", body);
        JSONObject user = FirebaseAuthApi.userForIdToken(body.optString("firebaseToken"));
        if (user == null) throw new StubServer.Failure(401, "Sesi berakhir. Silakan masuk kembali.");
        for (int i = 0; i < Store.table("employees").length(); i++) {
            JSONObject employee = Store.table("employees").getJSONObject(i);
            if (employee.optBoolean("individual") && user.getString("email").equalsIgnoreCase(employee.optString("email"))) return employee;
        }
        throw new StubServer.Failure(403, "Akun individu ini belum terdaftar di Portal Guru.");
    }

    /** The school admin's bootstrap: the account and its school's profile (also answered when the profile is saved). */
    static JSONObject bootstrap(JSONObject admin) throws Exception {
        JSONObject school = Store.find("schools", "id", admin.optInt("schoolId"));
        return new JSONObject().put("admin", pick(admin, "id", "name", "email", "schoolId")).put("school", pick(school == null ? new JSONObject() : school, SCHOOL));
    }

    private static JSONObject byEmail(String table, JSONObject body) throws Exception {
        for (int i = 0; i < Store.table(table).length(); i++) {
            JSONObject row = Store.table(table).getJSONObject(i);
            if (body.optString("email").trim().equalsIgnoreCase(row.optString("email"))) return row;
        }
        return null;
    }

    /** The account if the request's password is its stored one; otherwise the login fails with the message. */
    private static JSONObject checked(JSONObject row, JSONObject body, String wrong) throws StubServer.Failure {
        if (row == null || row.optString("password").isEmpty() || !row.optString("password").equals(body.optString("password"))) throw new StubServer.Failure(401, wrong);
        return row;
    }

    private static JSONObject signedIn(String kind, JSONObject row) throws Exception {
        return new JSONObject().put("token", Store.issueToken(kind, row.getInt("id")));
    }

    private static JSONObject bkContext(JSONObject teacher) throws Exception {
        JSONObject school = Store.find("schools", "id", teacher.optInt("schoolId"));
        JSONArray appointments = new JSONArray();
        JSONArray booked = Store.where("bkAppointments", "teacherId", teacher.getInt("id"));
        for (int i = 0; i < booked.length(); i++) {
            JSONObject row = pick(booked.getJSONObject(i), "id", "date", "time", "status", "sessionType", "topic", "note", "studentClass");
            JSONObject student = Store.find("students", "id", booked.getJSONObject(i).optInt("studentId"));
            appointments.put(row.put("student", pick(student == null ? new JSONObject() : student, "id", "name", "kelas")));
        }
        return new JSONObject().put("user", pick(teacher, "id", "name", "email", "schoolId").put("schoolName", school == null ? "" : school.optString("name")))
                .put("appointments", appointments);
    }

    static JSONObject pick(JSONObject row, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) if (row.has(key)) out.put(key, row.get(key));
        return out;
    }
}
