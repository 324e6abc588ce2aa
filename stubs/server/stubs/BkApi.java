package stubs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the BK counselling server (konseling.lumina.example): stores what it is sent in Store and answers from it.
 * POST /api/index.php?action=… with the student's {token} in the body; replies carry the student's "context".
 * Tables: students, schools and bkTeachers (shared with the main API), bkAppointments {studentId,teacherId,date,time,status,
 * sessionType,topic,note,studentClass,createdAt} (the main API's BK teacher actions edit them too), bkMaterials {teacherId,
 * kelas,title,…}, bkAssessments {teacherId,kelas,assessmentType,title,quiz[{question,options,answer}],…},
 * bkAssessmentSubmissions {assessmentId,studentId,answers,score,maxScore} and bkNotifications {studentId,title,message,isRead,…}.
 */
final class BkApi implements StubServer.Host {
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        if (!exchange.path.equals("/api/index.php")) throw new StubServer.Failure(404, "Tidak ditemukan.");
        String action = exchange.query.getOrDefault("action", "");
        JSONObject body = exchange.json();
        JSONObject reply = new JSONObject().put("ok", true);
        if ("studentLogin".equals(action)) {
            JSONObject student = login(body.optString("nis"), body.optString("password"));
            exchange.json(200, reply.put("token", Store.issueToken("students", student.getInt("id"))).put("context", context(student)));
            return;
        }
        JSONObject student = Store.account("students", body.optString("token"));
        if (student == null) throw new StubServer.Failure(401, "Sesi BK berakhir. Silakan masuk kembali.");
        switch (action) {
            case "session":
                break;
            case "createAppointment":
                if (Store.find("bkTeachers", "id", body.optString("teacherId")) == null) throw new StubServer.Failure(422, "Guru BK tidak ditemukan.");
                if (body.optString("date").isEmpty()) throw new StubServer.Failure(422, "Tanggal wajib diisi.");
                JSONObject row = new JSONObject().put("studentId", student.getInt("id")).put("teacherId", body.optInt("teacherId")).put("status", "Menunggu").put("createdAt", now());
                for (String key : new String[]{"sessionType", "topic", "date", "time", "note", "studentClass"}) row.put(key, body.optString(key));
                Store.save("bkAppointments", row);
                break;
            case "submitAssessment":
                JSONObject task = Store.find("bkAssessments", "id", body.optString("assessmentId"));
                if (task == null) throw new StubServer.Failure(404, "Asesmen tidak ditemukan.");
                JSONArray quiz = task.optJSONArray("quiz"), answers = body.optJSONArray("answers");
                int score = 0, maxScore = 0;
                for (int i = 0; quiz != null && i < quiz.length(); i++) {
                    JSONObject question = quiz.getJSONObject(i);
                    if (!question.has("answer")) continue;
                    maxScore++;
                    if (answers != null && answers.optInt(i, -1) == question.getInt("answer")) score++;
                }
                Store.save("bkAssessmentSubmissions", new JSONObject().put("assessmentId", task.getInt("id")).put("studentId", student.getInt("id"))
                        .put("answers", answers == null ? new JSONArray() : answers).put("score", score).put("maxScore", maxScore).put("createdAt", now()));
                reply.put("score", score).put("maxScore", maxScore);
                break;
            case "markNotifications":
                JSONArray mine = Store.where("bkNotifications", "studentId", student.getInt("id"));
                for (int i = 0; i < mine.length(); i++) mine.getJSONObject(i).put("isRead", true);
                break;
            case "logout":
                Store.revoke(body.optString("token"));
                exchange.json(200, reply);
                return;
            default:
                throw new StubServer.Failure(404, "Aksi tidak dikenal: " + action);
        }
        exchange.json(200, reply.put("context", context(student)));
    }

    /** The student whose NIS or BK code (qrCode) matches, with this password. */
    private static JSONObject login(String nis, String password) throws StubServer.Failure {
        JSONArray rows = Store.table("students");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            boolean named = !nis.isEmpty() && (nis.equalsIgnoreCase(row.optString("nis").replaceAll("\\s+", "")) || nis.equalsIgnoreCase(row.optString("qrCode")));
            if (named && !password.isEmpty() && password.equals(row.optString("password"))) return row;
        }
        throw new StubServer.Failure(401, "NIS atau password salah.");
    }

    /** Everything the student's screens read, joined from the stored tables. */
    private static JSONObject context(JSONObject row) throws Exception {
        int id = row.getInt("id");
        String schoolId = row.optString("schoolId"), kelas = row.optString("kelas", row.optString("className"));
        JSONObject school = Store.find("schools", "id", schoolId);
        String schoolName = school == null ? row.optString("schoolName") : school.optString("name");
        JSONObject student = new JSONObject().put("id", id).put("name", row.optString("name")).put("nis", row.optString("nis"))
                .put("kelas", kelas).put("qrCode", row.optString("qrCode"));
        if (school != null) student.put("school", new JSONObject().put("name", schoolName));
        JSONArray teachers = new JSONArray();
        JSONArray staff = Store.where("bkTeachers", "schoolId", schoolId);
        for (int i = 0; i < staff.length(); i++) {
            JSONObject teacher = staff.getJSONObject(i);
            teachers.put(new JSONObject().put("id", teacher.getInt("id")).put("name", teacher.optString("name")));
        }
        JSONArray appointments = new JSONArray();
        JSONArray booked = Store.where("bkAppointments", "studentId", id);
        for (int i = 0; i < booked.length(); i++) {
            JSONObject out = new JSONObject(booked.getJSONObject(i).toString());
            out.put("teacherName", teacherName(out.optString("teacherId")));
            if (out.optString("status").isEmpty()) out.put("status", "Menunggu");
            appointments.put(out);
        }
        JSONArray assessments = forStudent("bkAssessments", schoolId, kelas);
        for (int i = 0; i < assessments.length(); i++) {
            JSONArray quiz = assessments.getJSONObject(i).optJSONArray("quiz");
            // The answer key stays on the server (these are copies).
            for (int q = 0; quiz != null && q < quiz.length(); q++) quiz.getJSONObject(q).remove("answer");
        }
        return new JSONObject().put("student", student).put("user", new JSONObject().put("name", row.optString("name")).put("schoolName", schoolName))
                .put("teachers", teachers).put("appointments", appointments).put("materials", forStudent("bkMaterials", schoolId, kelas))
                .put("assessments", assessments).put("assessmentSubmissions", Store.where("bkAssessmentSubmissions", "studentId", id))
                .put("notifications", Store.where("bkNotifications", "studentId", id));
    }

    /** Copies of the rows shared by a teacher of the student's school with every class or with the student's class. */
    private static JSONArray forStudent(String table, String schoolId, String kelas) throws Exception {
        JSONArray rows = Store.table(table), out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i), teacher = Store.find("bkTeachers", "id", row.optString("teacherId"));
            if (teacher == null || !schoolId.equals(teacher.optString("schoolId"))) continue;
            if (!row.optString("kelas").isEmpty() && !row.optString("kelas").equals(kelas)) continue;
            out.put(new JSONObject(row.toString()).put("teacherName", teacher.optString("name")));
        }
        return out;
    }

    private static String teacherName(String teacherId) {
        JSONObject teacher = Store.find("bkTeachers", "id", teacherId);
        return teacher == null ? "Guru BK" : teacher.optString("name");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
