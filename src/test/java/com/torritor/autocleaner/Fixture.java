package com.torritor.autocleaner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** What the tests share: saving.txt, media files, the permission, the alarms and notifications. */
final class Fixture {
    static final String KEYS = "whatsapp telegram pictures videos audios gifs docs voicenotes everyday everyweek everymonth everyyear lastfiles allfiles";
    static final long DAY = 24 * 60 * 60 * 1000L;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** saving.txt in the reader's order, the given keys true and the others false. */
    static String saving(String... trueKeys) {
        List<String> on = Arrays.asList(trueKeys);
        StringBuilder text = new StringBuilder();
        for (String key : KEYS.split(" ")) text.append(key).append(' ').append(on.contains(key)).append('\n');
        return text.toString();
    }

    static void save(String... trueKeys) throws IOException {
        write(saving(trueKeys));
    }

    static void write(String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(app().getFilesDir(), "saving.txt"))) {
            writer.write(text);
        }
    }

    /** A file under external storage, last modified the given number of days ago. */
    static File media(String path, int ageDays) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory() + path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis() - ageDays * DAY);
        return file;
    }

    /** Runs one deletion in last-files mode with the given period key. */
    interface Deletion {
        void run(String period) throws Exception;
    }

    /** Last-files mode keeps files younger than a year, a month, three days, longest first. */
    static void assertAgeLimits(String folder, Deletion deletion) throws Exception {
        File day2 = media(folder + "/a", 2);
        File day4 = media(folder + "/b", 4);
        File day40 = media(folder + "/c", 40);
        File day400 = media(folder + "/d", 400);
        deletion.run("everyyear");
        assertTrue(!day400.exists() && day40.exists());
        deletion.run("everymonth");
        assertTrue(!day40.exists() && day4.exists());
        deletion.run("everyday");
        assertTrue(!day4.exists() && day2.exists());
    }

    static void grant() {
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : alarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    /** Fires the alarm as the system would: its PendingIntent is sent and the receiver runs. */
    static Notification fire(Class<?> receiver) throws Exception {
        alarm(receiver).operation.send();
        ShadowLooper.idleMainLooper();
        return notification();
    }

    static Notification notification() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }
}
