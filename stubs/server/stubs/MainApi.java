package stubs;

import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the main portal API (learning.example/api/index.php?action=…): it dispatches each
 * action to the module that owns it; every module stores what it is sent in Store and answers from
 * it. Replies are {ok:true,…}, failures {ok:false,message}.
 */
final class MainApi implements StubServer.Host {
    /** One group of actions; answers null for an action it does not own. */
    interface Actions {
        JSONObject handle(String action, JSONObject body) throws Exception;
    }

    private static final List<Actions> MODULES = List.of(MainApi::content, new MainApiAccounts(), new MainApiAcademic(),
            new MainApiTeacher(), new MainApiAdmin(), new MainApiPush(), new MainApiAttendance());
    private static final UpdateHost FILES = new UpdateHost();

    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        if (!exchange.path.endsWith("/api/index.php")) {
            FILES.handle(exchange);
            return;
        }
        String action = exchange.query.getOrDefault("action", "");
        JSONObject body = "GET".equals(exchange.method) ? new JSONObject() : exchange.json();
        for (Actions module : MODULES) {
            JSONObject reply = module.handle(action, body);
            if (reply != null) {
                if (!reply.has("ok")) reply.put("ok", true);
                exchange.json(200, reply);
                return;
            }
        }
        throw new StubServer.Failure(404, "Aksi tidak dikenal: " + action);
    }

    /**
     * The account a request's {token} was issued for (kind is its table: employees, students,
     * schoolAdmins, bkTeachers, foundationAdmins); a request that carries no valid token fails
     * with 401.
     */
    static JSONObject account(String kind, JSONObject body) throws StubServer.Failure {
        JSONObject row = Store.account(kind, body.optString("token", ""));
        if (row == null) throw new StubServer.Failure(401, "Sesi berakhir. Silakan masuk kembali.");
        return row;
    }

    /** The app content the server holds: the "configuration" of the first row of appContent. */
    private static JSONObject content(String action, JSONObject body) throws Exception {
        if (!"mobileAppContent".equals(action)) return null;
        JSONObject row = Store.table("appContent").optJSONObject(0);
        if (row == null) throw new StubServer.Failure(404, "Konten aplikasi belum diatur.");
        return new JSONObject().put("configuration", row.getJSONObject("configuration"));
    }
}
