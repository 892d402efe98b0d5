/*
 * Drives the main screen of a scheduled-deletion app. It loads saved options from saving.txt into
 * boolean fields, restores an on/off flag from state.txt, and lets one button toggle a set of
 * repeating AlarmManager broadcasts. Turning on first checks the storage write permission. It then
 * schedules either a periodic deletion with 15-minute and day-before warning broadcasts or a daily
 * last-file deletion, and shows the next run time as a Russian date string. Turning off cancels
 * all four broadcasts. The options must be read before the button is pressed, because the
 * scheduling code reads the fields that reader fills.
 */
package com.torritor.autocleaner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Source and content options mirrored from saving.txt; reader sets each one from a true/false
     * token, and makingAllFalse clears them when a read fails.
     */
    boolean whatsappBool = false;
    boolean telegramBool = false;
    boolean picturesBool = false;
    boolean gifsBool = false;
    boolean videosBool = false;
    boolean audiosBool = false;
    boolean voicenotesBool = false;
    boolean docsBool = false;
    /**
     * Deletion period options. setAlarm tests them in the order day, week, month, year and uses
     * only the first that is true, so several true values act like the earliest one.
     */
    boolean everyDayBool = false;
    boolean everyWeekBool = false;
    boolean everyMonthBool = false;
    boolean everyYearBool = false;
    /**
     * Deletion modes from saving.txt. lastFiles picks the daily last-file broadcast and allFiles
     * the periodic deletion; if both are true, the last-file setup runs second and cancels the
     * periodic alarms.
     */
    boolean lastFiles = false;
    boolean allFiles = false;
    /**
     * Whether the schedule is on. It is loaded from state.txt in onCreate, flipped by the toggle
     * button, written back each time it changes, and it decides the button label.
     */
    boolean turnedOn;

    /**
     * Tag for the permission request, so onRequestPermissionsResult can tell this request's answer
     * from others.
     */
    private final static int PERMS_REQUEST_CODE = 123;
    /**
     * Static, so it outlives this instance; it is set just before NotAllowedActivity is opened
     * after the permission is refused.
     */
    static boolean mainActivityCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        final Button button = findViewById(R.id.turnOn);
        Button settings = findViewById(R.id.settings);
        Button about = findViewById(R.id.about);
        // Settings load once here, before the listener exists, because setAlarm and onClick read
        // the flags; no other code in this class reloads them.
        reader(new File(this.getFilesDir()+"/saving.txt"));
        turnedOn = readStateAlarm();
        // The label names the action the next press performs: turnOff while the schedule is on.
        if(turnedOn) button.setText(R.string.turnOff); else button.setText(R.string.turnOn);
        button.setOnClickListener(new View.OnClickListener() {

            // These fields are built once with the listener and reused by every press, so cancel
            // receives PendingIntents that match the ones set earlier. The intents name different
            // receiver classes, so the ones sharing request code 0 stay distinct.
            Intent dayLeftNotificatorIntent = new Intent(getApplicationContext(), DayLeftNotificator.class);
            PendingIntent dayLeftNotificatorPendingIntent = PendingIntent.getBroadcast(MainActivity.this,1, dayLeftNotificatorIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent fifteenMinutesLeftNotificatorIntent = new Intent(getApplicationContext(), FifteenMinutesLeftNotificator.class);
            PendingIntent fifteenMinutesLeftNotificatorPendingIntent = PendingIntent.getBroadcast(MainActivity.this,0, fifteenMinutesLeftNotificatorIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intent = new Intent(getApplicationContext(), Deleter.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent lastFileIntent = new Intent(getApplicationContext(), DeleteLastFile.class);
            PendingIntent lastFilePendingIntent = PendingIntent.getBroadcast(MainActivity.this,0, lastFileIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // All four names hold the same system service; they differ only to mark which alarm
            // each call handles.
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            AlarmManager dayLeftAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            AlarmManager fifteenMinutesLeftAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            AlarmManager deleteLastFileManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // Schedules the periodic deletion and its warnings from the chosen period and returns
            // the first deletion time, or null when no period flag is set. Each repeat interval is
            // the gap between now and that first deletion, measured once, so later runs keep that
            // fixed length.
            public Date setAlarm() {
                Date date = new Date();
                if(everyDayBool==true) {
                    Date ds = new Date();
                    // Date.setDate is lenient, so adding a day on the last day of a month rolls
                    // into the next month.
                    ds.setDate(ds.getDate()+1);

                    Date fifMinDate = new Date();
                    fifMinDate.setDate(fifMinDate.getDate()+1);
                    fifMinDate.setMinutes(fifMinDate.getMinutes()-15);

                    // Worked example: a daily setup made at 10:00 first fires at 10:00 the next
                    // day and repeats about every 86,400,000 ms. date is created before ds, so the
                    // interval is a few milliseconds longer than a day. The daily branch sets no
                    // day-before warning.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, ds.getTime(), ds.getTime()-date.getTime(), pendingIntent);
                    // The first warning comes 15 minutes before deletion and repeats at the
                    // deletion's interval, so it stays 15 minutes ahead of each one.
                    fifteenMinutesLeftAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fifMinDate.getTime(), ds.getTime()-date.getTime(), fifteenMinutesLeftNotificatorPendingIntent);
                    return ds;
                 }
                else if(everyWeekBool==true){
                    Date ds = new Date();
                    ds.setDate(ds.getDate()+7);

                    Date dayLeftDate = new Date();
                    // The day-before warning starts after 6 days, 24 hours ahead of the first
                    // weekly deletion on day 7.
                    dayLeftDate.setDate(dayLeftDate.getDate()+6);
                    Date fifMinDate = new Date();
                    fifMinDate.setDate(fifMinDate.getDate()+7);
                    fifMinDate.setMinutes(fifMinDate.getMinutes()-15);

                    am.setRepeating(AlarmManager.RTC_WAKEUP, ds.getTime(), ds.getTime()-date.getTime(), pendingIntent);
                    // The weekly day-before warning first fires after 6 days and then repeats
                    // every week, a day before each deletion.
                    dayLeftAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dayLeftDate.getTime(), ds.getTime()-date.getTime(), dayLeftNotificatorPendingIntent);
                    fifteenMinutesLeftAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fifMinDate.getTime(), ds.getTime()-date.getTime(), fifteenMinutesLeftNotificatorPendingIntent);
                    return ds;
                }
                else if(everyMonthBool==true){
                    Date ds = new Date();
                    // The month step depends on the current month, so the interval is 28 to 31
                    // days of milliseconds. That length stays fixed for every repeat instead of
                    // following calendar months.
                    ds.setMonth(ds.getMonth()+1);

                    Date dayLeftDate = new Date();
                    dayLeftDate.setMonth(dayLeftDate.getMonth()+1);
                    // Stepping back a day after the month step puts the warning 24 hours before
                    // the first deletion.
                    dayLeftDate.setDate(dayLeftDate.getDate()-1);
                    Date fifMinDate = new Date();
                    fifMinDate.setMonth(fifMinDate.getMonth()+1);
                    fifMinDate.setMinutes(fifMinDate.getMinutes()-15);

                    am.setRepeating(AlarmManager.RTC_WAKEUP, ds.getTime(), ds.getTime()-date.getTime(), pendingIntent);
                    dayLeftAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dayLeftDate.getTime(), ds.getTime()-date.getTime(), dayLeftNotificatorPendingIntent);
                    fifteenMinutesLeftAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fifMinDate.getTime(), ds.getTime()-date.getTime(), fifteenMinutesLeftNotificatorPendingIntent);
                    return ds;
                }
                else if(everyYearBool==true){
                    Date ds = new Date();
                    // The year step gives a 365- or 366-day interval, which stays fixed for later
                    // repeats.
                    ds.setYear(ds.getYear()+1);

                    Date dayLeftDate = new Date();
                    dayLeftDate.setYear(dayLeftDate.getYear()+1);
                    dayLeftDate.setDate(dayLeftDate.getDate()-1);
                    Date fifMinDate = new Date();
                    fifMinDate.setYear(fifMinDate.getYear()+1);
                    fifMinDate.setMinutes(fifMinDate.getMinutes()-15);

                    am.setRepeating(AlarmManager.RTC_WAKEUP, ds.getTime(), ds.getTime()-date.getTime(), pendingIntent);
                    dayLeftAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, dayLeftDate.getTime(), ds.getTime()-date.getTime(), dayLeftNotificatorPendingIntent);
                    fifteenMinutesLeftAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fifMinDate.getTime(), ds.getTime()-date.getTime(), fifteenMinutesLeftNotificatorPendingIntent);
                    return ds;
                }
                else return null;
            }

            @Override
            public void onClick(View v) {
                // While the schedule is off, a press tries to turn it on; while it is on, a press
                // turns it off.
                if(turnedOn==false) {
                    // Without the write permission nothing is scheduled. The request is made
                    // instead, and the user must press again after granting it.
                    if(deleteTest()){
                        if (allFiles) {
                            // Every alarm is cancelled first, so a schedule from a different
                            // period or mode does not keep firing beside the new one.
                            am.cancel(pendingIntent);
                            dayLeftAlarmManager.cancel(dayLeftNotificatorPendingIntent);
                            fifteenMinutesLeftAlarmManager.cancel(fifteenMinutesLeftNotificatorPendingIntent);
                            deleteLastFileManager.cancel(lastFilePendingIntent);
                            Date next = setAlarm();
                            // Without a period setAlarm schedules nothing and returns null.
                            if (next != null) {
                                button.setText(R.string.turnOff);
                                turnedOn = true;
                                writeStateAlarm(turnedOn);
                                Toast.makeText(getApplicationContext(), "Планировщик удаления создан. Время следущего удаления: " + stringConverter(next.toString()) + ".", Toast.LENGTH_LONG).show();
                            }
                        }

                        // This mode always repeats daily and ignores the period flags. When both
                        // modes are on, it cancels whatever the allFiles branch just set.
                        if (lastFiles) {
                            am.cancel(pendingIntent);
                            dayLeftAlarmManager.cancel(dayLeftNotificatorPendingIntent);
                            fifteenMinutesLeftAlarmManager.cancel(fifteenMinutesLeftNotificatorPendingIntent);
                            deleteLastFileManager.cancel(lastFilePendingIntent);
                            Date nowD = new Date();
                            Date date = new Date();
                            // Worked example: set at 10:00, the last-file broadcast first fires at
                            // 10:00 the next day and then about every 24 hours.
                            date.setDate(date.getDate() + 1);
                            button.setText(R.string.turnOff);
                            turnedOn = true;
                            writeStateAlarm(turnedOn);
                            deleteLastFileManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), date.getTime() - nowD.getTime(), lastFilePendingIntent);
                            Toast.makeText(getApplicationContext(), "Планировщик удаления создан. Время следущего удаления: " + stringConverter(date.toString()) + ".", Toast.LENGTH_LONG).show();
                        }
                        // With neither mode chosen, or all files with no period, nothing is
                        // scheduled and the state stays off.
                        if (!turnedOn) {
                            Toast.makeText(getApplicationContext(), "Выберите настройки удаления", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else requestPerms();
                }

                else {
                    // Turning off cancels all four broadcasts whichever mode set them; cancelling
                    // an alarm that was never set has no effect.
                    am.cancel(pendingIntent);
                    dayLeftAlarmManager.cancel(dayLeftNotificatorPendingIntent);
                    fifteenMinutesLeftAlarmManager.cancel(fifteenMinutesLeftNotificatorPendingIntent);
                    deleteLastFileManager.cancel(lastFilePendingIntent);
                    button.setText(R.string.turnOn);
                    turnedOn = false;
                    writeStateAlarm(turnedOn);
                    Toast.makeText(getApplicationContext(), "Планировщик удален", Toast.LENGTH_SHORT).show();
                }
            }

        });
        // The activity itself handles this button through its own onClick, which opens
        // SettingsActivity.
        settings.setOnClickListener(this);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),About.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings menu item is consumed but does nothing; other items go to the default
        // handling.
        switch (item.getItemId()){
            case R.id.action_settings:{
                return true;
            }
            default:return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onClick(View v) {
        // Handles only the settings button, since it is the only view given this listener.
        Intent intent = new Intent(this,SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Reads saving.txt as whitespace-separated key and value tokens in a fixed order: whatsapp,
     * telegram, pictures, videos, audios, gifs, docs, voicenotes, everyday, everyweek, everymonth,
     * everyyear, lastfiles, allfiles. Each key must match exactly, and each value must be exactly
     * true or false. Fields are set as they are read, so a failure partway leaves earlier ones set
     * until a catch clears the twelve option flags; lastFiles and allFiles are not cleared there.
     */
    void reader (File f){
        if(f!=null) {
            try (Scanner reader = new Scanner(f)) {
                // A wrong key here, or anywhere below, means the file is not in the expected
                // layout, and FileDamagedException is thrown.
                if(reader.next().equals("whatsapp")) {
                    String str = reader.next();

                    if (str.equals("true")) {
                        whatsappBool = true;
                    } else if (str.equals("false")) whatsappBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("telegram")) {
                    String str = reader.next();
                    if (str.equals("true")) {
                        telegramBool = true;
                    } else if (str.equals("false")) telegramBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("pictures")) {
                    String str = reader.next();

                    if (str.equals("true")) picturesBool = true;
                    else if (str.equals("false")) picturesBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("videos")) {
                    String str = reader.next();
                    if (str.equals("true")) videosBool = true;
                    else if (str.equals("false")) videosBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("audios")) {
                    String str = reader.next();
                    if (str.equals("true")) {
                        audiosBool = true;
                    } else if (str.equals("false")) audiosBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("gifs")) {
                    String str = reader.next();
                    if (str.equals("true")) {
                        gifsBool = true;
                    } else if (str.equals("false")) gifsBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("docs")) {
                    String str = reader.next();
                    if (str.equals("true")) {
                        docsBool = true;
                    } else if (str.equals("false")) docsBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("voicenotes")) {
                    String str = reader.next();
                    if (str.equals("true")) {
                        voicenotesBool = true;
                    } else if (str.equals("false")) voicenotesBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("everyday")) {
                    String str = reader.next();

                    if (str.equals("true")) {
                        everyDayBool = true;
                    } else if (str.equals("false")) everyDayBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("everyweek")) {
                    String str = reader.next();

                    if (str.equals("true")) {
                        everyWeekBool = true;
                    } else if (str.equals("false")) everyWeekBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("everymonth")) {
                    String str = reader.next();

                    if (str.equals("true")) {
                        everyMonthBool = true;
                    } else if (str.equals("false")) everyMonthBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
                if(reader.next().equals("everyyear")) {
                    String str = reader.next();

                    if (str.equals("true")) {
                        everyYearBool = true;
                    } else if (str.equals("false")) everyYearBool = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();

                if(reader.next().equals("lastfiles")) {
                    String str = reader.next();

                    if (str.equals("true")) {
                        lastFiles = true;
                    } else if (str.equals("false")) lastFiles = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();

                if(reader.next().equals("allfiles")) {
                    String str = reader.next();

                    if (str.equals("true")) {
                        allFiles = true;
                    } else if (str.equals("false")) allFiles = false;
                    else throw new FileDamagedException();
                }
                else throw new FileDamagedException();
             }
            catch (FileNotFoundException | NoSuchElementException ex) {
                // A missing file, or one that ends early, resets the options silently, since
                // Scanner.next throws NoSuchElementException when tokens run out.
                makingAllFalse();
            }
            catch(FileDamagedException e){
                // Unlike a missing or short file, a malformed one is reported to the user after
                // the reset.
                makingAllFalse();
                Toast.makeText(getApplicationContext(),"Файл сохранения поврежден",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the twelve option flags but leaves lastFiles and allFiles as they were.
     */
    void makingAllFalse(){
        telegramBool = false;
        whatsappBool = false;
        picturesBool = false;
        gifsBool = false;
        videosBool = false;
        audiosBool = false;
        voicenotesBool = false;
        docsBool = false;
        everyDayBool = false;
        everyWeekBool = false;
        everyMonthBool = false;
        everyYearBool = false;
    }

    boolean readStateAlarm(){
        // writeStateAlarm builds this path with the same expression; change both together or the
        // saved state will not be found.
        File alarm = new File(this.getFilesDir()+"state.txt");
        try (Scanner reader = new Scanner(alarm)) {
            String str = reader.next();

            // Boolean.valueOf gives true only for the text true in any letter case, so any other
            // token reads as off; a missing file also gives false.
            return Boolean.valueOf(str);
        }
        catch (IOException e){
           return false;
        }
    }

    void writeStateAlarm(boolean onOff){
        try {
            // Overwrites the whole file with true or false. A failed write is ignored, so the
            // stored state can differ from the button until the next successful write.
            File alarm = new File(this.getFilesDir() + "state.txt");
            FileWriter writer = new FileWriter(alarm);

            writer.write(String.valueOf(onOff));
            writer.close();
        }
        catch (IOException e){
        }
    }

    // Turns the output of Date.toString() into a Russian "weekday day month time year" string
    String stringConverter (String date){
        String result="";
        // Relies on the fixed Date.toString layout: weekday in characters 0 to 2, month in 4 to 6,
        // day in 8 and 9, time in 11 to 18. An unknown weekday adds nothing.
        switch (""+date.charAt(0)+date.charAt(1)+date.charAt(2)){
            case "Mon":
                result = result + "Понедельник";
                break;
            case "Tue":
                result = result + "Вторник";
                break;
            case "Wed":
                result = result + "Среда";
                break;
            case "Thu":
                result = result + "Четверг";
                break;
            case "Fri":
                result = result + "Пятница";
                break;
            case "Sat":
                result = result + "Суббота";
                break;
            case "Sun":
                result = result + "Воскресенье";
                break;
        }
        // The day of month is copied as two characters, keeping any leading zero.
        result = result +" "+date.charAt(8)+""+date.charAt(9);
        result = result + " ";

        // The month abbreviation maps to an index first, then to the Russian name; the -1 left by
        // an unknown abbreviation matches no case and adds nothing.
        int month = -1;
        switch (""+date.charAt(4)+date.charAt(5)+date.charAt(6)){
            case "Jan":
                month = 0;
                break;
            case "Feb":
                month = 1;
                break;
            case "Mar":
                month = 2;
                break;
            case "Apr":
                month = 3;
                break;
            case "May":
                month = 4;
                break;
            case "Jun":
                month = 5;
                break;
            case "Jul":
                month = 6;
                break;
            case "Aug":
                month = 7;
                break;
            case "Sep":
                month = 8;
                break;
            case "Oct":
                month = 9;
                break;
            case "Nov":
                month = 10;
                break;
            case "Dec":
                month = 11;
                break;
        }
        switch (month){
            case 0:
                result = result + "Январь";
                break;
            case 1:
                result = result + "Февраль";
                break;
            case 2:
                result = result + "Март";
                break;
            case 3:
                result = result + "Апрель";
                break;
            case 4:
                result = result + "Май";
                break;
            case 5:
                result = result + "Июнь";
                break;
            case 6:
                result = result + "Июль";
                break;
            case 7:
                result = result + "Август";
                break;
            case 8:
                result = result + "Сентябрь";
                break;
            case 9:
                result = result + "Октябрь";
                break;
            case 10:
                result = result + "Ноябрь";
                break;
            case 11:
                result = result + "Декабрь";
                break;
        }
        result = result + " ";
        // Copies the HH:mm:ss time, eight characters from index 11.
        for(int i=11;i<19;i++){
            result = result + date.charAt(i);
        }
        result = result + " ";
        // The year is searched for after the time field, stopping 3 characters before the end so
        // that i+3 stays in range. Only "20" followed by two digits is appended.
        for(int i=19;i<date.length()-3;i++){
            if(date.charAt(i)=='2'&&date.charAt(i+1)=='0'&&Character.isDigit(date.charAt(i+2))&&Character.isDigit(date.charAt(i+3))) result = result + date.charAt(i) + date.charAt(i+1) + date.charAt(i+2) +date.charAt(i+3);
        }
        return result;
    }

    /**
     * Returns true only if every listed permission is held by this app or its caller; onClick
     * checks it before scheduling deletions.
     */
    boolean deleteTest() {
        String[] permissions = new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        for (String str : permissions) {
            if (checkCallingOrSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                return  false;
            }
        }
        return true;


    }

    private void requestPerms(){
        String[] permissions = new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };

        // Runtime requests exist only from API 23. Below that the call is skipped, because the
        // permission is granted at install time.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            requestPermissions(permissions,PERMS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Starts false for any other request code, then ANDs in each result, so one denial makes
        // it false; an empty result array with this code leaves it true.
        boolean allowed = requestCode == PERMS_REQUEST_CODE;
        for(int res : grantResults){
            allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
        }
        if(!allowed && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean showRationale = shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
            // When no rationale is to be shown after a denial, the user goes to
            // NotAllowedActivity; otherwise a short toast reports missing file access, and a later
            // press can ask again.
            if (!showRationale) {
                mainActivityCreated = true;
                Intent intent = new Intent(getApplicationContext(), NotAllowedActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Нет доступа к файлам", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
