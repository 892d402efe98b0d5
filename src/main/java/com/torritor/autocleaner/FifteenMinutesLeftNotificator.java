/*
 * Posts a high-priority warning that all files will be deleted in fifteen minutes and asks the
 * user to save what they need. Tapping it opens MainActivity and dismisses it. It uses
 * notification id 1, the same as Deleter, so the two notices replace each other rather than
 * stacking.
 */
package com.torritor.autocleaner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public class FifteenMinutesLeftNotificator extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,  new Intent(context, MainActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification =
                new NotificationCompat.Builder(context)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent)
                        .setCategory("err")
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setSmallIcon(R.drawable.w128h1281338911651trashcan)
                        .setContentTitle("Осталось 15 минут!")
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("Через 15 минут удалятся все файлы. Пожалуйста, сохраните нужные Вам данные."))
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already showing updates that notification in place.
        notificationManager.notify(1, notification);
    }
}
