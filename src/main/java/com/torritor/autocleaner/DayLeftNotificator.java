/*
 * Posts a high-priority notification, when its broadcast arrives, warning that all files will be
 * deleted tomorrow; the date it shows is the current moment moved one day ahead.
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

import java.util.Date;

public class DayLeftNotificator extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Date date = new Date();
        // Date is lenient, so adding a day on the last day of a month rolls over to the first of
        // the next month. The message shows the raw English Date.toString() text, while
        // DeleteLastFile converts its date to Russian.
        date.setDate(date.getDate()+1);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification n  = new NotificationCompat.Builder(context)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pIntent)
                .setCategory("err")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.w128h1281338911651trashcan)
                .setContentTitle("Остался день!")
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Завтра в " + date.toString() + " удалятся все файлы. Пожалуйста, сохраните нужные Вам данные."))
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // DeleteLastFile also uses id 1, so this notification replaces any it posted and is
        // replaced by its next one.
        notificationManager.notify(1, n);
    }
}
