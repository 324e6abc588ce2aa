package stubs;

import org.json.JSONObject;

/** Stand-in for the main API's academic data: schedules, classes, subjects and students (issues 8 and 12); part of MainApi. */
final class MainApiAcademic implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            default:
                return null;
        }
    }
}
