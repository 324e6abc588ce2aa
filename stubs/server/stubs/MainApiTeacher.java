package stubs;

import static stubs.MainApiAccounts.teacher;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the main API's teacher modules; part of MainApi. Each action comes as
 * schoolEmployeeX ({token}) or teacherX ({firebaseToken}). Tables: tasks, materials, grades,
 * announcements and extracurricularPrograms (teacherId); the shared classes, subjects and students
 * (schoolId, or teacherId for a teacher without a school); classAttendance {classId,date,subjectId,
 * lessonHour,topic,records}; extracurricularMembers and extracurricularMeetings (programId; a
 * meeting keeps attendance {memberId:status}); leaves, payroll and letters, which the school admin
 * (MainApiAdmin) writes and decides.
 */
final class MainApiTeacher implements MainApi.Actions {
    private static final List<String> COLLECTIONS = Arrays.asList("tasks", "materials", "grades", "announcements", "classes", "subjects", "students");
    private static final List<String> ACADEMIC = Arrays.asList("classes", "subjects", "students");

    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        String name = action.startsWith("schoolEmployee") ? action.substring(14) : action.startsWith("teacher") ? action.substring(7) : "";
        switch (name) {
            case "Collection": {
                JSONObject teacher = teacher(body);
                String collection = body.optString("collection");
                if (!COLLECTIONS.contains(collection)) throw new StubServer.Failure(404, "Koleksi tidak dikenal.");
                JSONArray rows = ACADEMIC.contains(collection) ? owned(collection, teacher) : Store.where(collection, "teacherId", teacher.getInt("id")), items = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
                    String[] shown = describe(collection, row);
                    items.put(row.put("title", shown[0]).put("subtitle", shown[1]));
                }
                return new JSONObject().put("items", items);
            }
            case "SaveTask":
                return reply(saved("tasks", body, "teacherId", teacher(body).getInt("id"), "classId", "subjectId", "title", "type", "description", "dueDate", "maxScore"));
            case "SaveMaterial":
                return reply(saved("materials", body, "teacherId", teacher(body).getInt("id"), "classId", "subjectId", "title", "type", "description", "url", "chapter"));
            case "SaveGrade":
                return reply(saved("grades", body, "teacherId", teacher(body).getInt("id"), "assessmentName", "score", "subjectId", "studentId", "type"));
            case "SaveAnnouncement":
                return reply(saved("announcements", body, "teacherId", teacher(body).getInt("id"), "title", "message", "classId"));
            case "SaveClass":
                return reply(savedAcademic("classes", body, "name", "level", "academicYear", "room", "homeroom", "capacity", "notes"));
            case "SaveSubject":
                return reply(savedAcademic("subjects", body, "name", "code", "kkm", "group"));
            case "SaveStudent":
                return reply(savedAcademic("students", body, "name", "nis", "className", "email", "phone", "gender", "parentPhone"));
            case "ClassAttendance": {
                JSONObject teacher = teacher(body), lesson = lesson(teacher, body);
                JSONArray students = classStudents(teacher, body.optInt("classId")), records = new JSONArray();
                JSONObject marks = new JSONObject();
                JSONArray saved = lesson == null ? new JSONArray() : lesson.getJSONArray("records");
                for (int i = 0; i < saved.length(); i++) marks.put(saved.getJSONObject(i).optString("studentId"), saved.getJSONObject(i).optString("status"));
                for (int i = 0; i < students.length(); i++) {
                    JSONObject student = students.getJSONObject(i);
                    records.put(new JSONObject().put("studentId", student.getInt("id")).put("studentName", student.optString("name")).put("nis", student.optString("nis"))
                            .put("className", student.optString("className")).put("status", marks.optString(student.optString("id"))));
                }
                return new JSONObject().put("records", records).putOpt("topic", lesson == null ? null : lesson.optString("topic"));
            }
            case "SaveAttendance": {
                JSONObject teacher = teacher(body), lesson = lesson(teacher, body);
                JSONArray records = body.optJSONArray("records");
                if (records == null || records.length() == 0) throw new StubServer.Failure(422, "Daftar kehadiran kosong.");
                for (int i = 0; i < records.length(); i++) if (!records.getJSONObject(i).optString("status").matches("[HISA]")) throw new StubServer.Failure(422, "Status kehadiran harus H, I, S atau A.");
                JSONObject row = lesson == null ? new JSONObject() : lesson;
                for (String key : new String[]{"classId", "date", "subjectId", "lessonHour", "topic", "records"}) row.put(key, body.opt(key));
                return reply(Store.save("classAttendance", row.put("teacherId", teacher.getInt("id"))));
            }
            case "ExtracurricularData":
                return new JSONObject().put("programs", Store.where("extracurricularPrograms", "teacherId", teacher(body).getInt("id")));
            case "ExtracurricularProgram": {
                JSONObject teacher = teacher(body), program = own("extracurricularPrograms", body.optInt("programId"), "teacherId", teacher.getInt("id"));
                JSONArray members = Store.where("extracurricularMembers", "programId", program.getInt("id")), students = owned("students", teacher), candidates = new JSONArray();
                for (int i = 0; i < students.length(); i++) {
                    JSONObject student = students.getJSONObject(i);
                    if (member(members, student.getInt("id")) != null) continue;
                    candidates.put(new JSONObject().put("id", student.getInt("id")).put("name", student.optString("name")).put("className", student.optString("className")).put("gender", student.optString("gender")));
                }
                return new JSONObject().put("program", program).put("members", members).put("meetings", Store.where("extracurricularMeetings", "programId", program.getInt("id"))).put("candidates", candidates);
            }
            case "ExtracurricularSaveProgram": {
                JSONObject teacher = teacher(body);
                return reply(saved("extracurricularPrograms", body, "teacherId", teacher.getInt("id"), "name", "coachName", "academicYear", "dayName", "startTime", "endTime", "semester").put("schoolName", teacher.optString("schoolName")));
            }
            case "ExtracurricularSaveMember": {
                JSONObject teacher = teacher(body), program = own("extracurricularPrograms", body.optInt("programId"), "teacherId", teacher.getInt("id"));
                JSONObject student = ownedRow("students", body.optInt("studentId"), teacher);
                if (member(Store.where("extracurricularMembers", "programId", program.getInt("id")), student.getInt("id")) != null) throw new StubServer.Failure(409, "Siswa sudah menjadi anggota.");
                String className = body.optString("className").trim().isEmpty() ? student.optString("className") : body.optString("className").trim();
                return reply(Store.save("extracurricularMembers", new JSONObject().put("programId", program.getInt("id")).put("studentId", student.getInt("id")).put("studentName", student.optString("name"))
                        .put("nis", student.optString("nis")).put("className", className).put("gender", body.optString("gender")).put("attendanceNote", body.optString("attendanceNote"))));
            }
            case "ExtracurricularSaveMeeting": {
                JSONObject program = own("extracurricularPrograms", body.optInt("programId"), "teacherId", teacher(body).getInt("id"));
                return reply(saved("extracurricularMeetings", body, "programId", program.getInt("id"), "topic", "meetingDate", "meetingNumber", "status", "photos", "notes"));
            }
            case "ExtracurricularAttendance": {
                JSONObject meeting = meeting(teacher(body), body.optInt("meetingId")), marks = meeting.optJSONObject("attendance");
                JSONArray members = Store.where("extracurricularMembers", "programId", meeting.getInt("programId")), records = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i);
                    records.put(new JSONObject().put("memberId", member.getInt("id")).put("status", marks == null ? "" : marks.optString(member.optString("id")))
                            .put("studentName", member.optString("studentName")).put("nis", member.optString("nis")).put("className", member.optString("className")));
                }
                return new JSONObject().put("records", records);
            }
            case "ExtracurricularSaveAttendance": {
                JSONObject meeting = meeting(teacher(body), body.optInt("meetingId")), marks = new JSONObject();
                JSONArray records = body.optJSONArray("records") == null ? new JSONArray() : body.optJSONArray("records");
                for (int i = 0; i < records.length(); i++) marks.put(records.getJSONObject(i).optString("memberId"), records.getJSONObject(i).optString("status"));
                return reply(meeting.put("attendance", marks));
            }
            case "ExtracurricularReport": {
                JSONObject teacher = teacher(body), program = own("extracurricularPrograms", body.optInt("programId"), "teacherId", teacher.getInt("id"));
                JSONArray meetings = Store.where("extracurricularMeetings", "programId", program.getInt("id")), members = Store.where("extracurricularMembers", "programId", program.getInt("id")), rows = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.getJSONObject(i), attendance = new JSONObject();
                    int present = 0;
                    for (int m = 0; m < meetings.length(); m++) {
                        JSONObject marks = meetings.getJSONObject(m).optJSONObject("attendance");
                        String status = marks == null ? "" : marks.optString(member.optString("id"));
                        if (!status.isEmpty()) attendance.put(meetings.getJSONObject(m).optString("id"), status);
                        if ("H".equals(status)) present++;
                    }
                    rows.put(new JSONObject().put("studentName", member.optString("studentName")).put("gender", member.optString("gender")).put("className", member.optString("className"))
                            .put("attendance", attendance).put("presentTotal", present).put("attendanceNote", member.optString("attendanceNote")));
                }
                JSONObject report = new JSONObject().put("program", program).put("organization", new JSONObject().put("name", teacher.optString("schoolName")).put("schoolName", teacher.optString("schoolName")))
                        .put("members", rows).put("meetings", meetings);
                return new JSONObject().put("report", report);
            }
            case "Employment": {
                JSONObject teacher = teacher(body);
                JSONArray payslips = new JSONArray(), letters = new JSONArray(), pay = Store.where("payroll", "employeeNumber", teacher.optString("employeeNumber")), sent = Store.where("letters", "schoolId", teacher.optInt("schoolId"));
                for (int i = 0; i < pay.length(); i++) if (pay.getJSONObject(i).optInt("schoolId") == teacher.optInt("schoolId")) payslips.put(pay.getJSONObject(i));
                for (int i = 0; i < sent.length(); i++) if (Arrays.asList(sent.getJSONObject(i).optString("recipientIds").split(",")).contains(teacher.optString("id"))) letters.put(sent.getJSONObject(i));
                return new JSONObject().put("employee", new JSONObject().put("school", teacher.optString("schoolName")).put("name", teacher.optString("name")).put("employeeNumber", teacher.optString("employeeNumber")))
                        .put("leaves", Store.where("leaves", "employeeId", teacher.getInt("id"))).put("payslips", payslips).put("letters", letters);
            }
            case "SaveLeave": {
                JSONObject teacher = teacher(body);
                if (!body.optString("startDate").matches("\\d{4}-\\d{2}-\\d{2}") || body.optString("endDate").compareTo(body.optString("startDate")) < 0) throw new StubServer.Failure(422, "Tanggal izin tidak valid.");
                JSONObject row = new JSONObject().put("employeeId", teacher.getInt("id")).put("employeeName", teacher.optString("name")).put("schoolId", teacher.optInt("schoolId")).put("status", "pending").put("statusLabel", "Menunggu");
                for (String key : new String[]{"type", "startDate", "endDate", "reason"}) row.put(key, body.optString(key));
                return reply(Store.save("leaves", row));
            }
            default:
                return null;
        }
    }

    /**
     * Stores the sent keys as a row of the table owned by ownerKey=owner: a new row when the body's
     * id is 0, else that row of the same owner (404 otherwise). Returns the stored row.
     */
    static JSONObject saved(String table, JSONObject body, String ownerKey, Object owner, String... keys) throws Exception {
        JSONObject row = body.optInt("id") > 0 ? own(table, body.optInt("id"), ownerKey, owner) : new JSONObject().put(ownerKey, owner);
        for (String key : keys) row.put(key, body.opt(key));
        return Store.save(table, row);
    }

    /** The table's row with this id if ownerKey holds owner; else a 404 failure. */
    static JSONObject own(String table, int id, String ownerKey, Object owner) throws StubServer.Failure {
        JSONObject row = Store.find(table, "id", id);
        if (row == null || !String.valueOf(owner).equals(String.valueOf(row.opt(ownerKey)))) throw new StubServer.Failure(404, "Data tidak ditemukan.");
        return row;
    }

    static JSONObject reply(JSONObject row) throws Exception {
        return new JSONObject().put("id", row.getInt("id"));
    }

    /** Classes, subjects and students belong to the teacher's school, or to the teacher when there is none. */
    private static JSONObject savedAcademic(String table, JSONObject body, String... keys) throws Exception {
        JSONObject teacher = teacher(body);
        return teacher.optInt("schoolId") > 0 ? saved(table, body, "schoolId", teacher.optInt("schoolId"), keys) : saved(table, body, "teacherId", teacher.getInt("id"), keys);
    }

    static JSONArray owned(String table, JSONObject teacher) {
        return teacher.optInt("schoolId") > 0 ? Store.where(table, "schoolId", teacher.optInt("schoolId")) : Store.where(table, "teacherId", teacher.optInt("id"));
    }

    static JSONObject ownedRow(String table, int id, JSONObject teacher) throws StubServer.Failure {
        return teacher.optInt("schoolId") > 0 ? own(table, id, "schoolId", teacher.optInt("schoolId")) : own(table, id, "teacherId", teacher.optInt("id"));
    }

    /** The students of a class: their classId is the class's, or their className its name. */
    private static JSONArray classStudents(JSONObject teacher, int classId) throws Exception {
        JSONObject kelas = ownedRow("classes", classId, teacher);
        JSONArray students = owned("students", teacher), out = new JSONArray();
        for (int i = 0; i < students.length(); i++) {
            JSONObject student = students.getJSONObject(i);
            if (student.optInt("classId") == classId || kelas.optString("name").equalsIgnoreCase(student.optString("className"))) out.put(student);
        }
        return out;
    }

    /** The stored attendance of one lesson (class, date, subject, lesson hour), or null. */
    private static JSONObject lesson(JSONObject teacher, JSONObject body) throws Exception {
        ownedRow("classes", body.optInt("classId"), teacher);
        JSONArray rows = Store.where("classAttendance", "classId", body.optInt("classId"));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString("date").equals(body.optString("date")) && row.optInt("subjectId") == body.optInt("subjectId") && row.optInt("lessonHour") == body.optInt("lessonHour")) return row;
        }
        return null;
    }

    private static JSONObject meeting(JSONObject teacher, int meetingId) throws Exception {
        JSONObject meeting = Store.find("extracurricularMeetings", "id", meetingId);
        if (meeting == null) throw new StubServer.Failure(404, "Data tidak ditemukan.");
        own("extracurricularPrograms", meeting.optInt("programId"), "teacherId", teacher.getInt("id"));
        return meeting;
    }

    private static JSONObject member(JSONArray members, int studentId) {
        for (int i = 0; i < members.length(); i++) if (members.optJSONObject(i).optInt("studentId") == studentId) return members.optJSONObject(i);
        return null;
    }

    /** A collection row's title and subtitle. */
    private static String[] describe(String collection, JSONObject row) {
        String kelas = nameOf("classes", row.optInt("classId"));
        switch (collection) {
            case "tasks":
                return new String[]{row.optString("title"), join(row.optString("type"), kelas, "Tenggat " + row.optString("dueDate"))};
            case "materials":
                return new String[]{row.optString("title"), join(row.optString("type"), kelas, row.optString("chapter"))};
            case "grades":
                return new String[]{join(nameOf("students", row.optInt("studentId")), row.optString("assessmentName")),
                        join(nameOf("subjects", row.optInt("subjectId")), row.optString("type"), "Nilai " + new DecimalFormat("0.##").format(row.optDouble("score")))};
            case "announcements":
                return new String[]{row.optString("title"), join(row.optInt("classId") == 0 ? "Semua kelas" : kelas, row.optString("message"))};
            case "classes":
                return new String[]{row.optString("name"), join("Tingkat " + row.optString("level"), row.optString("academicYear"), row.optString("room"))};
            case "subjects":
                return new String[]{row.optString("name"), join(row.optString("code"), "KKM " + row.optString("kkm"), row.optString("group"))};
            default:
                return new String[]{row.optString("name"), join(row.optString("nis"), row.optString("className"))};
        }
    }

    private static String nameOf(String table, int id) {
        JSONObject row = Store.find(table, "id", id);
        return row == null ? "" : row.optString("name");
    }

    /** The non-empty parts joined with " • ". */
    static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) if (part != null && !part.trim().isEmpty()) out.append(out.length() == 0 ? "" : " • ").append(part.trim());
        return out.toString();
    }
}
