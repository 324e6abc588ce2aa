package id.dalrevia.guru;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Sets up the default FirebaseApp from the project's ids in code (the build has no
 * google-services.json), so FirebaseMessaging can be used.
 */
final class DalreviaFirebase {
    static final String PROJECT_ID = "";
    static final String APPLICATION_ID = "";
    static final String SENDER_ID = "";
    static final String API_KEY = "";

    private DalreviaFirebase() {
    }

    static boolean messagingConfigured() {
        return !PROJECT_ID.isEmpty() && !APPLICATION_ID.isEmpty() && !SENDER_ID.isEmpty() && !API_KEY.isEmpty();
    }

    static void ensure(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setProjectId(PROJECT_ID).setApplicationId(APPLICATION_ID)
                .setGcmSenderId(SENDER_ID).setApiKey(API_KEY).build());
    }
}
