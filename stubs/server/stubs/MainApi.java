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

    private static final List<Actions> MODULES = List.of(MainApi::content);

    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        if (!exchange.path.endsWith("/api/index.php")) throw new StubServer.Failure(404, "Tidak ditemukan.");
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

    /** The app content the server holds: the "configuration" of the first row of appContent. */
    private static JSONObject content(String action, JSONObject body) throws Exception {
        if (!"mobileAppContent".equals(action)) return null;
        JSONObject row = Store.table("appContent").optJSONObject(0);
        if (row == null) throw new StubServer.Failure(404, "Konten aplikasi belum diatur.");
        return new JSONObject().put("configuration", row.getJSONObject("configuration"));
    }
}
