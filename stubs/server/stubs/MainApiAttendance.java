package stubs;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the main API's photo attendance state, switch and submission actions; part of MainApi.
 * A teacher's switch stores the rule of a class for a day in photoAttendanceRules; a student's submission is
 * checked against the rule of their class for today (by classId, or by the class's name) and stored in photoAttendances.
 */
final class MainApiAttendance implements MainApi.Actions {
    private static final String[] RULE_KEYS = {"locationRequired", "radiusM", "maxAccuracyM", "locationLabel"};

    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            case "schoolEmployeeSavePhotoAttendance":
            case "teacherSavePhotoAttendance":
                return saveRule(action, body);
            case "studentPhotoAttendanceState": {
                JSONObject student = MainApi.account("students", body);
                JSONObject rule = todayRule(student), reply = new JSONObject();
                reply.put("enabled", rule != null && rule.optBoolean("enabled")).put("todaySubmitted", submitted(student));
                if (rule != null) for (String key : RULE_KEYS) reply.put(key, rule.opt(key));
                return reply;
            }
            case "studentSubmitPhotoAttendance":
                return submit(body);
            default:
                return null;
        }
    }

    /** A school teacher signs with {token}, an individual teacher with {firebaseToken}; both are employees. */
    private static JSONObject saveRule(String action, JSONObject body) throws Exception {
        MainApi.account("employees", action.startsWith("teacher") ? new JSONObject().put("token", body.optString("firebaseToken")) : body);
        int classId = body.optInt("classId"), radius = body.optInt("radiusM"), accuracy = body.optInt("maxAccuracyM");
        String date = body.optString("date");
        if (classId < 1) throw new StubServer.Failure(400, "Pilih kelas terlebih dahulu.");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) throw new StubServer.Failure(400, "Tanggal tidak valid.");
        if (radius < 1 || accuracy < 1) throw new StubServer.Failure(400, "Radius dan akurasi harus lebih dari 0.");
        boolean locationRequired = body.optBoolean("locationRequired");
        double latitude = body.optDouble("latitude"), longitude = body.optDouble("longitude");
        if (locationRequired && (Double.isNaN(latitude) || Double.isNaN(longitude))) throw new StubServer.Failure(400, "Titik lokasi sekolah wajib diisi.");
        JSONObject rule = rule(classId, date);
        rule = rule == null ? new JSONObject() : rule;
        rule.put("classId", classId).put("date", date).put("enabled", body.optBoolean("enabled")).put("locationRequired", locationRequired)
                .put("radiusM", radius).put("maxAccuracyM", accuracy).put("locationLabel", body.optString("locationLabel"))
                .put("latitude", locationRequired ? latitude : null).put("longitude", locationRequired ? longitude : null);
        Store.save("photoAttendanceRules", rule);
        return new JSONObject();
    }

    private static JSONObject submit(JSONObject body) throws Exception {
        JSONObject student = MainApi.account("students", body);
        JSONObject rule = todayRule(student);
        if (rule == null || !rule.optBoolean("enabled")) throw new StubServer.Failure(403, "Guru belum mengaktifkan Absensi Foto untuk hari ini.");
        if (submitted(student)) throw new StubServer.Failure(409, "Absensi foto hari ini sudah terkirim.");
        if (!body.optString("imageBase64").startsWith("data:image/jpeg;base64,")) throw new StubServer.Failure(400, "Foto absensi belum dikirim.");
        double latitude = body.optDouble("latitude"), longitude = body.optDouble("longitude"), accuracy = body.optDouble("accuracyM");
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) throw new StubServer.Failure(400, "Lokasi GPS belum dikirim.");
        if (rule.optBoolean("locationRequired")) {
            if (!(accuracy <= rule.optInt("maxAccuracyM"))) {
                throw new StubServer.Failure(422, "Akurasi GPS ±" + Math.round(accuracy) + " m melebihi batas ±" + rule.optInt("maxAccuracyM") + " m.");
            }
            long distance = Math.round(distanceM(latitude, longitude, rule.getDouble("latitude"), rule.getDouble("longitude")));
            if (distance > rule.optInt("radiusM")) {
                String label = rule.optString("locationLabel").trim();
                throw new StubServer.Failure(403, "Lokasi Anda " + distance + " m dari " + (label.isEmpty() ? "titik sekolah" : label)
                        + ", di luar radius " + rule.optInt("radiusM") + " m.");
            }
        }
        Store.save("photoAttendances", new JSONObject().put("studentId", student.getInt("id")).put("classId", rule.getInt("classId"))
                .put("date", rule.getString("date")).put("status", "Hadir").put("imageBase64", body.getString("imageBase64"))
                .put("capturedAt", body.optLong("capturedAt")).put("latitude", latitude).put("longitude", longitude).put("accuracyM", accuracy)
                .put("locationTimestamp", body.optLong("locationTimestamp")).put("face", body.optJSONObject("face")));
        return new JSONObject();
    }

    /** The rule of the student's class for today: its classId, or the class named as its className or kelas. */
    private static JSONObject todayRule(JSONObject student) {
        String today = LocalDate.now().toString();
        JSONObject rule = rule(student.optInt("classId"), today);
        JSONArray classes = Store.table("classes");
        for (int i = 0; rule == null && i < classes.length(); i++) {
            String name = classes.optJSONObject(i).optString("name");
            if (name.equalsIgnoreCase(student.optString("className")) || name.equalsIgnoreCase(student.optString("kelas"))) rule = rule(classes.optJSONObject(i).optInt("id"), today);
        }
        return rule;
    }

    private static JSONObject rule(int classId, String date) {
        JSONArray rules = Store.where("photoAttendanceRules", "classId", classId);
        for (int i = 0; i < rules.length(); i++) if (date.equals(rules.optJSONObject(i).optString("date"))) return rules.optJSONObject(i);
        return null;
    }

    private static boolean submitted(JSONObject student) {
        JSONArray rows = Store.where("photoAttendances", "studentId", student.optInt("id"));
        for (int i = 0; i < rows.length(); i++) if (LocalDate.now().toString().equals(rows.optJSONObject(i).optString("date"))) return true;
        return false;
    }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    private static double distanceM(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1), dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
