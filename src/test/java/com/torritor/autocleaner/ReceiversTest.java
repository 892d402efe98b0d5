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
    static final Pattern NEXT = Pattern.compile(".*Время следующего удаления: \\S+ \\d\\d \\S+ \\d\\d:\\d\\d:\\d\\d (\\d{4})\\.");

    static void turnOn(String... trueKeys) throws Exception {
        grant();
        save(trueKeys);
        MainActivityTest.toggle(MainActivityTest.open());
    }

    static int yearIn(int field, int amount) {
        Calendar next = Calendar.getInstance();
        next.add(field, amount);
        return next.get(Calendar.YEAR);
    }

    @Test
    public void deleterClearsSelectedFoldersAndNotifies() throws Exception {
        File picture = media("/WhatsApp/Media/WhatsApp Images/a.jpg", 0);
        File sent = media("/WhatsApp/Media/WhatsApp Images/Sent/b.jpg", 0);
        File gif = media("/WhatsApp/Media/WhatsApp Animated Gifs/c.gif", 0);
        File telegramPicture = media("/Telegram/Telegram Images/d.jpg", 0);
        File video = media("/WhatsApp/Media/WhatsApp Video/e.mp4", 0);
        turnOn("whatsapp", "pictures", "gifs", "everymonth", "allfiles");

        Notification notification = fire(Deleter.class);
        assertFalse(picture.exists() || sent.exists() || gif.exists());
        assertTrue(telegramPicture.exists() && video.exists());
        assertEquals("Удаление завершено.", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(notification), text(notification).startsWith("Удаление успешно завершено. Удалено 3 файлов. "));
        Matcher next = NEXT.matcher(text(notification));
        assertTrue(text(notification), next.matches());
        assertEquals(yearIn(Calendar.MONTH, 1), Integer.parseInt(next.group(1)));
    }

    @Test
    public void deleteLastFileClearsOnlyOldFilesAndNotifies() throws Exception {
        File old = media("/Telegram/Telegram Audio/old.mp3", 8);
        File recent = media("/Telegram/Telegram Audio/recent.mp3", 6);
        File oldNested = media("/Telegram/Telegram Audio/x/old.mp3", 8);
        turnOn("telegram", "audios", "everyweek", "lastfiles");

        Notification notification = fire(DeleteLastFile.class);
        assertFalse(old.exists() || oldNested.exists());
        assertTrue(recent.exists());
        assertEquals("Удаление завершено.", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(notification), text(notification).startsWith("Удаление успешно завершено. Удалено 2 файлов. "));
        Matcher next = NEXT.matcher(text(notification));
        assertTrue(text(notification), next.matches());
        assertEquals(yearIn(Calendar.DATE, 7), Integer.parseInt(next.group(1)));
    }

    @Test
    public void warningsComeADayAndFifteenMinutesBefore() throws Exception {
        turnOn("whatsapp", "docs", "everyyear", "allfiles");
        Notification dayLeft = fire(DayLeftNotificator.class);
        assertEquals("Остался день!", dayLeft.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(dayLeft).startsWith("Завтра в "));
        Notification fifteen = fire(FifteenMinutesLeftNotificator.class);
        assertEquals("Осталось 15 минут!", fifteen.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Через 15 минут удалятся все файлы. Пожалуйста, сохраните нужные Вам данные.", text(fifteen));
    }

    @Test
    public void damagedSavingToastsAndResetsMissingOrShortResetsQuietly() throws Exception {
        File picture = media("/WhatsApp/Media/WhatsApp Images/a.jpg", 30);
        write(saving("whatsapp", "pictures", "everyday", "allfiles").replace("pictures true", "pictures yes"));
        SettingsActivity settings = SettingsActivityTest.open();
        assertEquals("Файл сохранения поврежден", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.whatsappBool || settings.allFiles || SettingsActivityTest.checked(settings, R.id.whatsapp));
        MainActivity main = MainActivityTest.open();
        assertFalse(main.whatsappBool || main.everyDayBool);
        assertEquals(2, ShadowToast.shownToastCount());
        app().sendBroadcast(new Intent(app(), Deleter.class));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.shownToastCount() > 2 && picture.exists());

        int toasts = ShadowToast.shownToastCount();
        write("whatsapp true telegram");
        settings = SettingsActivityTest.open();
        assertFalse(settings.whatsappBool || SettingsActivityTest.checked(settings, R.id.whatsapp));
        new File(app().getFilesDir(), "saving.txt").delete();
        SettingsActivityTest.open();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
