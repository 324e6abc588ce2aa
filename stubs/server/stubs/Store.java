package stubs;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backends' storage: named tables of JSON rows, each row with an integer "id", and
 * the session tokens the backends issue. It lives in memory for one run of the host.
 */
public final class Store {
    private static final Map<String, JSONArray> TABLES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> TOKENS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        TOKENS.clear();
    }

    /** Replaces the storage with the tables of a JSON object such as {"appContent":[{…}]}. */
    public static synchronized void load(String json) throws Exception {
        reset();
        JSONObject tables = new JSONObject(json);
        for (java.util.Iterator<String> names = tables.keys(); names.hasNext(); ) {
            String name = names.next();
            TABLES.put(name, tables.getJSONArray(name));
        }
    }

    public static synchronized JSONArray table(String name) {
        return TABLES.computeIfAbsent(name, key -> new JSONArray());
    }

    /** Inserts the row with the next id, or replaces the row with the same positive id. */
    public static synchronized JSONObject save(String table, JSONObject row) throws Exception {
        JSONArray rows = table(table);
        int id = row.optInt("id", 0);
        if (id > 0) {
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).optInt("id") == id) {
                    JSONObject merged = rows.getJSONObject(i);
                    for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        merged.put(key, row.get(key));
                    }
                    return merged;
                }
            }
        }
        int next = 0;
        for (int i = 0; i < rows.length(); i++) next = Math.max(next, rows.getJSONObject(i).optInt("id"));
        row.put("id", id > 0 ? id : next + 1);
        rows.put(row);
        return row;
    }

    /** The first row whose key equals the value (compared as text), or null. */
    public static synchronized JSONObject find(String table, String key, Object value) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && String.valueOf(value).equals(row.opt(key) == null ? null : String.valueOf(row.opt(key)))) return row;
        }
        return null;
    }

    /** All rows whose key equals the value (compared as text). */
    public static synchronized JSONArray where(String table, String key, Object value) {
        JSONArray rows = table(table), out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && String.valueOf(value).equals(String.valueOf(row.opt(key)))) out.put(row);
        }
        return out;
    }

    public static synchronized boolean remove(String table, int id) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optInt("id") == id) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Issues a new random token for the account of the given kind (table) and id. */
    public static synchronized String issueToken(String kind, int accountId) throws Exception {
        String token = randomHex(24);
        TOKENS.put(token, new JSONObject().put("kind", kind).put("id", accountId));
        return token;
    }

    /** A random secret of the given number of bytes, in lowercase hex. */
    public static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The account row a token was issued for, if it is of the given kind, or null. */
    public static synchronized JSONObject account(String kind, String token) {
        JSONObject session = token == null ? null : TOKENS.get(token);
        if (session == null || !kind.equals(session.optString("kind"))) return null;
        return find(kind, "id", session.optInt("id"));
    }

    public static synchronized void revoke(String token) {
        TOKENS.remove(token);
    }
}
