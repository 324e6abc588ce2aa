package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the CBT exam server (cbt.kelasku.example): stores what it is sent in Store
 * and answers from it. Every action is /api/index.php?action=…; the session is a cookie
 * ("cbt_session", table cbtSessions {sid, csrf, userId}) and every POST carries its csrf. Tables:
 * cbtUsers {role, name, className, nis, email, password, studentId, employeeId, schoolId},
 * cbtExams (the exam as saved, with status, version, shareCode, ownerId, resultsReleased),
 * cbtAttempts, cbtMedia {filename, mime, data (base64), alt, caption, sourceUrl, author, license,
 * licenseUrl} (teachers' uploads carry ownerId; rows without one are the free-image library that
 * searchMedia looks through) and cbtCodes, the one-time single sign-on codes the main API's
 * *CbtAuthorize actions issue.
 */
final class CbtApi implements StubServer.Host {
    static final String BASE = "https://cbt.kelasku.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** The main API's side of single sign-on: a one-time code for this account, bound to state and challenge. */
    static JSONObject authorize(JSONObject body, String role, JSONObject account) throws Exception {
        if (!body.optString("state").matches("[a-f0-9]{64}") || !body.optString("challenge").matches("[a-f0-9]{64}")) {
            throw new StubServer.Failure(400, "Permintaan SSO CBT tidak valid.");
        }
        String code = Store.randomHex(32);
        Store.save("cbtCodes", new JSONObject().put("code", code).put("role", role).put("accountId", account.getInt("id"))
                .put("state", body.getString("state")).put("challenge", body.getString("challenge")).put("used", false)
                .put("expires", now() + 300));
        return new JSONObject().put("code", code);
    }

    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        if ("/media.php".equals(exchange.path)) {
            JSONObject image = Store.find("cbtMedia", "id", exchange.query.get("id"));
            if (image == null || image.optString("data").isEmpty()) throw new StubServer.Failure(404, "Gambar tidak ditemukan.");
            exchange.send(200, image.getString("mime"), Base64.getDecoder().decode(image.getString("data")));
            return;
        }
        if (!"/api/index.php".equals(exchange.path)) throw new StubServer.Failure(404, "Tidak ditemukan.");
        String action = exchange.query.getOrDefault("action", "");
        JSONObject session = exchange.cookieSession("cbt_session", "cbtSessions", "bootstrap".equals(action));
        if ("bootstrap".equals(action)) {
            exchange.json(200, new JSONObject().put("ok", true).put("csrf", session.getString("csrf")).put("user", userOrNull(session)));
            return;
        }
        JSONObject body = exchange.json();
        // nativeLogin with no session starts one: its reply hands the app the new csrf.
        boolean started = session == null && "nativeLogin".equals(action);
        if (started) session = exchange.cookieSession("cbt_session", "cbtSessions", true);
        if (session == null || !started && !session.getString("csrf").equals(body.optString("csrf"))) {
            throw new StubServer.Failure(419, "Sesi CBT berakhir. Silakan masuk kembali.");
        }
        if ("export".equals(action)) {
            JSONObject exam = ownExam(teacher(session), body.optInt("id"));
            exchange.http.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"hasil-cbt-" + exam.getInt("id") + ".csv\"");
            exchange.send(200, "text/csv", csv(exam).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject reply = act(action, body, session);
        exchange.json(200, reply.put("ok", true));
    }

    private JSONObject act(String action, JSONObject body, JSONObject session) throws Exception {
        switch (action) {
            case "studentAccountLogin": {
                JSONObject student = Store.find("students", "nis", body.optString("nis").trim());
                if (student == null || !student.optString("password").equals(body.optString("password"))) {
                    throw new StubServer.Failure(401, "NIS atau password salah.");
                }
                return signIn(session, studentUser(student));
            }
            case "studentEmailLogin": {
                JSONObject user = Store.find("cbtUsers", "email", body.optString("email").trim().toLowerCase(Locale.ROOT));
                if (user == null || user.optString("password").isEmpty() || !user.getString("password").equals(body.optString("password"))) {
                    throw new StubServer.Failure(401, "Email atau password salah.");
                }
                return signIn(session, user);
            }
            case "studentEmailRegister": {
                String name = body.optString("name").trim(), email = body.optString("email").trim().toLowerCase(Locale.ROOT);
                if (name.isEmpty()) throw new StubServer.Failure(400, "Nama siswa wajib diisi.");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new StubServer.Failure(400, "Email belum valid.");
                if (body.optString("password").length() < 8) throw new StubServer.Failure(400, "Password minimal 8 karakter.");
                if (Store.find("cbtUsers", "email", email) != null) throw new StubServer.Failure(409, "Email sudah terdaftar.");
                return signIn(session, Store.save("cbtUsers", new JSONObject().put("role", "student").put("name", name)
                        .put("email", email).put("password", body.getString("password")).put("className", "")));
            }
            case "studentGoogleLogin": {
                JSONObject google = FirebaseAuthApi.userForIdToken(body.optString("idToken"));
                if (google == null) throw new StubServer.Failure(401, "Login Google tidak valid.");
                JSONObject user = Store.find("cbtUsers", "email", google.getString("email"));
                if (user == null) {
                    String name = google.optString("displayName");
                    user = Store.save("cbtUsers", new JSONObject().put("role", "student").put("email", google.getString("email"))
                            .put("name", name.isEmpty() ? google.getString("email").split("@")[0] : name).put("className", ""));
                }
                return signIn(session, user);
            }
            case "nativeLogin": return nativeLogin(body, session);
            case "publicExam": {
                JSONObject exam = Store.find("cbtExams", "shareCode", body.optString("code"));
                if (exam == null || "draft".equals(exam.optString("status"))) throw new StubServer.Failure(404, "Kode CBT tidak ditemukan.");
                JSONObject preview = listItem(exam).put("teacherName", exam.optString("teacherName")).put("maxAttempts", exam.optInt("maxAttempts", 1));
                preview.remove("shareCode");
                preview.remove("attemptCount");
                return new JSONObject().put("exam", preview);
            }
            case "logout":
                session.put("userId", 0);
                return new JSONObject();
            default:
        }
        JSONObject user = user(session);
        if ("teacher".equals(user.getString("role"))) return teacherAction(action, body, user);
        return studentAction(action, body, user);
    }

    private JSONObject nativeLogin(JSONObject body, JSONObject session) throws Exception {
        JSONObject code = Store.find("cbtCodes", "code", body.optString("code"));
        if (code == null || code.optBoolean("used") || code.getLong("expires") < now() || !code.getString("role").equals(body.optString("role"))
                || !code.getString("state").equals(body.optString("state")) || !code.getString("challenge").equals(sha256(body.optString("verifier")))) {
            throw new StubServer.Failure(401, "Kode SSO CBT tidak valid atau kedaluwarsa.");
        }
        code.put("used", true);
        if ("student".equals(code.getString("role"))) return signIn(session, studentUser(Store.find("students", "id", code.getInt("accountId"))));
        JSONObject employee = Store.find("employees", "id", code.getInt("accountId"));
        JSONObject user = Store.find("cbtUsers", "employeeId", employee.getInt("id"));
        if (user == null) user = Store.save("cbtUsers", new JSONObject().put("role", "teacher").put("employeeId", employee.getInt("id")));
        return signIn(session, user.put("name", employee.optString("name")).put("schoolId", employee.optInt("schoolId")).put("className", ""));
    }

    private JSONObject teacherAction(String action, JSONObject body, JSONObject user) throws Exception {
        switch (action) {
            case "list": {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject exam : rows("cbtExams")) {
                    if (exam.getInt("ownerId") == user.getInt("id") && matches(exam, body.optString("search"))) mine.add(exam);
                }
                return page(mine, body.optInt("page", 1), 30, CbtApi::listItem);
            }
            case "roster": {
                JSONArray students = new JSONArray();
                for (JSONObject s : rows("students")) {
                    if (s.optInt("schoolId") != user.optInt("schoolId")) continue;
                    students.put(new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name"))
                            .put("className", s.optString("className", s.optString("kelas"))).put("nis", s.optString("nis")));
                }
                return new JSONObject().put("students", students);
            }
            case "teacherExam": {
                JSONObject exam = new JSONObject(ownExam(user, body.optInt("id")).toString()).put("attemptCount", attempts(body.optInt("id")).size());
                for (JSONObject q : objects(exam.getJSONArray("questions"))) {
                    int correct = q.optInt("correctIndex", -1);
                    JSONArray options = q.getJSONArray("options");
                    if ("mc".equals(q.getString("kind")) && correct >= 0) q.put("answerKey", options.getJSONObject(correct).getString("id"));
                }
                return new JSONObject().put("exam", exam);
            }
            case "saveExam": return new JSONObject().put("exam", listItem(saveExam(body, user)));
            case "uploadQuestionImage": {
                String dataUrl = body.optString("dataUrl");
                Matcher m = Pattern.compile("^data:(image/(?:jpeg|png|webp));base64,(.+)$").matcher(dataUrl);
                if (!m.matches()) throw new StubServer.Failure(400, "Gambar harus JPEG, PNG atau WebP.");
                if (Base64.getDecoder().decode(m.group(2)).length > 2_000_000) throw new StubServer.Failure(413, "Gambar terlalu besar (maks. 2 MB).");
                JSONObject image = Store.save("cbtMedia", new JSONObject().put("filename", body.optString("filename")).put("mime", m.group(1))
                        .put("data", m.group(2)).put("alt", body.optString("filename")).put("ownerId", user.getInt("id")));
                return new JSONObject().put("media", media(image));
            }
            case "searchMedia": {
                String query = body.optString("query").trim().toLowerCase(Locale.ROOT);
                if (query.isEmpty()) throw new StubServer.Failure(400, "Isi kata pencarian.");
                JSONArray items = new JSONArray();
                for (JSONObject image : rows("cbtMedia")) {
                    if (!image.has("ownerId") && (image.optString("alt") + " " + image.optString("caption")).toLowerCase(Locale.ROOT).contains(query)) items.put(media(image));
                }
                return new JSONObject().put("items", items);
            }
            case "transition": return new JSONObject().put("exam", listItem(transition(body, user)));
            case "duplicate": {
                JSONObject copy = new JSONObject(ownExam(user, body.optInt("id")).toString());
                copy.remove("id");
                copy.put("status", "draft").put("version", 1).put("title", copy.optString("title") + " (salinan)")
                        .put("shareCode", shareCode()).put("resultsReleased", false);
                return new JSONObject().put("exam", listItem(Store.save("cbtExams", copy)));
            }
            case "results": {
                JSONObject exam = ownExam(user, body.optInt("id"));
                List<JSONObject> all = attempts(exam.getInt("id"));
                int active = 0, locked = 0, pending = 0, graded = 0;
                double sum = 0;
                for (JSONObject a : all) {
                    boolean isActive = "active".equals(a.getString("status"));
                    if (isActive) active++;
                    if (isActive && a.getJSONObject("integrity").optBoolean("locked")) locked++;
                    if ("submitted".equals(a.getString("status"))) pending++;
                    if ("graded".equals(a.getString("status"))) {
                        graded++;
                        sum += a.getDouble("score");
                    }
                }
                JSONObject counts = new JSONObject().put("total", all.size()).put("active", active).put("locked", locked).put("pending", pending)
                        .put("averageScore", graded == 0 ? JSONObject.NULL : round(sum / graded));
                return page(all, body.optInt("page", 1), 100, CbtApi::resultItem).put("counts", counts)
                        .put("exam", new JSONObject().put("id", exam.getInt("id")).put("title", exam.optString("title"))
                                .put("resultsReleased", exam.optBoolean("resultsReleased")).put("version", exam.getInt("version")));
            }
            case "unlockAttempt": {
                JSONObject attempt = teacherAttempt(user, body.optInt("id"));
                JSONObject integrity = attempt.getJSONObject("integrity");
                if (!"active".equals(attempt.getString("status")) || !integrity.optBoolean("locked")) throw new StubServer.Failure(409, "Pengerjaan ini tidak sedang dikunci.");
                integrity.put("locked", false).put("violationCount", 0).put("unlockCount", integrity.optInt("unlockCount") + 1);
                event(attempt, "unlock", "Dibuka kembali oleh pengawas");
                return new JSONObject().put("attempt", attempt(attempt));
            }
            case "review": {
                JSONObject attempt = teacherAttempt(user, body.optInt("id"));
                JSONArray questions = new JSONArray();
                for (JSONObject q : objects(exam(attempt).getJSONArray("questions"))) questions.put(studentQuestion(q, false));
                JSONObject view = new JSONObject().put("id", attempt.getInt("id")).put("version", attempt.getInt("version"))
                        .put("studentName", attempt.getString("studentName")).put("answers", attempt.getJSONObject("answers"))
                        .put("integrity", attempt.getJSONObject("integrity"));
                return new JSONObject().put("attempt", view).put("questions", questions).put("marks", attempt.getJSONObject("marks"))
                        .put("integrityEvents", attempt.getJSONArray("events"));
            }
            case "mark": {
                JSONObject attempt = teacherAttempt(user, body.optInt("id"));
                if ("active".equals(attempt.getString("status"))) throw new StubServer.Failure(409, "Pengerjaan belum dikumpulkan.");
                checkVersion(attempt, body);
                JSONObject marks = body.optJSONObject("marks") == null ? new JSONObject() : body.getJSONObject("marks");
                for (JSONObject q : objects(exam(attempt).getJSONArray("questions"))) {
                    JSONObject mark = marks.optJSONObject(q.getString("id"));
                    if (mark == null || !"essay".equals(q.getString("kind"))) continue;
                    double points = Math.max(0, Math.min(q.optDouble("points", 1), mark.optDouble("points", 0)));
                    attempt.getJSONObject("marks").put(q.getString("id"), new JSONObject().put("points", points).put("feedback", mark.optString("feedback")));
                }
                score(attempt);
                return new JSONObject().put("attempt", attempt(attempt));
            }
            default:
                throw new StubServer.Failure(403, "Aksi ini khusus siswa.");
        }
    }

    private JSONObject studentAction(String action, JSONObject body, JSONObject user) throws Exception {
        switch (action) {
            case "list": {
                String scope = body.optString("scope", "assigned");
                List<JSONObject> open = new ArrayList<>();
                for (JSONObject exam : rows("cbtExams")) {
                    boolean inScope = "public".equals(scope) ? "public".equals(exam.optString("audience")) : assigned(exam, user);
                    if ("published".equals(exam.optString("status")) && inScope && matches(exam, body.optString("search"))) open.add(exam);
                }
                return page(open, body.optInt("page", 1), 30, CbtApi::listItem);
            }
            case "exam": {
                JSONObject exam = openExam(user, body.optInt("id"));
                JSONObject integrity = exam.getJSONObject("integrity");
                return new JSONObject().put("exam", listItem(exam).put("maxAttempts", exam.optInt("maxAttempts", 1))
                        .put("attemptsUsed", mine(user, exam.getInt("id")).size()).put("integrity", new JSONObject()
                                .put("enabled", integrity.optBoolean("enabled")).put("requireFullscreen", integrity.optBoolean("requireFullscreen"))
                                .put("violationLimit", integrity.optInt("violationLimit", 2))));
            }
            case "startAttempt": {
                JSONObject exam = openExam(user, body.optInt("id"));
                List<JSONObject> mine = mine(user, exam.getInt("id"));
                for (JSONObject a : mine) if ("active".equals(a.getString("status"))) return new JSONObject().put("attempt", attempt(a));
                if (mine.size() >= exam.optInt("maxAttempts", 1)) throw new StubServer.Failure(409, "Kesempatan mengerjakan CBT ini sudah habis.");
                long start = now(), end = start + exam.optInt("durationMinutes", 30) * 60L;
                if (!exam.optString("closesAt").isEmpty()) end = Math.min(end, epoch(exam.getString("closesAt")));
                JSONArray order = new JSONArray();
                List<JSONObject> questions = objects(exam.getJSONArray("questions"));
                if (exam.optBoolean("shuffleQuestions")) Collections.shuffle(questions, RANDOM);
                for (JSONObject q : questions) order.put(q.getString("id"));
                JSONObject integrity = new JSONObject(exam.getJSONObject("integrity").toString()).put("locked", false)
                        .put("violationCount", 0).put("totalViolations", 0).put("unlockCount", 0);
                JSONObject attempt = Store.save("cbtAttempts", new JSONObject().put("examId", exam.getInt("id")).put("userId", user.getInt("id"))
                        .put("studentName", user.optString("name")).put("className", user.optString("className")).put("attemptNo", mine.size() + 1)
                        .put("status", "active").put("version", 1).put("deadline", end).put("order", order).put("answers", new JSONObject())
                        .put("marks", new JSONObject()).put("integrity", integrity).put("events", new JSONArray()).put("score", JSONObject.NULL));
                return new JSONObject().put("attempt", attempt(attempt));
            }
            case "attempt": return new JSONObject().put("attempt", attempt(ownAttempt(user, body.optInt("id"))));
            case "saveAnswers":
            case "submitAttempt": {
                JSONObject attempt = ownAttempt(user, body.optInt("id"));
                if (!"active".equals(attempt.getString("status"))) throw new StubServer.Failure(409, "Pengerjaan ini sudah selesai.");
                if (attempt.getJSONObject("integrity").optBoolean("locked")) throw new StubServer.Failure(423, "Pengerjaan dikunci pengawas. Minta guru membuka kunci.");
                checkVersion(attempt, body);
                JSONObject answers = new JSONObject(), sent = body.optJSONObject("answers") == null ? new JSONObject() : body.getJSONObject("answers");
                for (JSONObject q : objects(exam(attempt).getJSONArray("questions"))) {
                    String value = sent.optString(q.getString("id"));
                    if (value.isEmpty()) continue;
                    if ("mc".equals(q.getString("kind")) && optionIndex(q, value) < 0) throw new StubServer.Failure(400, "Jawaban tidak valid.");
                    answers.put(q.getString("id"), value);
                }
                attempt.put("answers", answers);
                if ("submitAttempt".equals(action)) score(attempt);
                else attempt.put("version", attempt.getInt("version") + 1);
                return new JSONObject().put("attempt", attempt(attempt));
            }
            case "integrityViolation": {
                JSONObject attempt = ownAttempt(user, body.optInt("id"));
                JSONObject integrity = attempt.getJSONObject("integrity");
                if (!"active".equals(attempt.getString("status")) || !integrity.optBoolean("enabled")) {
                    return new JSONObject().put("attempt", attempt(attempt)).put("counted", false);
                }
                if (integrity.optBoolean("locked")) throw new StubServer.Failure(423, "Pengerjaan dikunci pengawas. Minta guru membuka kunci.");
                String label = "page_leave".equals(body.optString("event")) ? "Meninggalkan tampilan ujian" : "Pelanggaran tampilan ujian";
                integrity.put("violationCount", integrity.optInt("violationCount") + 1).put("totalViolations", integrity.optInt("totalViolations") + 1);
                if (integrity.getInt("violationCount") >= integrity.optInt("violationLimit", 2)) integrity.put("locked", true);
                event(attempt, body.optString("event"), label);
                return new JSONObject().put("attempt", attempt(attempt)).put("counted", true).put("eventLabel", label);
            }
            case "history": {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject a : rows("cbtAttempts")) if (a.getInt("userId") == user.getInt("id")) mine.add(0, a);
                return page(mine, body.optInt("page", 1), 30, a -> {
                    JSONObject exam = exam(a);
                    return new JSONObject().put("id", a.getInt("id")).put("title", exam.optString("title")).put("subject", exam.optString("subject"))
                            .put("attemptNo", a.getInt("attemptNo")).put("status", a.getString("status"))
                            .put("integrityLocked", a.getJSONObject("integrity").optBoolean("locked"))
                            .put("integrityViolationCount", a.getJSONObject("integrity").optInt("violationCount")).put("score", visibleScore(a));
                });
            }
            default:
                throw new StubServer.Failure(403, "Aksi ini khusus guru.");
        }
    }

    /** Saves a new exam or a draft the teacher owns, after checking it. */
    private static JSONObject saveExam(JSONObject body, JSONObject user) throws Exception {
        JSONObject exam = new JSONObject(body.toString());
        exam.remove("csrf");
        if (exam.optString("title").trim().isEmpty()) throw new StubServer.Failure(400, "Judul CBT wajib diisi.");
        int duration = exam.optInt("durationMinutes"), attempts = exam.optInt("maxAttempts");
        if (duration < 1 || duration > 240) throw new StubServer.Failure(400, "Durasi harus 1-240 menit.");
        if (attempts < 1 || attempts > 5) throw new StubServer.Failure(400, "Kesempatan harus 1-5.");
        if ("class".equals(exam.optString("audience")) && exam.optString("className").isEmpty()) throw new StubServer.Failure(400, "Pilih kelas peserta.");
        JSONArray questions = exam.optJSONArray("questions");
        if (questions == null || questions.length() == 0) throw new StubServer.Failure(400, "Tambahkan minimal satu soal.");
        if (questions.length() > 200) throw new StubServer.Failure(400, "Maksimal 200 soal.");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            if (q.optString("prompt").trim().isEmpty()) throw new StubServer.Failure(400, "Soal " + (i + 1) + " belum berisi teks.");
            q.put("id", Store.randomHex(6));
            if (!"mc".equals(q.optString("kind"))) {
                q.put("kind", "essay").put("options", new JSONArray()).put("correctIndex", 0);
                continue;
            }
            JSONArray options = q.optJSONArray("options");
            if (options == null || options.length() < 2) throw new StubServer.Failure(400, "Soal " + (i + 1) + " perlu minimal dua pilihan.");
            int correct = q.optInt("correctIndex", -1);
            if (correct < 0 || correct >= options.length()) throw new StubServer.Failure(400, "Soal " + (i + 1) + ": pilih kunci jawaban.");
            for (int j = 0; j < options.length(); j++) options.getJSONObject(j).put("id", Store.randomHex(6));
        }
        int id = exam.optInt("id");
        if (id > 0) {
            JSONObject stored = ownExam(user, id);
            if (!"draft".equals(stored.optString("status")) || !attempts(id).isEmpty()) throw new StubServer.Failure(409, "CBT sudah terbit atau pernah dikerjakan; gunakan Duplikat.");
            checkVersion(stored, exam);
            exam.put("version", stored.getInt("version") + 1).put("shareCode", stored.getString("shareCode")).put("status", "draft");
        } else {
            exam.remove("id");
            exam.put("version", 1).put("shareCode", shareCode()).put("status", "draft").put("resultsReleased", false);
        }
        exam.remove("attemptCount");
        JSONObject integrity = exam.optJSONObject("integrity") == null ? new JSONObject() : exam.getJSONObject("integrity");
        exam.put("integrity", integrity.put("violationLimit", Math.max(2, Math.min(5, integrity.optInt("violationLimit", 2)))));
        return Store.save("cbtExams", exam.put("ownerId", user.getInt("id")).put("teacherName", user.optString("name")));
    }

    private static JSONObject transition(JSONObject body, JSONObject user) throws Exception {
        JSONObject exam = ownExam(user, body.optInt("id"));
        checkVersion(exam, body);
        String status = exam.getString("status"), operation = body.optString("operation");
        boolean noAttempts = attempts(exam.getInt("id")).isEmpty();
        switch (operation) {
            case "publish":
                if (!"draft".equals(status)) throw new StubServer.Failure(409, "Hanya draf yang dapat diterbitkan.");
                exam.put("status", "published");
                break;
            case "close":
                if (!"published".equals(status)) throw new StubServer.Failure(409, "Hanya CBT terbit yang dapat ditutup.");
                exam.put("status", "closed");
                break;
            case "archive":
                exam.put("status", "archived");
                break;
            case "release":
            case "hide":
                exam.put("resultsReleased", "release".equals(operation));
                break;
            case "delete":
                if (!("draft".equals(status) && noAttempts) && !"closed".equals(status)) throw new StubServer.Failure(409, "CBT ini belum dapat dihapus.");
                for (JSONObject a : attempts(exam.getInt("id"))) Store.remove("cbtAttempts", a.getInt("id"));
                Store.remove("cbtExams", exam.getInt("id"));
                return exam;
            default:
                throw new StubServer.Failure(400, "Operasi tidak dikenal.");
        }
        return exam.put("version", exam.getInt("version") + 1);
    }

    /** Scores a finished attempt: multiple choice from the stored key, essays from the teacher's marks. */
    private static void score(JSONObject attempt) throws Exception {
        double total = 0, earned = 0;
        boolean pending = false;
        JSONObject answers = attempt.getJSONObject("answers"), marks = attempt.getJSONObject("marks");
        for (JSONObject q : objects(exam(attempt).getJSONArray("questions"))) {
            double points = q.optDouble("points", 1);
            total += points;
            if ("mc".equals(q.getString("kind"))) {
                if (optionIndex(q, answers.optString(q.getString("id"))) == q.getInt("correctIndex")) earned += points;
            } else if (marks.has(q.getString("id"))) earned += marks.getJSONObject(q.getString("id")).getDouble("points");
            else pending = true;
        }
        attempt.put("status", pending ? "submitted" : "graded").put("score", total <= 0 ? 0 : round(earned * 100 / total))
                .put("version", attempt.getInt("version") + 1);
    }

    /** The attempt as the student's app reads it: questions in the attempt's order, no keys, score once released. */
    private static JSONObject attempt(JSONObject attempt) throws Exception {
        JSONObject exam = exam(attempt);
        JSONArray questions = new JSONArray(), order = attempt.getJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            for (JSONObject q : objects(exam.getJSONArray("questions"))) {
                if (q.getString("id").equals(order.getString(i))) questions.put(studentQuestion(q, exam.optBoolean("shuffleOptions")));
            }
        }
        return new JSONObject().put("id", attempt.getInt("id")).put("status", attempt.getString("status")).put("version", attempt.getInt("version"))
                .put("deadline", attempt.getLong("deadline")).put("serverNow", now()).put("title", exam.optString("title"))
                .put("score", visibleScore(attempt)).put("answers", attempt.getJSONObject("answers")).put("questions", questions)
                .put("integrity", attempt.getJSONObject("integrity"));
    }

    private static JSONObject studentQuestion(JSONObject q, boolean shuffle) throws Exception {
        List<JSONObject> options = new ArrayList<>();
        for (JSONObject o : objects(q.getJSONArray("options"))) {
            JSONObject option = new JSONObject().put("id", o.getString("id")).put("text", o.optString("text"));
            if (o.optJSONObject("image") != null) option.put("image", o.getJSONObject("image"));
            options.add(option);
        }
        if (shuffle) Collections.shuffle(options, RANDOM);
        return new JSONObject().put("id", q.getString("id")).put("kind", q.getString("kind")).put("points", q.optDouble("points", 1))
                .put("prompt", q.optString("prompt")).put("media", q.optJSONArray("media") == null ? new JSONArray() : q.getJSONArray("media"))
                .put("options", new JSONArray(options));
    }

    private static Object visibleScore(JSONObject attempt) throws Exception {
        return "graded".equals(attempt.getString("status")) && exam(attempt).optBoolean("resultsReleased") ? attempt.get("score") : JSONObject.NULL;
    }

    private static JSONObject listItem(JSONObject exam) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : new String[]{"id", "status", "audience", "title", "subject", "durationMinutes", "description", "opensAt", "closesAt", "shareCode", "version"}) {
            item.put(key, exam.opt(key));
        }
        return item.put("questionCount", exam.getJSONArray("questions").length()).put("attemptCount", attempts(exam.getInt("id")).size());
    }

    private static JSONObject resultItem(JSONObject a) throws Exception {
        JSONObject integrity = a.getJSONObject("integrity");
        return new JSONObject().put("id", a.getInt("id")).put("studentName", a.getString("studentName")).put("className", a.optString("className"))
                .put("attemptNo", a.getInt("attemptNo")).put("status", a.getString("status")).put("score", a.get("score"))
                .put("integrityTotalViolations", integrity.optInt("totalViolations")).put("integrityViolationCount", integrity.optInt("violationCount"))
                .put("integrityLocked", integrity.optBoolean("locked"));
    }

    private static String csv(JSONObject exam) throws Exception {
        StringBuilder out = new StringBuilder("Nama,Kelas,Kesempatan,Status,Nilai,Pelanggaran\n");
        for (JSONObject a : attempts(exam.getInt("id"))) {
            out.append(cell(a.getString("studentName"))).append(',').append(cell(a.optString("className"))).append(',').append(a.getInt("attemptNo"))
                    .append(',').append(a.getString("status")).append(',').append(a.isNull("score") ? "" : String.format(Locale.US, "%.2f", a.getDouble("score")))
                    .append(',').append(a.getJSONObject("integrity").optInt("totalViolations")).append('\n');
        }
        return out.toString();
    }

    private static String cell(String value) {
        return value.matches(".*[,\"\\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    private static JSONObject media(JSONObject image) throws Exception {
        JSONObject media = new JSONObject().put("type", "image").put("url", BASE + "/media.php?id=" + image.getInt("id"));
        for (String key : new String[]{"alt", "caption", "sourceUrl", "author", "license", "licenseUrl"}) media.put(key, image.optString(key));
        return media;
    }

    // ---- sessions and accounts ----

    private static JSONObject signIn(JSONObject session, JSONObject user) throws Exception {
        session.put("userId", user.getInt("id"));
        return new JSONObject().put("csrf", session.getString("csrf")).put("user", userView(user));
    }

    private static Object userOrNull(JSONObject session) throws Exception {
        JSONObject user = Store.find("cbtUsers", "id", session.optInt("userId"));
        return session.optInt("userId") > 0 && user != null ? userView(user) : JSONObject.NULL;
    }

    private static JSONObject userView(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getInt("id")).put("role", user.getString("role")).put("name", user.optString("name"))
                .put("className", user.optString("className")).put("email", user.optString("email"));
    }

    private static JSONObject user(JSONObject session) throws Exception {
        JSONObject user = session.optInt("userId") > 0 ? Store.find("cbtUsers", "id", session.getInt("userId")) : null;
        if (user == null) throw new StubServer.Failure(401, "Sesi CBT berakhir. Silakan masuk kembali.");
        return user;
    }

    private static JSONObject teacher(JSONObject session) throws Exception {
        JSONObject user = user(session);
        if (!"teacher".equals(user.getString("role"))) throw new StubServer.Failure(403, "Aksi ini khusus guru.");
        return user;
    }

    /** The CBT account of a main-portal student, made on first sign-in. */
    private static JSONObject studentUser(JSONObject student) throws Exception {
        JSONObject user = Store.find("cbtUsers", "studentId", student.getInt("id"));
        if (user == null) user = Store.save("cbtUsers", new JSONObject().put("role", "student").put("studentId", student.getInt("id")));
        return user.put("name", student.optString("name")).put("className", student.optString("className", student.optString("kelas")))
                .put("nis", student.optString("nis")).put("schoolId", student.optInt("schoolId"));
    }

    // ---- exams and attempts ----

    private static JSONObject ownExam(JSONObject user, int id) throws Exception {
        JSONObject exam = Store.find("cbtExams", "id", id);
        if (exam == null || exam.getInt("ownerId") != user.getInt("id")) throw new StubServer.Failure(404, "CBT tidak ditemukan.");
        return exam;
    }

    /** A published exam the student may take: assigned to them or public. */
    private static JSONObject openExam(JSONObject user, int id) throws Exception {
        JSONObject exam = Store.find("cbtExams", "id", id);
        if (exam == null || !("public".equals(exam.optString("audience")) || assigned(exam, user))) throw new StubServer.Failure(404, "CBT tidak ditemukan.");
        if (!"published".equals(exam.optString("status"))) throw new StubServer.Failure(409, "CBT ini tidak sedang dibuka.");
        if (!exam.optString("opensAt").isEmpty() && epoch(exam.getString("opensAt")) > now()) throw new StubServer.Failure(409, "CBT belum dibuka.");
        if (!exam.optString("closesAt").isEmpty() && epoch(exam.getString("closesAt")) <= now()) throw new StubServer.Failure(409, "CBT sudah ditutup.");
        return exam;
    }

    private static boolean assigned(JSONObject exam, JSONObject user) {
        if ("class".equals(exam.optString("audience"))) return !user.optString("className").isEmpty() && exam.optString("className").equals(user.optString("className"));
        JSONArray ids = exam.optJSONArray("recipientIds");
        for (int i = 0; "selected".equals(exam.optString("audience")) && ids != null && i < ids.length(); i++) {
            if (user.optInt("studentId", -1) == ids.optInt(i)) return true;
        }
        return false;
    }

    private static JSONObject exam(JSONObject attempt) {
        return Store.find("cbtExams", "id", attempt.optInt("examId"));
    }

    private static List<JSONObject> attempts(int examId) {
        return objects(Store.where("cbtAttempts", "examId", examId));
    }

    private static List<JSONObject> mine(JSONObject user, int examId) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject a : attempts(examId)) if (a.optInt("userId") == user.optInt("id")) mine.add(a);
        return mine;
    }

    private static JSONObject ownAttempt(JSONObject user, int id) throws Exception {
        JSONObject attempt = Store.find("cbtAttempts", "id", id);
        if (attempt == null || attempt.getInt("userId") != user.getInt("id")) throw new StubServer.Failure(404, "Pengerjaan tidak ditemukan.");
        if ("active".equals(attempt.getString("status")) && attempt.getLong("deadline") + 30 < now()) score(attempt);
        return attempt;
    }

    private static JSONObject teacherAttempt(JSONObject user, int id) throws Exception {
        JSONObject attempt = Store.find("cbtAttempts", "id", id);
        if (attempt == null) throw new StubServer.Failure(404, "Pengerjaan tidak ditemukan.");
        ownExam(user, attempt.getInt("examId"));
        return attempt;
    }

    private static void checkVersion(JSONObject stored, JSONObject body) throws Exception {
        if (body.optInt("version", -1) != stored.getInt("version")) throw new StubServer.Failure(409, "Data sudah berubah. Muat ulang lalu coba lagi.");
    }

    private static void event(JSONObject attempt, String event, String label) throws Exception {
        attempt.getJSONArray("events").put(new JSONObject().put("event", event).put("label", label)
                .put("at", LocalDateTime.now(ZoneOffset.ofHours(7)).withNano(0).toString().replace('T', ' ')));
    }

    private static int optionIndex(JSONObject q, String optionId) {
        JSONArray options = q.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) if (options.optJSONObject(i).optString("id").equals(optionId)) return i;
        return -1;
    }

    private static boolean matches(JSONObject exam, String search) {
        String s = search.trim().toLowerCase(Locale.ROOT);
        return s.isEmpty() || (exam.optString("title") + " " + exam.optString("subject")).toLowerCase(Locale.ROOT).contains(s);
    }

    private interface Item {
        JSONObject of(JSONObject row) throws Exception;
    }

    private static JSONObject page(List<JSONObject> rows, int page, int size, Item item) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = (Math.max(1, page) - 1) * size; i < Math.min(rows.size(), Math.max(1, page) * size); i++) items.put(item.of(rows.get(i)));
        return new JSONObject().put("items", items).put("total", rows.size()).put("page", Math.max(1, page)).put("pageSize", size);
    }

    private static List<JSONObject> rows(String table) {
        return objects(Store.table(table));
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    // ---- values ----

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** "yyyy-MM-ddTHH:mm" in WIB (UTC+7) as epoch seconds. */
    private static long epoch(String local) {
        return LocalDateTime.parse(local.length() > 16 ? local.substring(0, 16) : local).toEpochSecond(ZoneOffset.ofHours(7));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String shareCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
        return code.toString();
    }

    private static String sha256(String value) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", b));
        return s.toString();
    }
}
