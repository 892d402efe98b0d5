/*
 * Runs one scheduled cleanup each time a broadcast arrives. onReceive first loads the user's
 * settings from saving.txt into the boolean fields through readerConditions. It then calls
 * deleting, which walks every enabled messenger and media folder pair and sums what delete removes
 * from each. reader reloads the same settings and moves the current date forward by each enabled
 * interval, and stringConverter turns that Date's toString text into a Russian label. The count
 * and the label go into a high-priority notification that opens MainActivity when tapped. The
 * fields are the only shared state, so readerConditions has to run before deleting or reader use
 * them.
 */
package com.torritor.autocleaner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class Deleter extends BroadcastReceiver {

    /**
     * Flags filled from saving.txt by readerConditions; they stay false (or keep older values) if
     * the file is missing or ends early. The first eight pick which folders deleting clears, and
     * the last four pick the intervals reader adds.
     */
    boolean telegramBool, whatsappBool, picturesBool, videosBool, gifsBool, audiosBool, docsBool, voicenotesBool, everyDayBool, everyWeekBool, everyMonthBool, everyYearBool;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must come first, since deleting() reads the flags this sets.
        readerConditions(context);
        // Java evaluates the concatenation left to right, so the files are deleted before reader()
        // rereads the settings and computes the next run time.
        String messageText = "Удаление успешно завершено. " + "Удалено " + deleting() + " файлов. " + "Время следующего удаления: " + reader(context) + ".";
        // Tapping the notification starts MainActivity; setAutoCancel below removes the
        // notification at the same moment.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,  new Intent(context, MainActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification =
                new NotificationCompat.Builder(context)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent)
                        .setCategory("err")
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setSmallIcon(R.drawable.w128h1281338911651trashcan)
                        .setContentTitle("Удаление завершено.")
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                        .setPriority(Notification.PRIORITY_MAX)
                        .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FifteenMinutesLeftNotificator also posts with id 1, so this completion notice replaces
        // any warning still showing.
        notificationManager.notify(1, notification);
    }

    /**
     * Builds the next-run label by taking the current time and adding every enabled interval. The
     * flags are not exclusive, so if both everyday and everyweek are true the result is eight days
     * ahead.
     */
    String reader (Context context) {
        Date date = new Date();
        readerConditions(context);
        if (everyDayBool){
            // Date's setters accept out-of-range values and roll them over, so day 31 plus 1
            // becomes day 1 of the next month.
            date.setDate(date.getDate() + 1);
        }
        if (everyWeekBool){
            date.setDate(date.getDate() + 7);
        }
        if (everyMonthBool){
            date.setMonth(date.getMonth() + 1);
        }
        if (everyYearBool){
            // getYear returns the year minus 1900, and setYear takes the same offset, so adding 1
            // moves exactly one year.
            date.setYear(date.getYear() + 1);
        }
        return stringConverter(date.toString());
    }

    /**
     * Parses the fixed layout of Date.toString, "EEE MMM dd HH:mm:ss zzz yyyy", by character
     * position. It returns "<weekday> <dd> <month> <HH:mm:ss> <yyyy>" with the weekday and month
     * in Russian.
     */
    String stringConverter (String string) {
        String result = "";
        // Characters 0 to 2 hold the English weekday abbreviation. An unknown value matches no
        // case and adds nothing, so the label starts with a space.
        switch (String.valueOf(string.charAt(0)) + string.charAt(1) + string.charAt(2)) {
            case "Mon": {
                result += "Понедельник";
                break;
            }
            case "Tue": {
                result += "Вторник";
                break;
            }
            case "Wed": {
                result += "Среда";
                break;
            }
            case "Thu": {
                result += "Четверг";
                break;
            }
            case "Fri": {
                result += "Пятница";
                break;
            }
            case "Sat": {
                result += "Суббота";
                break;
            }
            case "Sun": {
                result += "Воскресенье";
                break;
            }
        }
        // Characters 8 and 9 are the two-digit day of the month, kept with its leading zero.
        result += " " + string.charAt(8) + string.charAt(9) + " ";
        int month = 0;
        switch (String.valueOf(string.charAt(4)) + string.charAt(5) + string.charAt(6)) {
            case "Jan": {
                month = 0;
                break;
            }
            case "Feb": {
                month = 1;
                break;
            }
            case "Mar": {
                month = 2;
                break;
            }
            case "Apr": {
                month = 3;
                break;
            }
            case "May": {
                month = 4;
                break;
            }
            case "Jun": {
                month = 5;
                break;
            }
            case "Jul": {
                month = 6;
                break;
            }
            case "Aug": {
                month = 7;
                break;
            }
            case "Sep": {
                month = 8;
                break;
            }
            case "Oct": {
                month = 9;
                break;
            }
            case "Nov": {
                month = 10;
                break;
            }
            case "Dec": {
                month = 11;
                break;
            }
            // -1 matches no case in the next switch, so an unrecognised month adds nothing to the
            // label.
            default: {
                month = -1;
                break;
            }
        }
        switch (month) {
            case 0: {
                result += "Январь";
                break;
            }
            case 1: {
                result += "Февраль";
                break;
            }
            case 2: {
                result += "Март";
                break;
            }
            case 3: {
                result += "Апрель";
                break;
            }
            case 4: {
                result += "Май";
                break;
            }
            case 5: {
                result += "Июнь";
                break;
            }
            case 6: {
                result += "Июль";
                break;
            }
            case 7: {
                result += "Август";
                break;
            }
            case 8: {
                result += "Сентябрь";
                break;
            }
            case 9: {
                result += "Октябрь";
                break;
            }
            case 10: {
                result += "Ноябрь";
                break;
            }
            case 11: {
                result += "Декабрь";
                break;
            }
        }
        result += " ";
        // Indices 11 to 18 are the eight characters of HH:mm:ss.
        for (int i = 11; i < 19; i++){
            result += string.charAt(i);
        }
        result += " ";
        // Find the four-digit year after the time part
        for (int i = 19; i < string.length() - 3; i++){
            // Each position that matches adds four characters, so a second "20dd" later in the
            // text (for example inside the zone part) would also be appended.
            if (string.charAt(i) == '2' && string.charAt(i+1) == '0' && Character.isDigit(string.charAt(i+2)) && Character.isDigit(string.charAt(i+3))){
                result += string.charAt(i);
                result += string.charAt(i+1);
                result += string.charAt(i+2);
                result += string.charAt(i+3);
            }
        }
        return result;
    }

    /**
     * Reads saving.txt as whitespace-separated pairs of key and value in a fixed order: whatsapp,
     * telegram, pictures, videos, audios, gifs, docs, voicenotes, everyday, everyweek, everymonth,
     * everyyear. Each value must be exactly "true" or "false". A missing file or too few tokens
     * returns quietly. A wrong key or value stops parsing at that point, and the flags already set
     * keep their new values.
     */
    void readerConditions (Context context) {
        File file = new File(context.getFilesDir() + "/saving.txt");
        // try-with-resources closes the Scanner on every path, including the thrown
        // FileDamagedException.
        try (Scanner inputStream = new Scanner(file)) {
            // Each next() reads one token; when tokens run out it throws NoSuchElementException,
            // which the empty catch below swallows.
            if (inputStream.next().equals("whatsapp")){
                String whatsapp = inputStream.next();
                if (whatsapp.equals("true")){
                    whatsappBool = true;
                }
                else if (whatsapp.equals("false")){
                    whatsappBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("telegram")){
                String telegram = inputStream.next();
                if (telegram.equals("true")){
                    telegramBool = true;
                }
                else if (telegram.equals("false")){
                    telegramBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("pictures")){
                String pictures = inputStream.next();
                if (pictures.equals("true")){
                    picturesBool = true;
                }
                else if (pictures.equals("false")){
                    picturesBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("videos")){
                String videos = inputStream.next();
                if (videos.equals("true")){
                    videosBool = true;
                }
                else if (videos.equals("false")){
                    videosBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("audios")){
                String audios = inputStream.next();
                if (audios.equals("true")){
                    audiosBool = true;
                }
                else if (audios.equals("false")){
                    audiosBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("gifs")){
                String gifs = inputStream.next();
                if (gifs.equals("true")){
                    gifsBool = true;
                }
                else if (gifs.equals("false")){
                    gifsBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("docs")){
                String docs = inputStream.next();
                if (docs.equals("true")){
                    docsBool = true;
                }
                else if (docs.equals("false")){
                    docsBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("voicenotes")){
                String voicenotes = inputStream.next();
                if (voicenotes.equals("true")){
                    voicenotesBool = true;
                }
                else if (voicenotes.equals("false")){
                    voicenotesBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("everyday")){
                String everyday = inputStream.next();
                if (everyday.equals("true")){
                    everyDayBool = true;
                }
                else if (everyday.equals("false")){
                    everyDayBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("everyweek")){
                String everyweek = inputStream.next();
                if (everyweek.equals("true")){
                    everyWeekBool = true;
                }
                else if (everyweek.equals("false")){
                    everyWeekBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("everymonth")){
                String everymonth = inputStream.next();
                if (everymonth.equals("true")){
                    everyMonthBool = true;
                }
                else if (everymonth.equals("false")){
                    everyMonthBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
            if (inputStream.next().equals("everyyear")){
                String everyyear = inputStream.next();
                if (everyyear.equals("true")){
                    everyYearBool = true;
                }
                else if (everyyear.equals("false")){
                    everyYearBool = false;
                }
                else {
                    throw new FileDamagedException();
                }
            }
            else {
                throw new FileDamagedException();
            }
        } catch (FileNotFoundException e){}
        catch (NoSuchElementException e){}
        catch (FileDamagedException e){
            // Only a wrong key or value reaches this; a missing file and a short file are both
            // ignored without any message.
            Toast.makeText(context, "Файл сохранения поврежден", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the total number of entries removed across all selected folders. A folder is cleared
     * only when its media type and its messenger are both enabled. For example, with pictures,
     * telegram and whatsapp on, two image folders are cleared.
     */
    int deleting () {
        int amount = 0;
        if (picturesBool) {
            if (telegramBool) {
                amount += delete("/Telegram/Telegram Images");
            }
            if (whatsappBool) {
                amount += delete("/WhatsApp/Media/WhatsApp Images");
            }
        }
        if (videosBool) {
            if (telegramBool){
                amount += delete("/Telegram/Telegram Video");
            }
            if (whatsappBool){
                amount += delete("/WhatsApp/Media/WhatsApp Video");
            }
        }
        if (audiosBool) {
            if (telegramBool) {
                amount += delete("/Telegram/Telegram Audio");
            }
            if (whatsappBool) {
                amount += delete("/WhatsApp/Media/WhatsApp Audio");
            }
        }
        // Gifs have only a WhatsApp folder here, so the telegram flag has no effect on them.
        if (gifsBool) {
            if (whatsappBool) {
                amount += delete("/WhatsApp/Media/WhatsApp Animated Gifs");
            }
        }
        if (docsBool) {
            if (telegramBool) {
                amount += delete("/Telegram/Telegram Documents");
            }
            if (whatsappBool) {
                amount += delete("/WhatsApp/Media/WhatsApp Documents");
            }
        }
        // Voice notes, like gifs, are cleared only from the WhatsApp folder.
        if (voicenotesBool) {
            if (whatsappBool) {
                amount += delete("/WhatsApp/Media/WhatsApp Voice Notes");
            }
        }
        return amount;
    }

    /**
     * Deletes files directly in the folder (path is relative to external storage root) plus
     * entries one level down in its subfolders. The subfolders themselves are left in place.
     * Returns how many deletions succeeded.
     */
    int delete(String path) {
        File dir = new File(Environment.getExternalStorageDirectory() + path);
        int counter = 0;
        try {
            // listFiles returns null when the folder does not exist or cannot be read;
            // files.length then throws NullPointerException, which the catch turns into a result
            // of 0.
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // Only what delete() actually removes is counted.
                    if (files[i].delete()) counter++;
                }
                // Only the immediate contents are tried; anything nested deeper is not touched.
                if (files[i].isDirectory()) {
                    File[] files2 = files[i].listFiles();
                    // A subdirectory that cannot be listed is skipped.
                    for (int t = 0; files2 != null && t < files2.length; t++) {
                        // Entries here may be directories themselves; deleting a non-empty one
                        // does nothing, and it is not counted.
                        if (files2[t].delete()) counter++;
                    }
                }
            }
        }
        catch (NullPointerException e){}
        // Returns whatever was counted before any exception, so a partial run still reports the
        // deletions that did happen.
        return counter;
    }
}
