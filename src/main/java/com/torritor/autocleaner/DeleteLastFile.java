/*
 * When its broadcast arrives, the receiver loads twelve on/off settings from saving.txt into its
 * fields. It then deletes old files from the enabled WhatsApp and Telegram media folders on
 * external storage and posts a notification with the deleted count and the next run date. The
 * fields are the shared state, so readerConditions() must fill them before deleting() or reader()
 * reads them. deleting() picks folders from the media-kind and app flags and passes each one to
 * delete(), which checks file ages against the period flags. reader() moves today forward by the
 * period flags, and stringConverter() turns that Date.toString() text into a Russian date.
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

public class DeleteLastFile extends BroadcastReceiver {
    /**
     * The first eight flags choose apps and media kinds and the last four choose periods. All
     * start false, so with no saving.txt deleting() removes nothing and reader() reports today.
     */
    boolean whatsappBool, telegramBool, picturesBool,gifsBool,audiosBool,videosBool,voicenotesBool,docsBool,everyDayBool,
                                                                                    everyWeekBool,everyMonthBool,everyYearBool;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before the text below is built, because deleting() reads these fields.
        readerConditions(context);
        // Concatenation evaluates left to right, so files are deleted before reader() reloads the
        // settings and computes the next date.
        String bigText = "Удаление успешно завершено. Удалено " + String.valueOf(deleting()) + " файлов. Время следующего удаления: " + reader(context) +".";
        // Tapping opens MainActivity. FLAG_CANCEL_CURRENT drops any earlier pending intent with
        // request code 0 for that activity before a new one is made.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification n  = new NotificationCompat.Builder(context)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pIntent)
                .setCategory("err")
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.w128h1281338911651trashcan)
                .setContentTitle("Удаление завершено.")
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(bigText))
                .setPriority(Notification.PRIORITY_MAX)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // DayLeftNotificator also uses id 1, so whichever receiver posts later replaces the
        // other's notification.
        notificationManager.notify(1, n);
    }

    /**
     * Reloads the flags itself, then adds one offset for each true period flag. The offsets add
     * up: with everyday and everyweek both true the result is eight days ahead. Date is lenient,
     * so setDate past the end of a month rolls into the next month, and Jan 31 plus one day gives
     * Feb 1.
     */
    String reader(Context context) {
        Date date = new Date();
        readerConditions(context);
        if (everyDayBool) {
            date.setDate(date.getDate() + 1);
        }
        if (everyWeekBool) {
            date.setDate(date.getDate() + 7);
        }
        if (everyMonthBool) {
            date.setMonth(date.getMonth() + 1);
        }
        if (everyYearBool) {
            date.setYear(date.getYear() + 1);
        }

        return stringConverter(date.toString());
    }

    // Turns the output of Date.toString() into a Russian date text
    String stringConverter(String endDateStr) {
        // Relies on the fixed Date.toString() layout "EEE MMM dd HH:mm:ss zzz yyyy". For example,
        // "Tue Mar 05 14:30:00 GMT+03:00 2024" becomes "Вторник 05 Март 14:30:00 2024".
        String newDateToString = "";

        // Characters 0 to 2 hold the English day abbreviation. An unknown one adds no day name,
        // but the rest of the text still follows.
        switch (String.valueOf(endDateStr.charAt(0)) + endDateStr.charAt(1) + endDateStr.charAt(2)) {
            case "Mon":
                newDateToString += "Понедельник";
                break;
            case "Tue":
                newDateToString += "Вторник";
                break;
            case "Wed":
                newDateToString += "Среда";
                break;
            case "Thu":
                newDateToString += "Четверг";
                break;
            case "Fri":
                newDateToString += "Пятница";
                break;
            case "Sat":
                newDateToString += "Суббота";
                break;
            case "Sun":
                newDateToString += "Воскресенье";
                break;
        }
        newDateToString += " ";
        // Characters 8 and 9 are the two-digit day of the month, kept with any leading zero.
        newDateToString += String.valueOf(endDateStr.charAt(8)) + endDateStr.charAt(9);
        newDateToString += " ";
        int month;
        // Characters 4 to 6 give the month abbreviation, which is mapped to 0..11 here and to its
        // Russian name below. An unmatched name gives -1, which matches no case in the second
        // switch and adds nothing.
        switch (String.valueOf(endDateStr.charAt(4)) + endDateStr.charAt(5) + endDateStr.charAt(6)) {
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
            default:
                month = -1;
                break;
        }
        switch (month) {
            case 0:
                newDateToString += "Январь";
                break;
            case 1:
                newDateToString += "Февраль";
                break;
            case 2:
                newDateToString += "Март";
                break;
            case 3:
                newDateToString += "Апрель";
                break;
            case 4:
                newDateToString += "Май";
                break;
            case 5:
                newDateToString += "Июнь";
                break;
            case 6:
                newDateToString += "Июль";
                break;
            case 7:
                newDateToString += "Август";
                break;
            case 8:
                newDateToString += "Сентябрь";
                break;
            case 9:
                newDateToString += "Октябрь";
                break;
            case 10:
                newDateToString += "Ноябрь";
                break;
            case 11:
                newDateToString += "Декабрь";
                break;
        }
        newDateToString += " ";
        // Characters 11 to 18 are the HH:mm:ss time, copied unchanged.
        for (int i = 11; i < 19; i++) {
            newDateToString += endDateStr.charAt(i);
        }
        newDateToString += " ";
        // The time zone text varies in length, so the year is found by scanning from index 19 for
        // '2', '0' and two digits. The bound length-3 keeps charAt(i + 3) inside the string. In
        // the example the 34-character text has its year run at index 30.
        for (int i = 19; i < endDateStr.length()-3; i++) {
            if (endDateStr.charAt(i) == '2' && endDateStr.charAt(i + 1) == '0' && Character.isDigit(endDateStr.charAt(i + 2)) && Character.isDigit(endDateStr.charAt(i + 3)))
                newDateToString = newDateToString + endDateStr.charAt(i) + endDateStr.charAt(i + 1) + endDateStr.charAt(i + 2) + endDateStr.charAt(i + 3);
        }
        return  newDateToString;
    }

    /**
     * Reads saving.txt as whitespace-separated tokens: twelve key-value pairs in the fixed order
     * whatsapp, telegram, pictures, videos, audios, gifs, docs, voicenotes, everyday, everyweek,
     * everymonth, everyyear. Each value must be exactly true or false. A wrong key, a wrong value
     * or keys out of order raises FileDamagedException and shows a short toast. Tokens after the
     * twelfth pair are ignored.
     */
    void readerConditions(Context context) {
        File newFile = new File(context.getFilesDir() + "/saving.txt");
        // A missing, empty or short file changes nothing more and shows no message. On damage,
        // flags read before the bad token keep their new values and the rest keep their old ones.
        try (Scanner scan = new Scanner(newFile)) {
            // Matching is case-sensitive, so a value such as "True" or "1" counts as damage.
            if(scan.next().equals("whatsapp")) {
                String line = scan.next();
                if (line.equals("true")) {
                    whatsappBool = true;
                } else if (line.equals("false")) {
                    whatsappBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("telegram")) {
                String line = scan.next();
                if (line.equals("true")) {
                    telegramBool = true;
                } else if (line.equals("false")) {
                    telegramBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("pictures")) {
                String line = scan.next();
                if (line.equals("true")) {
                    picturesBool = true;
                } else if (line.equals("false")) {
                    picturesBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("videos")) {
                String line = scan.next();
                if (line.equals("true")) {
                    videosBool = true;
                } else if (line.equals("false")) {
                    videosBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("audios")) {
                String line = scan.next();
                if (line.equals("true")) {
                    audiosBool = true;
                } else if (line.equals("false")) {
                    audiosBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("gifs")) {
                String line = scan.next();
                if (line.equals("true")) {
                    gifsBool = true;
                } else if (line.equals("false")) {
                    gifsBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("docs")) {
                String line = scan.next();
                if (line.equals("true")) {
                    docsBool = true;
                } else if (line.equals("false")) {
                    docsBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("voicenotes")) {
                String line = scan.next();
                if (line.equals("true")) {
                    voicenotesBool = true;
                } else if (line.equals("false")) {
                    voicenotesBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("everyday")) {
                String line= scan.next();
                if (line.equals("true")) {
                    everyDayBool = true;
                } else if (line.equals("false")) {
                    everyDayBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("everyweek")) {
                String line= scan.next();
                if (line.equals("true")) {
                    everyWeekBool = true;
                } else if (line.equals("false")) {
                    everyWeekBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("everymonth")) {
                String line = scan.next();
                if (line.equals("true")) {
                    everyMonthBool = true;
                } else if (line.equals("false")) {
                    everyMonthBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }
            if(scan.next().equals("everyyear")) {
                String line = scan.next();
                if (line.equals("true")) {
                    everyYearBool = true;
                } else if (line.equals("false")) {
                    everyYearBool = false;
                } else {
                    throw new FileDamagedException();
                }
            } else {
                throw new FileDamagedException();
            }

        } catch (FileNotFoundException e) {


        } catch (NoSuchElementException e) {
        } catch (FileDamagedException e) {
            Toast.makeText(context, "Файл сохранения поврежден", Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * Returns the number of files removed across all chosen folders. A folder is visited only when
     * both its media kind and its app are enabled; for example, pictures plus telegram alone
     * visits only Telegram Images. Paths are relative to the external storage root.
     */
    int deleting() {
        int allDeleted = 0;

        if(picturesBool) {
            if (telegramBool) {
                allDeleted += delete("/Telegram/Telegram Images");
            }
            if (whatsappBool) {
                allDeleted += delete("/WhatsApp/Media/WhatsApp Images");
            }
        }

        if(videosBool) {
            if (telegramBool) {
                allDeleted += delete("/Telegram/Telegram Video");
            }
            if (whatsappBool) {
                allDeleted += delete("/WhatsApp/Media/WhatsApp Video");
            }
        }

        if(audiosBool) {
            if (telegramBool) {
                allDeleted += delete("/Telegram/Telegram Audio");
            }
            if (whatsappBool) {
                allDeleted += delete("/WhatsApp/Media/WhatsApp Audio");
            }
        }

        // Gifs and voice notes have only a WhatsApp folder here, so the telegram flag does not
        // affect them.
        if(gifsBool) {
            if (whatsappBool) {
                allDeleted += delete("/WhatsApp/Media/WhatsApp Animated Gifs");
            }
        }

        if(docsBool) {
            if (telegramBool) {
                allDeleted += delete("/Telegram/Telegram Documents");
            }
            if (whatsappBool) {
                allDeleted += delete("/WhatsApp/Media/WhatsApp Documents");
            }
        }

        if(voicenotesBool) {
            if (whatsappBool) {
                allDeleted += delete("/WhatsApp/Media/WhatsApp Voice Notes");
            }
        }

        return allDeleted;
    }

    /**
     * Deletes entries of one folder that are older than the enabled periods and returns how many
     * delete() calls succeeded. Regular files are checked directly, and each direct subfolder's
     * entries are checked one level down; deeper levels are not visited. With no period flag true,
     * nothing is removed and 0 is returned.
     */
    int delete(String path) {
        int deleted=0;

        File directory = new File(Environment.getExternalStorageDirectory() + path);
        try {

            File[] files = directory.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // Each enabled period checks the same file in turn. Once one check deletes it,
                    // later delete() calls return false, so a file counts at most once. Example:
                    // for a file modified ten days ago with everyday and everyweek on, the
                    // three-day check deletes it and the seven-day check adds nothing.
                    if (everyDayBool) {
                        Date cutoff = new Date();
                        // The daily setting uses a three-day cutoff. Date turns a day number below
                        // 1 into a day of the previous month.
                        cutoff.setDate(cutoff.getDate() - 3);
                        Date modified = new Date(files[i].lastModified());
                        // after() is strict. With now at Mar 10 12:00 the daily cutoff is Mar 7
                        // 12:00, so a file modified Mar 7 11:00 is deleted and one modified Mar 8
                        // is kept.
                        if (cutoff.after(modified)) {
                            // A delete that returns false leaves both the file and the count
                            // unchanged.
                            if (files[i].delete()) deleted++;
                        }
                    }
                    if (everyWeekBool) {
                        Date cutoff = new Date();
                        cutoff.setDate(cutoff.getDate() - 7);
                        Date modified = new Date(files[i].lastModified());
                        if (cutoff.after(modified)) {
                            if (files[i].delete()) deleted++;
                        }
                    }
                    if (everyMonthBool) {
                        Date cutoff = new Date();
                        // Goes back one calendar month. On Mar 31 this asks for Feb 31, which the
                        // lenient Date turns into early March.
                        cutoff.setMonth(cutoff.getMonth() - 1);
                        Date modified = new Date(files[i].lastModified());
                        if (cutoff.after(modified)) {
                            if (files[i].delete()) deleted++;
                        }
                    }
                    if (everyYearBool) {
                        Date cutoff = new Date();
                        cutoff.setYear(cutoff.getYear() - 1);
                        Date modified = new Date(files[i].lastModified());
                        if (cutoff.after(modified)) {
                            if (files[i].delete()) deleted++;
                        }
                    }
                }
                // Subfolder entries are not checked with isFile(), so an old empty folder inside
                // can be removed too. File.delete() fails on a non-empty folder, so files deeper
                // than one level stay.
                if (files[i].isDirectory()) {
                    // A subfolder that cannot be listed is skipped.
                    File[] childFiles = files[i].listFiles();
                    for (int j = 0; childFiles != null && j < childFiles.length; j++) {
                        if (everyDayBool) {
                            Date cutoff = new Date();
                            cutoff.setDate(cutoff.getDate() - 3);
                            Date modified = new Date(childFiles[j].lastModified());
                            if (cutoff.after(modified)) {
                                if (childFiles[j].delete()) deleted++;
                            }
                        }
                        if (everyWeekBool) {
                            Date cutoff = new Date();
                            cutoff.setDate(cutoff.getDate() - 7);
                            Date modified = new Date(childFiles[j].lastModified());
                            if (cutoff.after(modified)) {
                                if (childFiles[j].delete()) deleted++;
                            }
                        }
                        if (everyMonthBool) {
                            Date cutoff = new Date();
                            cutoff.setMonth(cutoff.getMonth() - 1);
                            Date modified = new Date(childFiles[j].lastModified());
                            if (cutoff.after(modified)) {
                                if (childFiles[j].delete()) deleted++;
                            }
                        }
                        if (everyYearBool) {
                            Date cutoff = new Date();
                            cutoff.setYear(cutoff.getYear() - 1);
                            Date modified = new Date(childFiles[j].lastModified());

                            if (cutoff.after(modified)) {
                                if (childFiles[j].delete()) deleted++;

                            }
                        }
                    }
                }

            }
        }catch(NullPointerException e){
            // listFiles() returns null when the folder does not exist
        }
        // A missing folder leaves the count at 0.
        return deleted;
    }
}
