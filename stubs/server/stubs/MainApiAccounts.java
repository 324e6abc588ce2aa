package stubs;

import org.json.JSONObject;

/** Stand-in for the main API's logins, contexts, profile, identity card and premium entitlement actions (issue 11); part of MainApi. */
final class MainApiAccounts implements MainApi.Actions {
    @Override
    public JSONObject handle(String action, JSONObject body) throws Exception {
        switch (action) {
            // CBT single sign-on (issue 6): a one-time code that the CBT server's nativeLogin takes.
            case "studentCbtAuthorize":
                return CbtApi.authorize(body, "student", MainApi.account("students", body));
            case "schoolEmployeeTeacherCbtAuthorize":
                return CbtApi.authorize(body, "teacher", MainApi.account("employees", body));
            default:
                return null;
        }
    }
}
