/*
 * Checks MainActivity's on/off toggle against saving.txt. Each test writes settings through
 * Fixture, usually grants the storage permission, opens a fresh activity and clicks the toggle. It
 * then reads the button label, the alarms that the shadow AlarmManager recorded and the latest
 * toast; the count and times of the alarms show which receivers each mode schedules. The receiver
 * and settings tests reuse open and toggle to set alarms up.
 */
package com.torritor.autocleaner;

import static com.torritor.autocleaner.Fixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup takes the activity from creation to resumed, so each call is a new instance that reads
     * the saved state afresh.
     */
    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the clicked button so the caller can read the label it switched to.
     */
    static Button toggle(MainActivity activity) {
        Button button = activity.findViewById(R.id.turnOn);
        button.performClick();
        return button;
    }

    @Test
    public void opensWithLabelOfLastToggleAndMenu() throws Exception {
        MainActivity activity = open();
        assertEquals("Включить", ((Button) activity.findViewById(R.id.turnOn)).getText().toString());
        assertEquals("Настройки", ((Button) activity.findViewById(R.id.settings)).getText().toString());
        assertEquals("О приложении", ((Button) activity.findViewById(R.id.about)).getText().toString());
        android.support.v7.widget.Toolbar bar = activity.findViewById(R.id.action_bar);
        assertEquals("Настройки", bar.getMenu().findItem(R.id.action_settings).getTitle().toString());

        // After a successful turn-on, an activity opened later shows the off label, so the on
        // state outlives the instance that set it.
        grant();
        save("whatsapp", "pictures", "everyday", "allfiles");
        toggle(open());
        assertEquals("Выключить", ((Button) open().findViewById(R.id.turnOn)).getText().toString());
    }

    @Test
    public void turnOnAllFilesSetsDeleterAndWarnings() throws Exception {
        grant();
        save("whatsapp", "pictures", "everyweek", "allfiles");
        MainActivity activity = open();
        // Taken just before the click; the 5000 ms tolerance in the asserts covers the time
        // between this and the scheduling.
        long now = System.currentTimeMillis();
        assertEquals("Выключить", toggle(activity).getText().toString());
        assertTrue(activity.readStateAlarm());
        // Weekly all-files mode sets three alarms, each repeating every 7 days: the deletion at
        // now plus 7 days, the day-before warning at now plus 6 days, and the fifteen-minute
        // warning at now plus 7 days minus 900000 ms.
        assertEquals(3, alarms().size());
        assertEquals(now + 7 * DAY, alarm(Deleter.class).triggerAtTime, 5000);
        assertEquals(7 * DAY, alarm(Deleter.class).interval, 5000);
        assertEquals(now + 6 * DAY, alarm(DayLeftNotificator.class).triggerAtTime, 5000);
        assertEquals(now + 7 * DAY - 15 * 60000, alarm(FifteenMinutesLeftNotificator.class).triggerAtTime, 5000);
        assertEquals(7 * DAY, alarm(DayLeftNotificator.class).interval, 5000);
        assertEquals(7 * DAY, alarm(FifteenMinutesLeftNotificator.class).interval, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Планировщик удаления создан. Время следущего удаления: "));
    }

    @Test
    public void toastGivesYearOfNextDeletion() throws Exception {
        grant();
        save("telegram", "videos", "everyyear", "allfiles");
        toggle(open());
        // With the yearly period the deletion falls one year on, and the toast ends with that year
        // and a period, so the toast and the alarm name the same year.
        Calendar next = Calendar.getInstance();
        next.setTime(new Date(alarm(Deleter.class).triggerAtTime));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) + 1, next.get(Calendar.YEAR));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" " + next.get(Calendar.YEAR) + "."));
    }

    @Test
    public void turnOnLastFilesSetsOneDailyAlarm() throws Exception {
        grant();
        save("whatsapp", "docs", "everymonth", "lastfiles");
        MainActivity activity = open();
        assertEquals("Выключить", toggle(activity).getText().toString());
        assertTrue(activity.readStateAlarm());
        // Last-files mode sets only a daily DeleteLastFile alarm, whatever period is saved; here
        // the period is monthly.
        assertEquals(1, alarms().size());
        assertEquals(DAY, alarm(DeleteLastFile.class).interval, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Планировщик удаления создан."));
    }

    @Test
    public void bothModesSavedLeaveOnlyTheLastFilesAlarm() throws Exception {
        grant();
        save("whatsapp", "docs", "everyweek", "lastfiles", "allfiles");
        toggle(open());
        // With both mode keys true, only the last-files alarm is set.
        assertEquals(1, alarms().size());
        assertNotNull(alarm(DeleteLastFile.class));
    }

    @Test
    public void dailyAllFilesHasNoDayBeforeWarning() throws Exception {
        grant();
        save("whatsapp", "docs", "everyday", "allfiles");
        toggle(open());
        // The daily period gets no day-before warning, so only the deletion and the fifteen-minute
        // warning are set, and both repeat daily.
        assertEquals(2, alarms().size());
        assertNull(alarm(DayLeftNotificator.class));
        assertEquals(DAY, alarm(Deleter.class).interval, 5000);
        assertEquals(DAY, alarm(FifteenMinutesLeftNotificator.class).interval, 5000);
    }

    @Test
    public void turnOnWithoutModeSchedulesNothing() throws Exception {
        grant();
        save("whatsapp", "pictures", "everyday");
        MainActivity activity = open();
        // With no mode chosen, the click shows a prompt toast, schedules nothing and leaves both
        // the label and the stored alarm state off.
        assertEquals("Включить", toggle(activity).getText().toString());
        assertEquals("Выберите настройки удаления", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().isEmpty());
        assertFalse(activity.readStateAlarm());

        // A mode saved without any period fails the same way; the count of two proves that each
        // failed click showed exactly one toast.
        save("whatsapp", "pictures", "allfiles");
        assertEquals("Включить", toggle(open()).getText().toString());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Выберите настройки удаления", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void turnOffCancelsEveryAlarm() throws Exception {
        grant();
        save("whatsapp", "pictures", "everymonth", "allfiles");
        MainActivity activity = open();
        toggle(activity);
        assertEquals(3, alarms().size());
        // A second click cancels all three alarms, and an activity opened afterwards shows the on
        // label again.
        assertEquals("Включить", toggle(activity).getText().toString());
        assertTrue(alarms().isEmpty());
        assertEquals("Планировщик удален", ShadowToast.getTextOfLatestToast());
        assertEquals("Включить", ((Button) open().findViewById(R.id.turnOn)).getText().toString());
    }

    @Test
    public void withoutPermissionToggleAsksAndHandlesRefusal() throws Exception {
        // The permission is not granted here, so the toggle only asks for it; Robolectric records
        // the request and starts the system's request intent.
        save("whatsapp", "pictures", "everyday", "allfiles");
        MainActivity activity = open();
        toggle(activity);
        assertTrue(alarms().isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());

        // A denial while the rationale should show counts as a plain refusal: it gives a toast and
        // opens no new screen.
        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("Нет доступа к файлам", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Without the rationale, the denial counts as final, so NotAllowedActivity opens and the
        // static flag is left true, which sends its back button to MainActivity.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(NotAllowedActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivity.mainActivityCreated);
    }

    @Test
    public void aboutButtonOpensAbout() {
        open().findViewById(R.id.about).performClick();
        assertEquals(About.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The first child of About's content frame is a text view; the test checks that it is
        // shown and holds the app's description.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.isShown() && text.getText().toString().startsWith("AutoCleaner удаляет медиафайлы WhatsApp и Telegram"));
    }
}
