/*
 * Runs the deletion and warning receivers, then checks which files they remove and the
 * notification they post under id 1. Most tests turn the app on through MainActivity, so that a
 * real alarm exists, and then fire it. Others write saving.txt and broadcast straight to a
 * receiver, which skips both the alarm and the permission request.
 */
package com.torritor.autocleaner;

import static com.torritor.autocleaner.Fixture.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The receivers, run by the alarms that MainActivity sets. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Group 1 is the deleted count and group 2 the four-digit year that closes the next-deletion
     * date; the date's other parts are only checked for their shape.
     */
    static final Pattern DONE = Pattern.compile("Удаление успешно завершено. Удалено (\\d+) файлов. Время следующего удаления: \\S+ \\d\\d \\S+ \\d\\d:\\d\\d:\\d\\d (\\d{4})\\.");

    /**
     * Grants the permission, saves the keys and clicks the toggle, leaving the alarms that fire
     * later sends.
     */
    static void turnOn(String... trueKeys) throws Exception {
        grant();
        save(trueKeys);
        MainActivityTest.toggle(MainActivityTest.open());
    }

    /** The deletion's notification: its count, and the year of the next deletion after the period. */
    static void assertDone(Notification notification, int deleted, int periodField, int periodAmount) {
        assertEquals("Удаление завершено.", notification.extras.getString(Notification.EXTRA_TITLE));
        Matcher done = DONE.matcher(text(notification));
        assertTrue(text(notification), done.matches());
        // The expected year is today's date moved on by the period, so a monthly run in December
        // expects the next year.
        Calendar next = Calendar.getInstance();
        next.add(periodField, periodAmount);
        assertEquals(deleted, Integer.parseInt(done.group(1)));
        assertEquals(next.get(Calendar.YEAR), Integer.parseInt(done.group(2)));
    }

    static void broadcast(Class<?> receiver) {
        // Idling the main looper runs the receiver's onReceive before the caller asserts.
        app().sendBroadcast(new Intent(app(), receiver));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleterClearsSelectedFoldersAndNotifies() throws Exception {
        File picture = media("/WhatsApp/Media/WhatsApp Images/a.jpg", 0);
        File sent = media("/WhatsApp/Media/WhatsApp Images/Sent/b.jpg", 0);
        File gif = media("/WhatsApp/Media/WhatsApp Animated Gifs/c.gif", 0);
        File telegramPicture = media("/Telegram/Telegram Images/d.jpg", 0);
        File video = media("/WhatsApp/Media/WhatsApp Video/e.mp4", 0);
        turnOn("whatsapp", "pictures", "gifs", "everymonth", "allfiles");

        // The pictures and gifs of one messenger are cleared, the file in the Sent subfolder too.
        // That makes three deletions, while the other messenger's picture and the video stay.
        Notification notification = fire(Deleter.class);
        assertFalse(picture.exists() || sent.exists() || gif.exists());
        assertTrue(telegramPicture.exists() && video.exists());
        assertDone(notification, 3, Calendar.MONTH, 1);
    }

    @Test
    public void deleteLastFileClearsOnlyOldFilesAndNotifies() throws Exception {
        File old = media("/Telegram/Telegram Audio/old.mp3", 8);
        File recent = media("/Telegram/Telegram Audio/recent.mp3", 6);
        File oldNested = media("/Telegram/Telegram Audio/x/old.mp3", 8);
        turnOn("telegram", "audios", "everyweek", "lastfiles");

        // Weekly last-files mode keeps the six-day-old file and removes both eight-day-old ones,
        // the nested one included, and the next deletion is seven days on.
        Notification notification = fire(DeleteLastFile.class);
        assertFalse(old.exists() || oldNested.exists());
        assertTrue(recent.exists());
        assertDone(notification, 2, Calendar.DATE, 7);
    }

    @Test
    public void deleteLastFilePeriodsAreYearMonthThreeDays() throws Exception {
        // Each round saves a new period and broadcasts again, so the same files are judged against
        // shorter and shorter limits.
        assertAgeLimits("/WhatsApp/Media/WhatsApp Voice Notes", period -> {
            save("whatsapp", "voicenotes", period, "lastfiles");
            broadcast(DeleteLastFile.class);
        });
    }

    @Test
    public void warningsComeADayAndFifteenMinutesBefore() throws Exception {
        turnOn("whatsapp", "docs", "everyyear", "allfiles");
        Notification dayLeft = fire(DayLeftNotificator.class);
        assertEquals("Остался день!", dayLeft.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(dayLeft).startsWith("Завтра в "));
        // Both warnings post under id 1, so each one is read straight after its own fire, and the
        // second replaces the first.
        Notification fifteen = fire(FifteenMinutesLeftNotificator.class);
        assertEquals("Осталось 15 минут!", fifteen.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Через 15 минут удалятся все файлы. Пожалуйста, сохраните нужные Вам данные.", text(fifteen));
    }

    @Test
    public void damagedSavingToastsAndResetsMissingOrShortResetsQuietly() throws Exception {
        File picture = media("/WhatsApp/Media/WhatsApp Images/a.jpg", 30);
        // A value that is neither true nor false marks saving.txt as damaged. SettingsActivity
        // then toasts and resets every choice, MainActivity adds one toast, and the deleter toasts
        // and removes nothing.
        write(saving("whatsapp", "pictures", "everyday", "allfiles").replace("pictures true", "pictures yes"));
        SettingsActivity settings = SettingsActivityTest.open();
        assertEquals("Файл сохранения поврежден", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.whatsappBool || settings.allFiles || SettingsActivityTest.checked(settings, R.id.whatsapp));
        MainActivity main = MainActivityTest.open();
        assertFalse(main.whatsappBool || main.everyDayBool);
        assertEquals(2, ShadowToast.shownToastCount());
        broadcast(Deleter.class);
        assertTrue(ShadowToast.shownToastCount() > 2 && picture.exists());

        // From here on, no toast may appear. A file cut short makes DeleteLastFile delete nothing
        // and report zero, and both a short file and a missing file leave all choices false.
        int toasts = ShadowToast.shownToastCount();
        write("whatsapp true telegram");
        broadcast(DeleteLastFile.class);
        assertTrue(text(notification()).startsWith("Удаление успешно завершено. Удалено 0 файлов."));
        settings = SettingsActivityTest.open();
        assertFalse(settings.whatsappBool || SettingsActivityTest.checked(settings, R.id.whatsapp));
        new File(app().getFilesDir(), "saving.txt").delete();
        SettingsActivityTest.open();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
