/*
 * Handles the main API's schedule actions: studentData and the teacher data actions read
 * schedules, classes, subjects and students from Store and turn each schedule into a lesson with
 * subject and class names. The save actions first check class and subject ownership, the day name
 * and the times, then save the schedule row.
 */
package stubs;

import static stubs.MainApiAccounts.pick;
import static stubs.MainApiAccounts.teacher;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the main API's academic data: schedules, classes, subjects and students (issues 8 and 12); part of MainApi.
 * A teacher's lessons are the rows of "schedules" {dayName,startTime,endTime,classId,subjectId,teacherId,timezoneCode}; a
 * student's are those of its class (the student's classId, or the class named as its kelas). Classes, subjects and students
 * belong to the teacher's school, or to the teacher without one (MainApiTeacher.owned).
 */
final class MainApiAcademic implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            case "studentData": {
                JSONObject student = MainApi.account("students", body);
                JSONArray rows = Store.table("schedules"), schedules = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject kelas = Store.find("classes", "id", rows.getJSONObject(i).optInt("classId"));
                    if (kelas != null && (kelas.getInt("id") == student.optInt("classId") || kelas.optString("name").equalsIgnoreCase(student.optString("kelas")))) schedules.put(lesson(rows.getJSONObject(i)));
                }
                return new JSONObject().put("student", pick(student, MainApiAccounts.STUDENT)).put("schedules", schedules);
            }
            case "schoolEmployeeAcademicData":
            case "teacherAcademicData": {
                JSONObject teacher = teacher(body);
                JSONArray rows = Store.where("schedules", "teacherId", teacher.getInt("id")), schedules = new JSONArray();
                for (int i = 0; i < rows.length(); i++) schedules.put(lesson(rows.getJSONObject(i)));
                return new JSONObject().put("schedules", schedules).put("classes", listed("classes", teacher, "id", "name")).put("subjects", listed("subjects", teacher, "id", "name"))
                        .put("students", listed("students", teacher, "id", "name", "nis", "className"));
            }
            case "schoolEmployeeSaveSchedule":
            case "teacherSaveSchedule": {
                JSONObject teacher = teacher(body);
                MainApiTeacher.ownedRow("classes", body.optInt("classId"), teacher);
                MainApiTeacher.ownedRow("subjects", body.optInt("subjectId"), teacher);
                String start = body.optString("startTime"), end = body.optString("endTime");
                if (!Arrays.asList("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu").contains(body.optString("dayName"))) throw new StubServer.Failure(422, "Hari tidak dikenal.");
                if (!start.matches("\\d{1,2}:\\d{2}") || !end.matches("\\d{1,2}:\\d{2}") || minutes(end) <= minutes(start)) throw new StubServer.Failure(422, "Jam selesai harus setelah jam mulai.");
                JSONObject row = MainApiTeacher.saved("schedules", body, "teacherId", teacher.getInt("id"), "classId", "subjectId", "dayName", "startTime", "endTime");
                if (!row.has("timezoneCode")) row.put("timezoneCode", "WIB");
                return MainApiTeacher.reply(row);
            }
            default:
                return null;
        }
    }

    /** A schedule row as the app reads it, with its subject's and class's names. */
    private static JSONObject lesson(JSONObject row) throws Exception {
        JSONObject subject = Store.find("subjects", "id", row.optInt("subjectId")), kelas = Store.find("classes", "id", row.optInt("classId"));
        return pick(row, "id", "dayName", "startTime", "endTime", "classId", "subjectId").put("timezoneCode", row.optString("timezoneCode", "WIB"))
                .put("subjectName", subject == null ? "" : subject.optString("name")).put("className", kelas == null ? "" : kelas.optString("name"));
    }

    private static JSONArray listed(String table, JSONObject teacher, String... keys) throws Exception {
        JSONArray rows = MainApiTeacher.owned(table, teacher), out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) out.put(pick(rows.getJSONObject(i), keys));
        return out;
    }

    private static int minutes(String clock) {
        String[] parts = clock.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
