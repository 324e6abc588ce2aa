package stubs;

import org.json.JSONObject;

/** Stand-in for the main API's photo attendance state, switch and submission actions (issue 7); part of MainApi. */
final class MainApiAttendance implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            default:
                return null;
        }
    }
}
