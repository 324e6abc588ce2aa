package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the PPDB admissions server (ppdb.sekolahkita.example): stores what it is
 * sent in Store and answers from it. Like the PHP site, every request runs in a cookie session
 * (table "ppdbSessions" {id, sid, csrf, studentId, schoolAccountId}, cookie PPDBSESSID); a
 * Firebase ID token (FirebaseAuthApi) signs a student or a school admin into it, and every
 * signed-in POST must carry the session's csrf.
 * Tables: "ppdbSettings" (first row: registrationOpen, academicYear), "ppdbAnnouncements" {title},
 * "ppdbSchools" (the verified schools: name, npsn, level, ownership, city, district, address,
 * phone, accreditation, capacity, registration_fee, admission_scheme, status "closed" to close),
 * "ppdbQuotas" {schoolId, pathway, quota_count, quota_percent, notes}, "ppdbPaymentMethods",
 * "ppdbRegions" {type, parent, code, name}, "ppdbStudents" and "ppdbSchoolAccounts" {uid, email,
 * name, phone, schoolId}, "ppdbDrafts" {studentId, form}, "ppdbDocuments" {applicationId (0 while in
 * a draft), studentId, field, document_label, original_name, mime, data}, "ppdbApplications",
 * "ppdbHistory" {applicationId, new_status, note, created_at}, "ppdbSchoolRequests" (a school's
 * registration: verification_status pending/verified/rejected set by the PPDB operator;
 * agreement_status awaiting_upload, uploaded, then approved by the operator, which makes the
 * school verified) and "ppdbMails" {to, subject, request_no}.
 */
final class PpdbApi implements StubServer.Host {
    static final String COOKIE = "PPDBSESSID";
    private static final List<String> STATUSES = Arrays.asList("Terkirim", "Verifikasi Berkas", "Perlu Perbaikan", "Terverifikasi", "Seleksi", "Lulus", "Tidak Lulus", "Daftar Ulang Selesai");
    private static final Pattern QUOTED = Pattern.compile("[\",\r\n]");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        JSONObject session = exchange.cookieSession(COOKIE, "ppdbSessions", true);
        boolean post = "POST".equals(exchange.method);
        Map<String, Part> form = post && exchange.header("Content-Type").startsWith("multipart/") ? multipart(exchange) : null;
        JSONObject body = !post ? new JSONObject() : form != null ? fields(form) : exchange.json();
        String id = exchange.query.get("id");
        switch (exchange.path) {
            case "/api/public.php": exchange.json(200, publicHome()); break;
            case "/api/schools.php": exchange.json(200, id == null ? reply("schools", listedSchools()) : reply("school", schoolDetail(id))); break;
            case "/api/track.php": exchange.json(200, reply("application", publicApplication(application("registration_no", body.optString("registration_no").trim().toUpperCase(Locale.ROOT))))); break;
            case "/api/result-letter.php": resultLetter(exchange); break;
            case "/api/regions.php": exchange.json(200, reply("items", regions(exchange.query.get("type"), exchange.query.getOrDefault("code", "")))); break;
            case "/api/student/auth.php": case "/api/school/auth.php": auth(exchange, session, body); break;
            case "/api/student/applications.php": exchange.json(200, studentApplications(session, body, id, post)); break;
            case "/api/student/draft.php": exchange.json(200, draft(session, body, post)); break;
            case "/api/student/draft-file.php": exchange.json(200, reply("document", draftFile(session, form))); break;
            case "/api/student/submit-draft.php": exchange.json(200, submit(session, body)); break;
            case "/api/school-register.php": case "/api/school/request-update.php": exchange.json(200, schoolRequest(session, body, exchange.path.contains("update"))); break;
            case "/api/school/agreement-letter.php": agreementLetter(exchange, ownRequest(session, exchange.query.get("request_no"))); break;
            case "/api/school/agreement-email.php": exchange.json(200, agreementEmail(session, body)); break;
            case "/api/school/agreement-upload.php": exchange.json(200, agreementUpload(session, form)); break;
            case "/api/school/agreement-document.php": agreementDocument(exchange, ownRequest(session, exchange.query.get("request_no"))); break;
            case "/api/school/dashboard.php": exchange.json(200, dashboard(activeSchool(session))); break;
            case "/api/school/logo.php": exchange.json(200, logo(session, form)); break;
            case "/api/school/applications.php": exchange.json(200, schoolApplications(session, body, exchange.query, post)); break;
            case "/api/school/document.php": document(exchange, activeSchool(session)); break;
            case "/api/school/export.php": export(exchange, activeSchool(session)); break;
            case "/api/school/payments.php": exchange.json(200, payments(session, body, post)); break;
            default: throw new StubServer.Failure(404, "Tidak ditemukan.");
        }
    }

    private static JSONObject reply(String key, Object value) throws Exception {
        return new JSONObject().put("ok", true).put(key, value);
    }

    /** The rows of a JSON array, for iteration (Android's JSONArray is not Iterable). */
    private static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    private static JSONArray copy(JSONArray rows) throws Exception {
        return new JSONArray(rows.toString());
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    /* ===== public ===== */

    /** P1: the registration settings, counts and announcements the server holds. */
    private static JSONObject publicHome() throws Exception {
        JSONObject settings = Store.table("ppdbSettings").optJSONObject(0);
        return new JSONObject().put("ok", true).put("settings", settings == null ? new JSONObject() : settings)
                .put("stats", new JSONObject().put("schools", listedSchools().length()).put("applications", Store.table("ppdbApplications").length()))
                .put("announcements", copy(Store.table("ppdbAnnouncements")));
    }

    private static JSONArray listedSchools() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows(Store.table("ppdbSchools"))) if (!"closed".equals(row.optString("status"))) out.put(schoolCard(row));
        return out;
    }

    /** A school without its logo and account links. */
    private static JSONObject schoolCard(JSONObject school) throws Exception {
        JSONObject card = new JSONObject(school.toString());
        card.remove("logo");
        return card;
    }

    private static JSONObject school(Object id) throws Exception {
        JSONObject school = Store.find("ppdbSchools", "id", id);
        if (school == null) throw new StubServer.Failure(404, "Sekolah tidak ditemukan.");
        return school;
    }

    private static JSONObject schoolDetail(String id) throws Exception {
        JSONObject school = school(id);
        if ("closed".equals(school.optString("status"))) throw new StubServer.Failure(404, "Sekolah tidak ditemukan.");
        return schoolCard(school).put("quotas", copy(Store.where("ppdbQuotas", "schoolId", id))).put("payment_methods", activeMethods(school.getInt("id")));
    }

    private static JSONArray activeMethods(int schoolId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : rows(methods(schoolId))) if (m.optBoolean("is_active", true)) out.put(m);
        return out;
    }

    private static JSONArray methods(int schoolId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : rows(Store.where("ppdbPaymentMethods", "schoolId", schoolId))) list.add(new JSONObject(m.toString()));
        list.sort((a, b) -> a.optInt("sort_order") != b.optInt("sort_order") ? a.optInt("sort_order") - b.optInt("sort_order") : a.optInt("id") - b.optInt("id"));
        return new JSONArray(list);
    }

    private static JSONObject application(String key, Object value) throws Exception {
        JSONObject application = Store.find("ppdbApplications", key, value);
        if (application == null) throw new StubServer.Failure(404, "Nomor pendaftaran tidak ditemukan.");
        return application;
    }

    /** What tracking shows anyone holding the number: no identity numbers, no documents. */
    private static JSONObject publicApplication(JSONObject a) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"registration_no", "student_name", "school_name", "target_level", "pathway", "status"}) out.put(key, a.optString(key));
        return out.put("history", copy(Store.where("ppdbHistory", "applicationId", a.getInt("id"))));
    }

    private static void resultLetter(StubServer.Exchange exchange) throws Exception {
        JSONObject a = application("registration_no", exchange.query.getOrDefault("registration_no", "").trim().toUpperCase(Locale.ROOT));
        String status = a.getString("status");
        if (!Arrays.asList("Lulus", "Tidak Lulus", "Daftar Ulang Selesai").contains(status)) throw new StubServer.Failure(409, "Surat hasil seleksi belum tersedia untuk status " + status + ".");
        JSONObject school = school(a.getInt("schoolId"));
        JSONObject settings = Store.table("ppdbSettings").optJSONObject(0);
        List<String> lines = Arrays.asList(school.optString("name"), "NPSN " + school.optString("npsn") + " - " + school.optString("address"),
                "Tahun Ajaran " + (settings == null ? "2026/2027" : settings.optString("academicYear", "2026/2027")), "",
                "Nomor pendaftaran : " + a.getString("registration_no"), "Nama calon murid  : " + a.optString("student_name"),
                "NISN              : " + a.optString("nisn"), "Sekolah asal      : " + a.optString("origin_school"),
                "Jenjang / jalur   : " + a.optString("target_level") + " / " + a.optString("pathway"), "",
                "Hasil seleksi     : " + status.toUpperCase(Locale.ROOT), "", "Diterbitkan " + now() + " oleh panitia PPDB " + school.optString("name") + ".");
        String logo = school.optString("logo");
        sendPdf(exchange, "hasil-seleksi-" + a.getString("registration_no") + ".pdf", pdf("SURAT HASIL SELEKSI PPDB", lines, logo.isEmpty() ? null : Base64.getDecoder().decode(logo)));
    }

    private static JSONArray regions(String type, String parent) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows(Store.where("ppdbRegions", "type", type))) {
            if (parent.equals(row.optString("parent"))) out.put(new JSONObject().put("code", row.optString("code")).put("name", row.optString("name")));
        }
        return out;
    }

    /* ===== accounts ===== */

    private static void auth(StubServer.Exchange exchange, JSONObject session, JSONObject body) throws Exception {
        boolean student = exchange.path.startsWith("/api/student/");
        String table = student ? "ppdbStudents" : "ppdbSchoolAccounts", key = student ? "studentId" : "schoolAccountId";
        String action = exchange.query.getOrDefault("action", body.optString("action"));
        if ("firebase_login".equals(action) || "register_profile".equals(action)) {
            JSONObject user = FirebaseAuthApi.userForIdToken(body.optString("id_token"));
            if (user == null) throw new StubServer.Failure(401, "Token login tidak valid. Silakan login ulang.");
            JSONObject account = Store.find(table, "uid", user.getString("localId"));
            if (account == null) account = new JSONObject().put("uid", user.getString("localId")).put("email", user.getString("email")).put("name", user.optString("displayName")).put("phone", "");
            if ("register_profile".equals(action)) {
                if (!body.optBoolean("consent")) throw new StubServer.Failure(422, "Persetujuan penggunaan data wajib diberikan.");
                Store.save(table, account.put("name", body.optString("name")).put("phone", body.optString("phone")).put("consent", true));
                exchange.json(200, new JSONObject().put("ok", true).put("message", "Profil akun tersimpan."));
                return;
            }
            if ("password".equals(user.optString("providerId")) && !user.optBoolean("emailVerified")) throw new StubServer.Failure(403, "Email belum diverifikasi. Buka tautan verifikasi di email, lalu login.");
            session.put(key, Store.save(table, account).getInt("id"));
        } else if ("logout".equals(action)) {
            Store.remove("ppdbSessions", session.getInt("id"));
            exchange.http.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
            exchange.json(200, new JSONObject().put("ok", true).put("message", "Anda sudah keluar."));
            return;
        } else if (!"me".equals(action)) {
            throw new StubServer.Failure(400, "Aksi tidak dikenal.");
        }
        JSONObject account = Store.find(table, "id", session.optInt(key));
        JSONObject me = new JSONObject().put("ok", true).put("csrf", session.getString("csrf")).put("authenticated", account != null).put("role", student ? "student" : "school");
        if (account != null) {
            me.put("profile", new JSONObject().put("name", account.optString("name")).put("phone", account.optString("phone")))
                    .put("google", new JSONObject().put("name", account.optString("name")).put("email", account.optString("email")));
            if (!student) schoolState(account, me);
        }
        exchange.json(200, me);
    }

    private static JSONObject signedIn(JSONObject session, JSONObject body, String table, String key) throws Exception {
        JSONObject account = Store.find(table, "id", session.optInt(key));
        if (account == null) throw new StubServer.Failure(401, "Sesi PPDB berakhir. Silakan login kembali.");
        if (body != null && !session.getString("csrf").equals(body.optString("csrf"))) throw new StubServer.Failure(419, "Token keamanan tidak cocok. Muat ulang lalu coba lagi.");
        return account;
    }

    private static JSONObject student(JSONObject session, JSONObject body) throws Exception {
        return signedIn(session, body, "ppdbStudents", "studentId");
    }

    private static JSONObject schoolAccount(JSONObject session, JSONObject body) throws Exception {
        return signedIn(session, body, "ppdbSchoolAccounts", "schoolAccountId");
    }

    /* ===== student ===== */

    private static JSONObject studentApplications(JSONObject session, JSONObject body, String id, boolean post) throws Exception {
        JSONObject student = student(session, post ? body : null);
        int studentId = student.getInt("id");
        if (post) {
            if (!"link_application".equals(body.optString("action"))) throw new StubServer.Failure(400, "Aksi tidak dikenal.");
            JSONObject a = Store.find("ppdbApplications", "registration_no", body.optString("registration_no").trim().toUpperCase(Locale.ROOT));
            if (a == null || !a.optString("birth_date").equals(body.optString("birth_date").trim())) throw new StubServer.Failure(404, "Nomor pendaftaran dan tanggal lahir tidak cocok.");
            if (a.optInt("studentId") != 0 && a.optInt("studentId") != studentId) throw new StubServer.Failure(409, "Pendaftaran ini sudah terhubung ke akun lain.");
            a.put("studentId", studentId);
            return reply("message", "Pendaftaran " + a.getString("registration_no") + " terhubung ke akun Anda.");
        }
        if (id != null) {
            JSONObject a = application("id", id);
            if (a.optInt("studentId") != studentId) throw new StubServer.Failure(404, "Pendaftaran tidak ditemukan.");
            JSONObject out = publicApplication(a);
            return reply("application", out.put("payment", new JSONObject().put("status", a.optString("payment_status")).put("amount", a.optDouble("payment_amount"))
                    .put("methods", activeMethods(a.getInt("schoolId")))));
        }
        JSONArray own = Store.where("ppdbApplications", "studentId", studentId), list = new JSONArray();
        int inProcess = 0, needAction = 0, accepted = 0, completed = 0;
        for (JSONObject row : rows(own)) {
            JSONObject a = row;
            String status = a.getString("status");
            if ("Perlu Perbaikan".equals(status)) needAction++;
            else if ("Lulus".equals(status)) accepted++;
            else if ("Daftar Ulang Selesai".equals(status)) completed++;
            else if (!"Tidak Lulus".equals(status)) inProcess++;
            list.put(new JSONObject().put("id", a.getInt("id")).put("student_name", a.optString("student_name")).put("registration_no", a.getString("registration_no"))
                    .put("school1_name", a.optString("school_name")).put("target_level", a.optString("target_level")).put("status", status));
        }
        return reply("applications", list).put("metrics", new JSONObject().put("total", own.length()).put("in_process", inProcess)
                .put("need_action", needAction).put("accepted", accepted).put("completed", completed));
    }

    private static JSONArray draftDocuments(int studentId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : rows(Store.where("ppdbDocuments", "studentId", studentId))) if (row.optInt("applicationId") == 0) out.put(documentInfo(row));
        return out;
    }

    private static JSONObject documentInfo(JSONObject document) throws Exception {
        JSONObject info = new JSONObject(document.toString());
        info.remove("data");
        return info;
    }

    private static JSONObject draft(JSONObject session, JSONObject body, boolean post) throws Exception {
        JSONObject student = student(session, post ? body : null);
        JSONObject draft = Store.find("ppdbDrafts", "studentId", student.getInt("id"));
        if (post) {
            if (!"save".equals(body.optString("action")) || body.optJSONObject("form") == null) throw new StubServer.Failure(400, "Data draft tidak valid.");
            Store.save("ppdbDrafts", (draft == null ? new JSONObject().put("studentId", student.getInt("id")) : draft).put("form", body.getJSONObject("form")).put("updated_at", now()));
            return reply("message", "Draft tersimpan.");
        }
        return reply("draft", draft == null ? new JSONObject() : draft.getJSONObject("form")).put("documents", draftDocuments(student.getInt("id")));
    }

    private static JSONObject draftFile(JSONObject session, Map<String, Part> form) throws Exception {
        JSONObject student = student(session, fields(form));
        Part file = form.get("file");
        String field = form.containsKey("field") ? form.get("field").text() : "";
        if (file == null || file.data.length == 0 || !field.matches("doc_\\d+")) throw new StubServer.Failure(422, "Berkas dokumen belum dipilih.");
        for (JSONObject row : rows(draftDocuments(student.getInt("id")))) if (field.equals(row.optString("field"))) Store.remove("ppdbDocuments", row.getInt("id"));
        JSONObject saved = Store.save("ppdbDocuments", new JSONObject().put("applicationId", 0).put("studentId", student.getInt("id")).put("field", field)
                .put("document_label", form.containsKey("label") ? form.get("label").text() : field).put("original_name", file.filename).put("mime", file.type)
                .put("size", file.data.length).put("data", Base64.getEncoder().encodeToString(file.data)));
        return documentInfo(saved);
    }

    private static JSONObject submit(JSONObject session, JSONObject body) throws Exception {
        JSONObject student = student(session, body);
        JSONObject settings = Store.table("ppdbSettings").optJSONObject(0);
        if (settings != null && !settings.optBoolean("registrationOpen", true)) throw new StubServer.Failure(409, "Pendaftaran sedang ditutup.");
        JSONObject f = body.optJSONObject("fields");
        JSONArray labels = body.optJSONArray("document_labels");
        if (f == null || labels == null) throw new StubServer.Failure(400, "Data pendaftaran tidak valid.");
        if (f.optString("studentName").trim().isEmpty()) throw new StubServer.Failure(422, "Nama calon murid wajib diisi.");
        if (!f.optString("studentNik").matches("\\d{16}")) throw new StubServer.Failure(422, "NIK calon murid harus 16 digit.");
        if (!f.optString("birthDate").matches("\\d{4}-\\d{2}-\\d{2}")) throw new StubServer.Failure(422, "Tanggal lahir harus berformat YYYY-MM-DD.");
        if (!f.optBoolean("truthConsent") || !f.optBoolean("privacyConsent")) throw new StubServer.Failure(422, "Pernyataan dan persetujuan wajib dicentang.");
        if (f.optString("pathway").isEmpty()) throw new StubServer.Failure(422, "Jalur pendaftaran wajib dipilih.");
        JSONObject school = school(f.optInt("schoolChoice1"));
        if (!school.optString("level").equals(f.optString("targetLevel"))) throw new StubServer.Failure(422, "Sekolah pilihan tidak sesuai jenjang.");
        int second = f.optInt("schoolChoice2", 0);
        if (second != 0 && (second == school.getInt("id") || !school(second).optString("level").equals(school.optString("level")))) throw new StubServer.Failure(422, "Sekolah alternatif tidak valid.");
        JSONArray docs = draftDocuments(student.getInt("id"));
        Map<String, JSONObject> byField = new LinkedHashMap<>();
        for (JSONObject d : rows(docs)) byField.put(d.optString("field"), d);
        for (int i = 0; i < labels.length(); i++) if (!byField.containsKey("doc_" + (i + 1))) throw new StubServer.Failure(422, "Dokumen wajib belum lengkap: " + labels.optString(i));
        double fee = school.optDouble("registration_fee", 0);
        JSONObject a = Store.save("ppdbApplications", new JSONObject().put("studentId", student.getInt("id")).put("fields", f).put("schoolId", school.getInt("id")).put("school2Id", second)
                .put("school_name", school.optString("name")).put("student_name", f.optString("studentName").trim()).put("student_nik", f.optString("studentNik"))
                .put("nisn", f.optString("nisn")).put("birth_date", f.optString("birthDate")).put("gender", f.optString("gender")).put("origin_school", f.optString("originSchool"))
                .put("phone", f.optString("phone")).put("email", f.optString("email").isEmpty() ? student.optString("email") : f.optString("email"))
                .put("target_level", f.optString("targetLevel")).put("pathway", f.optString("pathway")).put("status", "Terkirim")
                .put("payment_status", fee > 0 ? "Belum Bayar" : "Gratis").put("payment_amount", fee).put("created_at", now()));
        String year = settings == null ? "2026" : settings.optString("academicYear", "2026").split("/")[0];
        a.put("registration_no", String.format(Locale.ROOT, "PPDB%s-%05d", year, a.getInt("id")));
        for (int i = 0; i < labels.length(); i++) byField.get("doc_" + (i + 1)).put("applicationId", a.getInt("id")).put("document_label", labels.getString(i));
        for (JSONObject d : rows(docs)) Store.save("ppdbDocuments", d);
        for (JSONObject d : rows(Store.where("ppdbDocuments", "studentId", student.getInt("id")))) if (d.optInt("applicationId") == 0) Store.remove("ppdbDocuments", d.getInt("id"));
        JSONObject draft = Store.find("ppdbDrafts", "studentId", student.getInt("id"));
        if (draft != null) Store.remove("ppdbDrafts", draft.getInt("id"));
        history(a, "Pendaftaran dikirim.");
        return reply("registration_no", a.getString("registration_no")).put("message", "Pendaftaran terkirim.");
    }

    private static void history(JSONObject a, String note) throws Exception {
        Store.save("ppdbHistory", new JSONObject().put("applicationId", a.getInt("id")).put("new_status", a.getString("status")).put("note", note).put("created_at", now()));
    }

    /* ===== school registration ===== */

    /** The account's latest registration request, or null. */
    private static JSONObject latestRequest(JSONObject account) throws Exception {
        JSONArray requests = Store.where("ppdbSchoolRequests", "accountId", account.getInt("id"));
        return requests.length() == 0 ? null : requests.getJSONObject(requests.length() - 1);
    }

    /** SC1: where the school account stands; an approved agreement makes the school verified. */
    private static void schoolState(JSONObject account, JSONObject me) throws Exception {
        JSONObject request = latestRequest(account);
        if (account.optInt("schoolId") == 0 && request != null && "approved".equals(request.optString("agreement_status"))) {
            JSONObject school = new JSONObject().put("admission_scheme", "auto").put("registration_fee", 0).put("accreditation", "-");
            for (String key : new String[]{"name", "npsn", "level", "ownership", "province", "city", "district", "village", "postal_code", "address", "phone", "operator_name", "headmaster_name"}) school.put(key, request.opt(key));
            account.put("schoolId", Store.save("ppdbSchools", school.put("capacity", request.optInt("capacity"))).getInt("id"));
        }
        JSONObject school = account.optInt("schoolId") == 0 ? null : Store.find("ppdbSchools", "id", account.getInt("schoolId"));
        String state;
        if (school != null) {
            state = "closed".equals(school.optString("status")) ? "closed" : "active";
            if ("closed".equals(state)) me.put("closure", new JSONObject().put("reason", school.optString("closure_reason", "Akun sekolah ditutup oleh operator PPDB.")));
        } else if (request == null) {
            state = "register";
        } else if ("rejected".equals(request.optString("verification_status"))) {
            state = "rejected";
        } else if (request.optString("agreement_uploaded_at").isEmpty() && LocalDate.now().isAfter(LocalDate.parse(request.getString("agreement_deadline")))) {
            state = "closed";
            me.put("closure", new JSONObject().put("reason", "Tenggat unggah surat persetujuan " + request.getString("agreement_deadline") + " telah berakhir."));
        } else {
            state = request.optString("verification_status");
        }
        me.put("state", state);
        if (request != null) {
            JSONObject shown = new JSONObject(request.toString());
            shown.remove("agreement_file");
            me.put("request", shown);
        }
    }

    private static JSONObject schoolRequest(JSONObject session, JSONObject body, boolean editing) throws Exception {
        JSONObject account = schoolAccount(session, body);
        JSONObject request = editing ? ownRequest(session, body.optString("request_no")) : new JSONObject();
        if (editing && !(Arrays.asList("pending", "verified").contains(request.optString("verification_status")) && "awaiting_upload".equals(request.optString("agreement_status"))
                && request.optString("agreement_uploaded_at").isEmpty())) throw new StubServer.Failure(409, "Pengajuan tidak dapat diubah lagi.");
        JSONObject latest = latestRequest(account);
        if (!editing && (account.optInt("schoolId") != 0 || latest != null && !"rejected".equals(latest.optString("verification_status")))) throw new StubServer.Failure(409, "Akun ini sudah memiliki pengajuan sekolah.");
        String npsn = body.optString("npsn").trim();
        if (!npsn.matches("[0-9A-Za-z]{8}")) throw new StubServer.Failure(422, "NPSN harus 8 karakter.");
        if (body.optString("name").trim().isEmpty() || body.optString("operator").trim().isEmpty()) throw new StubServer.Failure(422, "Nama sekolah dan nama operator wajib diisi.");
        if (body.optString("province_code").isEmpty() || body.optString("city_code").isEmpty() || body.optString("district_code").isEmpty()) throw new StubServer.Failure(422, "Pilih wilayah resmi sampai Kecamatan.");
        JSONObject taken = Store.find("ppdbSchools", "npsn", npsn), pending = Store.find("ppdbSchoolRequests", "npsn", npsn);
        if (taken != null || pending != null && pending != request && !"rejected".equals(pending.optString("verification_status"))) throw new StubServer.Failure(409, "NPSN " + npsn + " sudah terdaftar.");
        for (String key : new String[]{"level", "province", "province_code", "city", "city_code", "district", "district_code", "village", "village_code", "npsn", "name", "address", "phone", "note"}) request.put(key, body.optString(key).trim());
        request.put("ownership", body.optString("status")).put("postal_code", body.optString("postalCode")).put("capacity", body.optInt("capacity"))
                .put("operator_name", body.optString("operator").trim()).put("headmaster_name", body.optString("headmaster").trim());
        if (editing) return reply("message", "Data pengajuan diperbarui. Unduh ulang surat persetujuan.");
        Store.save("ppdbSchoolRequests", request.put("accountId", account.getInt("id")).put("verification_status", "pending").put("agreement_status", "awaiting_upload")
                .put("agreement_deadline", LocalDate.now().plusDays(14).toString()).put("created_at", now()));
        request.put("request_no", String.format(Locale.ROOT, "REQ-%05d", request.getInt("id")));
        mail(account, "Surat persetujuan pendaftaran sekolah " + request.getString("request_no"), request);
        return reply("message", "Pengajuan sekolah tersimpan. Unduh surat persetujuan, tanda tangani, lalu unggah sebelum tenggat.")
                .put("request_no", request.getString("request_no")).put("agreement_deadline", request.getString("agreement_deadline"));
    }

    private static JSONObject ownRequest(JSONObject session, String requestNo) throws Exception {
        JSONObject account = schoolAccount(session, null), request = Store.find("ppdbSchoolRequests", "request_no", requestNo);
        if (request == null || request.optInt("accountId") != account.getInt("id")) throw new StubServer.Failure(404, "Pengajuan sekolah tidak ditemukan.");
        return request;
    }

    private static void agreementLetter(StubServer.Exchange exchange, JSONObject r) throws Exception {
        sendPdf(exchange, "surat-persetujuan-" + r.getString("request_no") + ".pdf", pdf("SURAT PERSETUJUAN PENDAFTARAN SEKOLAH", Arrays.asList("Nomor pengajuan : " + r.optString("request_no"), "",
                "Nama sekolah    : " + r.optString("name"), "NPSN            : " + r.optString("npsn"), "Jenjang         : " + r.optString("level") + " (" + r.optString("ownership") + ")",
                "Alamat          : " + r.optString("address"), "Wilayah         : " + r.optString("village") + ", " + r.optString("district") + ", " + r.optString("city") + ", " + r.optString("province") + " " + r.optString("postal_code"),
                "Daya tampung    : " + r.optInt("capacity") + " kursi", "Kepala sekolah  : " + r.optString("headmaster_name"), "Operator        : " + r.optString("operator_name") + " (" + r.optString("phone") + ")", "",
                "Kami menyetujui ketentuan PPDB SEKOLAHKITA dan menjamin kebenaran data di atas.", "Unggah surat bertanda tangan sebelum " + r.optString("agreement_deadline") + ".", "",
                "Kepala Sekolah,", "", "", "(" + r.optString("headmaster_name") + ")"), null));
    }

    private static JSONObject agreementEmail(JSONObject session, JSONObject body) throws Exception {
        JSONObject account = schoolAccount(session, body), request = latestRequest(account);
        if (request == null) throw new StubServer.Failure(404, "Pengajuan sekolah tidak ditemukan.");
        mail(account, "Surat persetujuan pendaftaran sekolah " + request.getString("request_no"), request);
        return reply("message", "Surat persetujuan dikirim ke " + account.optString("email") + ".");
    }

    private static void mail(JSONObject account, String subject, JSONObject request) throws Exception {
        Store.save("ppdbMails", new JSONObject().put("to", account.optString("email")).put("subject", subject).put("request_no", request.getString("request_no")));
    }

    private static JSONObject agreementUpload(JSONObject session, Map<String, Part> form) throws Exception {
        JSONObject request = latestRequest(schoolAccount(session, fields(form)));
        Part file = form.get("agreement");
        if (request == null) throw new StubServer.Failure(404, "Pengajuan sekolah tidak ditemukan.");
        if (file == null || file.data.length == 0) throw new StubServer.Failure(422, "Berkas surat belum dipilih.");
        request.put("agreement_status", "uploaded").put("agreement_uploaded_at", now()).put("agreement_original_name", file.filename)
                .put("agreement_mime", file.type).put("agreement_file", Base64.getEncoder().encodeToString(file.data));
        return reply("message", "Surat persetujuan terunggah dan menunggu pemeriksaan operator.");
    }

    private static void agreementDocument(StubServer.Exchange exchange, JSONObject request) throws Exception {
        if (request.optString("agreement_file").isEmpty()) throw new StubServer.Failure(404, "Surat belum diunggah.");
        sendFile(exchange, request.getString("agreement_original_name"), request.optString("agreement_mime"), Base64.getDecoder().decode(request.getString("agreement_file")));
    }

    /* ===== verified school ===== */

    private static JSONObject activeSchool(JSONObject session) throws Exception {
        return activeSchool(session, null);
    }

    private static JSONObject activeSchool(JSONObject session, JSONObject body) throws Exception {
        JSONObject account = schoolAccount(session, body);
        JSONObject school = Store.find("ppdbSchools", "id", account.optInt("schoolId"));
        if (school == null || "closed".equals(school.optString("status"))) throw new StubServer.Failure(403, "Sekolah belum aktif di PPDB.");
        return school;
    }

    private static JSONArray applicationsOf(JSONObject school) throws Exception {
        return Store.where("ppdbApplications", "schoolId", school.getInt("id"));
    }

    private static JSONObject dashboard(JSONObject school) throws Exception {
        JSONArray all = applicationsOf(school), recent = new JSONArray();
        Map<String, Integer> count = new LinkedHashMap<>();
        for (JSONObject row : rows(all)) count.merge(row.getString("status"), 1, Integer::sum);
        for (int i = all.length() - 1; i >= 0 && recent.length() < 5; i--) recent.put(summary(all.getJSONObject(i)));
        JSONObject metrics = new JSONObject().put("total", all.length()).put("submitted", count.getOrDefault("Terkirim", 0))
                .put("verifying", count.getOrDefault("Verifikasi Berkas", 0) + count.getOrDefault("Perlu Perbaikan", 0) + count.getOrDefault("Terverifikasi", 0))
                .put("selection", count.getOrDefault("Seleksi", 0)).put("accepted", count.getOrDefault("Lulus", 0) + count.getOrDefault("Daftar Ulang Selesai", 0))
                .put("secondary_choice", Store.where("ppdbApplications", "school2Id", school.getInt("id")).length());
        return reply("school", schoolCard(school)).put("metrics", metrics).put("recent", recent).put("quotas", copy(Store.where("ppdbQuotas", "schoolId", school.getInt("id"))));
    }

    private static JSONObject summary(JSONObject a) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"id", "student_name", "registration_no", "nisn", "pathway", "status"}) out.put(key, a.opt(key));
        return out;
    }

    private static JSONObject logo(JSONObject session, Map<String, Part> form) throws Exception {
        JSONObject school = activeSchool(session, fields(form));
        Part logo = form.get("logo");
        if (logo == null || jpegSize(logo.data) == null) throw new StubServer.Failure(422, "Logo harus berupa gambar JPEG.");
        school.put("logo", Base64.getEncoder().encodeToString(logo.data));
        return reply("message", "Logo sekolah berhasil disimpan.");
    }

    private static JSONObject schoolApplications(JSONObject session, JSONObject body, Map<String, String> query, boolean post) throws Exception {
        JSONObject school = activeSchool(session, post ? body : null);
        if (post) {
            JSONObject a = ownApplication(school, body.optInt("id"));
            if ("update_status".equals(body.optString("action"))) {
                String status = body.optString("status");
                if (!STATUSES.contains(status)) throw new StubServer.Failure(422, "Status tidak dikenal.");
                history(a.put("status", status), body.optString("note").trim());
                return reply("message", "Status " + a.getString("registration_no") + " menjadi " + status + ".");
            }
            if (!"delete_application".equals(body.optString("action"))) throw new StubServer.Failure(400, "Aksi tidak dikenal.");
            Store.remove("ppdbApplications", a.getInt("id"));
            for (String table : new String[]{"ppdbDocuments", "ppdbHistory"}) for (JSONObject row : rows(Store.where(table, "applicationId", a.getInt("id")))) Store.remove(table, row.getInt("id"));
            return reply("message", "Pendaftaran " + a.getString("registration_no") + " dihapus.");
        }
        if (query.containsKey("id")) {
            JSONObject a = ownApplication(school, Integer.parseInt(query.get("id")));
            JSONObject out = summary(a).put("student_nik", a.optString("student_nik")).put("origin_school", a.optString("origin_school")).put("phone", a.optString("phone"))
                    .put("email", a.optString("email")).put("payment", new JSONObject().put("status", a.optString("payment_status")).put("amount", a.optDouble("payment_amount")));
            JSONArray docs = new JSONArray();
            for (JSONObject d : rows(Store.where("ppdbDocuments", "applicationId", a.getInt("id")))) docs.put(documentInfo(d));
            return reply("application", out.put("documents", docs));
        }
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        JSONArray list = new JSONArray();
        for (JSONObject row : rows(applicationsOf(school))) {
            JSONObject a = row;
            String hay = (a.optString("student_name") + " " + a.optString("registration_no") + " " + a.optString("nisn")).toLowerCase(Locale.ROOT);
            if (list.length() >= Integer.parseInt(query.getOrDefault("limit", "100")) || !hay.contains(q)) continue;
            if (query.containsKey("status") && !query.get("status").equals(a.optString("status")) || query.containsKey("pathway") && !query.get("pathway").equals(a.optString("pathway"))) continue;
            list.put(summary(a));
        }
        return reply("applications", list);
    }

    private static JSONObject ownApplication(JSONObject school, int id) throws Exception {
        JSONObject a = Store.find("ppdbApplications", "id", id);
        if (a == null || a.optInt("schoolId") != school.getInt("id")) throw new StubServer.Failure(404, "Data pendaftar tidak ditemukan.");
        return a;
    }

    private static void document(StubServer.Exchange exchange, JSONObject school) throws Exception {
        JSONObject d = Store.find("ppdbDocuments", "id", exchange.query.getOrDefault("id", ""));
        if (d == null) throw new StubServer.Failure(404, "Dokumen tidak ditemukan.");
        ownApplication(school, d.optInt("applicationId"));
        sendFile(exchange, d.optString("original_name"), d.optString("mime"), Base64.getDecoder().decode(d.getString("data")));
    }

    /** SC16: every applicant of the school as CSV (RFC 4180 quoting). */
    private static void export(StubServer.Exchange exchange, JSONObject school) throws Exception {
        String[] columns = {"registration_no", "student_name", "nisn", "student_nik", "birth_date", "gender", "target_level", "pathway", "origin_school", "phone", "email", "status", "payment_status", "created_at"};
        StringBuilder csv = new StringBuilder(String.join(",", columns)).append("\r\n");
        for (JSONObject row : rows(applicationsOf(school))) {
            for (int i = 0; i < columns.length; i++) {
                String value = row.optString(columns[i]);
                csv.append(i == 0 ? "" : ",").append(QUOTED.matcher(value).find() ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
            }
            csv.append("\r\n");
        }
        sendFile(exchange, "pendaftar-ppdb-" + school.optString("npsn") + ".csv", "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject payments(JSONObject session, JSONObject body, boolean post) throws Exception {
        JSONObject school = activeSchool(session, post ? body : null);
        int schoolId = school.getInt("id");
        if (!post) return reply("registration_fee", school.optDouble("registration_fee", 0)).put("methods", methods(schoolId));
        String action = body.optString("action");
        if ("save_fee".equals(action)) {
            double fee = body.optDouble("registration_fee", -1);
            if (!(fee >= 0)) throw new StubServer.Failure(422, "Biaya pendaftaran tidak valid.");
            school.put("registration_fee", fee);
            return reply("message", "Biaya pendaftaran disimpan.");
        }
        int id = body.optInt("id");
        JSONObject method = id == 0 ? null : Store.find("ppdbPaymentMethods", "id", id);
        if (id != 0 && (method == null || method.optInt("schoolId") != schoolId)) throw new StubServer.Failure(404, "Metode pembayaran tidak ditemukan.");
        if ("delete_method".equals(action) && method != null) {
            Store.remove("ppdbPaymentMethods", id);
            return reply("message", "Metode pembayaran dihapus.");
        }
        if (!"save_method".equals(action)) throw new StubServer.Failure(400, "Aksi tidak dikenal.");
        if (body.optString("method_name").trim().isEmpty()) throw new StubServer.Failure(422, "Nama metode wajib diisi.");
        JSONObject row = new JSONObject().put("id", id).put("schoolId", schoolId).put("is_active", body.optBoolean("is_active")).put("sort_order", body.optInt("sort_order"));
        for (String key : new String[]{"method_type", "method_name", "provider_name", "account_number", "account_holder", "instructions"}) row.put(key, body.optString(key).trim());
        Store.save("ppdbPaymentMethods", row);
        return reply("message", "Metode pembayaran disimpan.");
    }

    /* ===== files ===== */

    private static void sendFile(StubServer.Exchange exchange, String filename, String mime, byte[] data) {
        exchange.http.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "") + "\"");
        exchange.send(200, mime == null || mime.isEmpty() ? "application/octet-stream" : mime, data);
    }

    private static void sendPdf(StubServer.Exchange exchange, String filename, byte[] pdf) {
        sendFile(exchange, filename, "application/pdf", pdf);
    }

    /**
     * A one-page A4 PDF written by hand: a title, the lines in Helvetica (WinAnsi) and, when given,
     * a JPEG logo in the top right corner.
     */
    private static byte[] pdf(String title, List<String> lines, byte[] jpeg) {
        int[] size = jpeg == null ? null : jpegSize(jpeg);
        StringBuilder page = new StringBuilder("BT /F2 15 Tf 56 770 Td (").append(pdfText(title)).append(") Tj ET\n");
        for (int i = 0; i < lines.size(); i++) page.append("BT /F1 10.5 Tf 56 ").append(740 - i * 17).append(" Td (").append(pdfText(lines.get(i))).append(") Tj ET\n");
        if (size != null) page.append("q 64 0 0 ").append(64 * size[1] / size[0]).append(" 475 750 cm /Im1 Do Q\n");
        byte[] content = page.toString().getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> objects = new ArrayList<>();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
        objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R /F2 6 0 R >>"
                + (size == null ? "" : " /XObject << /Im1 7 0 R >>") + " >> >>"));
        objects.add(stream("<< /Length " + content.length + " >>", content));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"));
        if (size != null) objects.add(stream("<< /Type /XObject /Subtype /Image /Width " + size[0] + " /Height " + size[1] + " /ColorSpace /"
                + (size[2] == 1 ? "DeviceGray" : "DeviceRGB") + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>", jpeg));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("%PDF-1.4\n"));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
            out.writeBytes(ascii((i + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(i));
            out.writeBytes(ascii("\nendobj\n"));
        }
        int start = out.size();
        out.writeBytes(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
        return out.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] stream(String dictionary, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii(dictionary + "\nstream\n"));
        out.writeBytes(data);
        out.writeBytes(ascii("\nendstream"));
        return out.toByteArray();
    }

    /** A PDF string literal's inside: backslash and parentheses escaped, outside Latin-1 as '?'. */
    private static String pdfText(String text) {
        return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** Width, height and component count from a JPEG's start-of-frame, or null if it is no JPEG. */
    private static int[] jpegSize(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return null;
        for (int i = 2; i + 9 < jpeg.length; ) {
            int marker = jpeg[i + 1] & 0xff, length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if ((jpeg[i] & 0xff) != 0xff) return null;
            if (marker >= 0xc0 && marker <= 0xc3) return new int[]{((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff), ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff), jpeg[i + 9] & 0xff};
            i += 2 + length;
        }
        return null;
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String filename = "", type = "";
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(StubServer.Exchange exchange) throws Exception {
        String type = exchange.header("Content-Type");
        int at = type.indexOf("boundary=");
        if (at < 0) throw new StubServer.Failure(400, "Permintaan tidak valid.");
        String delimiter = "--" + type.substring(at + 9).split(";")[0].replace("\"", "");
        String body = new String(exchange.body, StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        for (String chunk : body.split(Pattern.quote(delimiter))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0 || !chunk.startsWith("\r\n")) continue;
            String head = chunk.substring(0, split);
            Part part = new Part();
            part.data = chunk.substring(split + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head),
                    mime = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            if (!name.find()) continue;
            if (file.find()) part.filename = file.group(1);
            if (mime.find()) part.type = mime.group(1);
            parts.put(name.group(1), part);
        }
        return parts;
    }

    /** The text parts of a multipart body, for the csrf check. */
    private static JSONObject fields(Map<String, Part> form) throws Exception {
        if (form == null) throw new StubServer.Failure(400, "Permintaan harus berupa unggahan berkas.");
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Part> e : form.entrySet()) if (e.getValue().filename.isEmpty()) out.put(e.getKey(), e.getValue().text());
        return out;
    }
}
