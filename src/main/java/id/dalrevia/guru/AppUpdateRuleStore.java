package id.dalrevia.guru;

import android.content.Context;

import org.json.JSONObject;

/**
 * The update rules: the "appUpdate" block of the app content that RemoteContentStore keeps. The
 * callback always fires on the main thread, with the cached or default rules when a refresh is
 * throttled or fails.
 */
final class AppUpdateRuleStore {
    interface Callback {
        void onRules(JSONObject appUpdate);
    }

    private AppUpdateRuleStore() {
    }

    static void refresh(Context context, Callback callback) {
        RemoteContentStore.refresh(context, (content, changed) -> callback.onRules(content.optJSONObject("appUpdate")));
    }
}
