/*
 * Handles Firebase Cloud Messaging callbacks for the app. A new token is saved in SessionStore and
 * then registered through PushNotifications. Each incoming data map is copied into a JSONObject
 * and then handled one of three ways. A deletion event removes and cancels one stored
 * notification. Bell, global or lesson-schedule pushes get default fields, are stored and shown,
 * and are announced by an in-app broadcast. Any other message only schedules the periodic sync
 * job.
 */
package id.dalrevia.guru;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class DalreviaMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The token is saved first because registerStoredToken receives this same store.
        SessionStore store = new SessionStore(this);
        store.setFcmToken(token);
        PushNotifications.registerStoredToken(this, store);
    }

    @Override
    public void onMessageReceived(RemoteMessage remote) {
        JSONObject data = new JSONObject();
        Map<String, String> values = remote.getData();
        // Null values are stored as empty strings by put, so later optString checks treat them as
        // missing.
        for (Map.Entry<String, String> entry : values.entrySet()) put(data, entry.getKey(), entry.getValue());

        // Falls back to syncType when eventType is absent, so a payload carrying only syncType can
        // still signal a deletion.
        String eventType = data.optString("eventType", data.optString("syncType")).trim();
        if ("global_notification_deleted".equalsIgnoreCase(eventType)) {
            // deletedNotificationId wins over notificationId. If the normalized id is empty,
            // nothing is removed, but periodic sync is still scheduled before returning.
            String deletedId = data.optString("deletedNotificationId", data.optString("notificationId")).trim();
            deletedId = SessionStore.normalizeNotificationIdentity(deletedId);
            if (!deletedId.isEmpty()) {
                SessionStore store = new SessionStore(this);
                store.removeNotificationIdentity(deletedId);
                PushNotifications.cancelIdentity(this, deletedId);
                // The broadcast is limited to this app's package, and the extra tells receivers
                // which id was removed.
                Intent intent = new Intent("id.dalrevia.guru.NOTIFICATION_RECEIVED");
                intent.setPackage(getPackageName());
                intent.putExtra("deletedNotificationId", deletedId);
                sendBroadcast(intent);
            }
            RealtimeSyncJobService.schedulePeriodic(this);
            return;
        }

        RemoteMessage.Notification notification = remote.getNotification();
        // Values in the data map take precedence, and the notification block only fills title or
        // body when the data left them empty.
        if (notification != null) {
            if (data.optString("title").isEmpty()) put(data, "title", notification.getTitle());
            if (data.optString("body").isEmpty()) put(data, "body", notification.getBody());
        }
        if (data.optString("title").isEmpty()) put(data, "title", "Portal Guru Dalrevia");
        if (data.optString("body").isEmpty()) put(data, "body", "Ada informasi baru untuk Anda.");
        put(data, "message", data.optString("body"));
        // createdAt is the device's local time when the push arrived, not when it was sent.
        put(data, "createdAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        put(data, "isRead", false);
        // The id falls back from id to eventId, then to "push:" plus the current millis.
        if (data.optString("id").isEmpty()) put(data, "id", data.optString("eventId", "push:" + System.currentTimeMillis()));

        boolean lessonSync = "lesson_schedule".equalsIgnoreCase(data.optString("syncType"));
        // Any one of the three markers makes the payload a stored notification.
        boolean notificationPush =
                "web_bell".equalsIgnoreCase(data.optString("notificationScope"))
                        || "1".equals(data.optString("webBell"))
                        || "global".equalsIgnoreCase(data.optString("portal"));

        if (notificationPush || lessonSync) {
            // Store the payload locally and show it right away; the image, if any, refreshes the notification later.
            SessionStore store = new SessionStore(this);
            store.prependNotification(data);
            store.markNotificationAlerted(data);
            if (PushNotifications.enabled(this)) ScreenWakeController.wakeForNotification(this);
            PushNotifications.show(this, data, null);
            // The callback can also fire with a null bitmap when the download fails, which calls
            // show again without an image.
            String imageUrl = PushNotifications.imageUrl(data);
            if (imageUrl.startsWith("https://")) {
                FastImageLoader.url(this, imageUrl, 900, bitmap -> PushNotifications.show(this, data, bitmap));
            }

            // Lesson schedule changes also trigger an immediate sync.
            if (lessonSync) RealtimeSyncJobService.scheduleImmediate(this, true);
            RealtimeSyncJobService.schedulePeriodic(this);
            Intent intent = new Intent("id.dalrevia.guru.NOTIFICATION_RECEIVED");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            RealtimeSyncJobService.schedulePeriodic(this);
        }
    }

    @Override
    public void onDeletedMessages() {
        // Pending messages were dropped by the messaging service, so an immediate sync fetches
        // whatever was missed.
        RealtimeSyncJobService.scheduleImmediate(this, true);
    }

    /**
     * Null values become empty strings, and a failing put is silently skipped.
     */
    private void put(JSONObject object, String key, Object value) {
        try { object.put(key, value == null ? "" : value); } catch (Exception ignored) {}
    }
}
