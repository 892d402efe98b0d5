/*
 * Checks SettingsActivity: how it restores choices from saving.txt, labels the period options for
 * each mode, writes the choices back, deletes files at once with the Delete button and asks for
 * the storage permission. A messenger counts as installed only while its folder exists, so the
 * tests create that folder and remove it. Most tests open a fresh activity and read checkboxes,
 * labels, toasts and the next started intent.
 */
package com.torritor.autocleaner;

import static com.torritor.autocleaner.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** SettingsActivity takes a messenger's folder, under this relative path, as its being installed. */
    static final File WHATSAPP = new File("storage/emulated/0/WhatsApp/Media");

    @After
    public void removeMessengers() {
        // File.delete removes only the last, empty directory of the path, which is enough for the
        // next test to find the messenger missing.
        WHATSAPP.delete();
    }

    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * CompoundButton covers the checkboxes and also the period and mode buttons, so one cast reads
     * any of them.
     */
    static boolean checked(SettingsActivity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next screen
     * started since the previous check.
     */
    static String nextStarted() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensFromMainWithSavedChoicesAndUpNavigation() throws Exception {
        save("telegram", "videos", "gifs", "everymonth", "lastfiles");
        MainActivityTest.open().findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Building with the intent from the click opens the screen the way the main screen's
        // button does.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar1);
        assertEquals("Настройки", toolbar.getTitle().toString());
        assertTrue(checked(activity, R.id.telegram) && checked(activity, R.id.videos) && checked(activity, R.id.gifs));
        assertFalse(checked(activity, R.id.whatsapp) || checked(activity, R.id.pictures) || checked(activity, R.id.docs));
        // In last-files mode, the heading and the period labels read as ages, such as three days
        // or a month, not as schedules.
        assertTrue(checked(activity, R.id.month) && checked(activity, R.id.lastfiles) && !checked(activity, R.id.all));
        assertEquals("Удалять файлы через:", text(activity, R.id.textView9));
        assertEquals("3 дня", text(activity, R.id.day));
        assertEquals("Месяц", text(activity, R.id.month));

        // The toolbar's up arrow is its ImageButton child, and clicking it returns to
        // MainActivity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void messengerTicksOnlyWhenInstalledAndModeRelabels() {
        SettingsActivity activity = open();
        CheckBox whatsapp = activity.findViewById(R.id.whatsapp);
        // With no messenger folder, the click is undone and a toast says the messenger is not
        // installed; once the folder exists, the same click sticks and sets the field.
        whatsapp.performClick();
        assertFalse(whatsapp.isChecked());
        assertEquals("Whatsapp не установлен", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.telegram).performClick();
        assertEquals("Telegram не установлен", ShadowToast.getTextOfLatestToast());

        assertTrue(WHATSAPP.mkdirs());
        whatsapp.performClick();
        assertTrue(whatsapp.isChecked() && activity.whatsappBool);

        // Switching modes relabels the same buttons: the week button reads as an age in last-files
        // mode, and as a schedule under a schedule heading in all-files mode.
        activity.findViewById(R.id.lastfiles).performClick();
        assertEquals("Неделю", text(activity, R.id.week));
        activity.findViewById(R.id.all).performClick();
        assertEquals("Расписание удаления:", text(activity, R.id.textView9));
        assertEquals("Каждую неделю", text(activity, R.id.week));
    }

    @Test
    public void saveWritesChoicesInReadersOrder() throws Exception {
        // The folder must exist, or the messenger click would be undone.
        WHATSAPP.mkdirs();
        SettingsActivity activity = open();
        for (int id : new int[]{R.id.whatsapp, R.id.pictures, R.id.voicenotes, R.id.day, R.id.year, R.id.all}) {
            activity.findViewById(id).performClick();
        }
        activity.findViewById(R.id.save).performClick();
        // The written text equals Fixture.saving for the same keys, so the writer and the reader
        // agree on key order and format.
        assertEquals(saving("whatsapp", "pictures", "voicenotes", "everyyear", "allfiles"),
                new String(Files.readAllBytes(new File(app().getFilesDir(), "saving.txt").toPath()), "UTF-8"));
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void saveWithEmptyGroupsWritesNothing() {
        // With nothing chosen, each of the four groups shows its own prompt toast, no file is
        // written and no screen opens.
        open().findViewById(R.id.save).performClick();
        for (String toast : new String[]{"Выберите мессенджер", "Выберите что удалять", "Выберите время удаления", "Выберите метод удаления"}) {
            assertTrue(toast, ShadowToast.showedToast(toast));
        }
        assertEquals(4, ShadowToast.shownToastCount());
        assertFalse(new File(app().getFilesDir(), "saving.txt").exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void deleteNowRemovesOldFilesOrAllFiles() throws Exception {
        grant();
        save("whatsapp", "pictures", "everyweek", "lastfiles");
        File old = media("/WhatsApp/Media/WhatsApp Images/old.jpg", 8);
        File recent = media("/WhatsApp/Media/WhatsApp Images/recent.jpg", 6);
        File nested = media("/WhatsApp/Media/WhatsApp Images/Sent/old.jpg", 8);
        File video = media("/WhatsApp/Media/WhatsApp Video/old.mp4", 8);
        File telegram = media("/Telegram/Telegram Images/old.jpg", 8);
        SettingsActivity activity = open();
        activity.findViewById(R.id.delete).performClick();
        // Weekly last-files mode deletes only those files in the selected folder that are older
        // than seven days, nested ones too, and reports two.
        assertEquals("Удалено 2 файлов", ShadowToast.getTextOfLatestToast());
        assertFalse(old.exists() || nested.exists());
        assertTrue(recent.exists() && video.exists() && telegram.exists());

        // Clicking all-files changes the mode on screen without saving it, and the next Delete
        // uses that mode: it removes the six-day-old file and leaves the other folders alone.
        activity.findViewById(R.id.all).performClick();
        activity.findViewById(R.id.delete).performClick();
        assertEquals("Удалено 1 файлов", ShadowToast.getTextOfLatestToast());
        assertFalse(recent.exists());
        assertTrue(video.exists() && telegram.exists());
    }

    @Test
    public void lastFilesPeriodsAreYearMonthThreeDays() throws Exception {
        grant();
        assertAgeLimits("/Telegram/Telegram Documents", period -> {
            // A new activity each round picks up the newly saved period.
            save("telegram", "docs", period, "lastfiles");
            open().findViewById(R.id.delete).performClick();
        });
    }

    @Test
    public void deleteWithoutPermissionAsksAndRefusalForGoodOpensNotAllowed() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.delete).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
        // The flag is set true first, so the assert shows that a refusal from this screen resets
        // it to false. No rationale is set, so one denial counts as final and NotAllowedActivity
        // opens.
        MainActivity.mainActivityCreated = true;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(NotAllowedActivity.class.getName(), nextStarted());
        assertFalse(MainActivity.mainActivityCreated);
    }

    @Test
    public void notAllowedTellsWhereToGrantAndGoesBack() {
        NotAllowedActivity activity = Robolectric.buildActivity(NotAllowedActivity.class).setup().get();
        TextView message = (TextView) ((ViewGroup) activity.findViewById(R.id.back).getParent()).getChildAt(0);
        assertTrue(message.isShown() && message.getText().toString().startsWith("Нет доступа к файлам"));
        // The static flag picks the back button's target, so the test sets it both ways by hand.
        MainActivity.mainActivityCreated = true;
        activity.findViewById(R.id.back).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted());
        MainActivity.mainActivityCreated = false;
        activity.findViewById(R.id.back).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }
}
