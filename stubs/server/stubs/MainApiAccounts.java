package stubs;

import org.json.JSONObject;

/** Stand-in for the main API's logins, contexts, profile, identity card and premium entitlement actions (issue 11); part of MainApi. */
final class MainApiAccounts implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            default:
                return null;
        }
    }
}
