/*
 * Routes lesson-alarm broadcasts. A dismiss action goes straight to LessonAlarmService.dismiss. A
 * fire action rings only when LessonAlarmScheduler.consume accepts the intent; its extras are then
 * copied into a ring intent for the foreground service. If the platform refuses to start that
 * service, a reminder is posted instead.
 */
package id.dalrevia.guru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class LessonAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if ("id.dalrevia.guru.LESSON_ALARM_DISMISS".equals(action)) {
            LessonAlarmService.dismiss(context);
            return;
        }
        // Any other action, or a fire that consume rejects, is dropped without ringing.
        if (!"id.dalrevia.guru.LESSON_ALARM_FIRE".equals(action)
                || !LessonAlarmScheduler.consume(context, intent)) {
            return;
        }

        Intent serviceIntent = new Intent(context, LessonAlarmService.class)
                .setAction("id.dalrevia.guru.LESSON_ALARM_RING")
                .putExtras(intent);

        try {
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (RuntimeException exception) {
            Log.w("DalreviaLessonAlarm",
                    "Foreground service alarm dibatasi perangkat", exception);
            LessonAlarmService.postReminder(context, intent, true);
        }
    }
}
