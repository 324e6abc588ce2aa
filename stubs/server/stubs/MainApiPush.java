package stubs;

import org.json.JSONObject;

/** Stand-in for the main API's device registration and notification list actions (issue 9); part of MainApi. */
final class MainApiPush implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            default:
                return null;
        }
    }
}
