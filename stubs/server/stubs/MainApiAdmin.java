package stubs;

import org.json.JSONObject;

/** Stand-in for the main API's school admin collections and school profile, BK teacher and foundation actions (issue 13); part of MainApi. */
final class MainApiAdmin implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            default:
                return null;
        }
    }
}
