package stubs;

import org.json.JSONObject;

/** Stand-in for the main API's teacher modules: class attendance, collections, extracurricular and employment (issue 12); part of MainApi. */
final class MainApiTeacher implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            default:
                return null;
        }
    }
}
