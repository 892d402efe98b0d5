/*
 * Lets the user choose which messengers (Telegram, WhatsApp) and media kinds to clean, a period
 * and a mode. It keeps those choices in a plain-text file in app storage and deletes matching
 * files from shared storage on demand. onCreate loads the saved file through reader into the
 * boolean fields, copies them into the widgets, then wires listeners that update the same fields
 * on each click. The Save button checks the fields and hands them to writeToFile, whose line order
 * reader must match exactly. The Delete button checks the storage-write permission; deleting then
 * maps the flags to folders, and delete removes files by mode and age and returns a count.
 */
package com.torritor.autocleaner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Selection state shared by every listener, writeToFile and deleting. onCreate fills it from
     * the saved file before the widgets are set from it, and makingAllFalse resets it. The two
     * messenger flags and the six media-kind flags are independent checkboxes.
     */
    boolean telegramBool = false;
    boolean whatsappBool = false;
    boolean videosBool = false;
    boolean audiosBool = false;
    boolean picturesBool = false;
    boolean gifsBool = false;
    boolean docsBool = false;
    boolean voicenotesBool = false;
    /**
     * The four period flags are kept mutually exclusive by the radio click handlers. reader,
     * however, sets each one from its own line, so a hand-edited file could load more than one as
     * true.
     */
    boolean everyDayBool = false;
    boolean everyWeekBool = false;
    boolean everyMonthBool = false;
    boolean everyYearBool = false;
    /**
     * Mode flags: lastFiles deletes only files older than the chosen period, and allFiles deletes
     * every file. The lastfiles and all handlers keep exactly one of them true once either is
     * clicked; both start false.
     */
    boolean lastFiles = false;
    boolean allFiles = false;
    /**
     * Only assigned inside writeToFile; onCreate passes reader its own File for the same path.
     */
    File saving;

    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, which treats any
     * other code as a refusal.
     */
    private final static int PERMS_REQUEST_CODE = 123;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);
        // Widgets are final so the anonymous listeners below can read and change them.
        final CheckBox telegram = findViewById(R.id.telegram);
        final CheckBox whatsapp = findViewById(R.id.whatsapp);
        final CheckBox videos = findViewById(R.id.videos);
        final CheckBox audios = findViewById(R.id.audios);
        final CheckBox pictures = findViewById(R.id.pictures);
        final CheckBox voicenotes = findViewById(R.id.voicenotes);
        final CheckBox gifs = findViewById(R.id.gifs);
        final CheckBox docs = findViewById(R.id.docs);
        Button save = findViewById(R.id.save);
        Button delete = findViewById(R.id.delete);
        final RadioButton day = findViewById(R.id.day);
        final RadioButton week = findViewById(R.id.week);
        final RadioButton month = findViewById(R.id.month);
        final RadioButton year = findViewById(R.id.year);
        final RadioButton lastfiles = findViewById(R.id.lastfiles);
        final RadioButton all = findViewById(R.id.all);
        final TextView schedule = findViewById(R.id.textView9);


        // Must run before the setChecked calls below, which copy the loaded fields into the
        // widgets. A missing, empty or damaged file leaves all fields false, so every widget
        // starts unchecked.
        reader(new File(getFilesDir() + "/saving.txt"));

        // setChecked does not fire the OnClickListeners set later, so the fields are not touched
        // again here; they already hold the values just loaded.
        whatsapp.setChecked(whatsappBool);
        telegram.setChecked(telegramBool);
        pictures.setChecked(picturesBool);
        videos.setChecked(videosBool);
        audios.setChecked(audiosBool);
        gifs.setChecked(gifsBool);
        docs.setChecked(docsBool);
        voicenotes.setChecked(voicenotesBool);
        day.setChecked(everyDayBool);
        week.setChecked(everyWeekBool);
        month.setChecked(everyMonthBool);
        year.setChecked(everyYearBool);
        lastfiles.setChecked(lastFiles);
        all.setChecked(allFiles);

        // Relabels the heading and the four period buttons to match the loaded mode, using the
        // same text the lastfiles and all handlers set. If neither mode is saved, the layout's
        // default labels stay.
        if (lastFiles == true) {
            schedule.setText(R.string.deleteFilesAfter);
            day.setText(R.string.threeDaysAfter);
            week.setText(R.string.weekAfter);
            month.setText(R.string.monthAfter);
            year.setText(R.string.yearAfter);
        }

        if (allFiles == true) {
            schedule.setText(R.string.schedule);
            day.setText(R.string.everyday);
            week.setText(R.string.everyweek);
            month.setText(R.string.everymonth);
            year.setText(R.string.everyyear);
        }


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back by starting MainActivity directly rather than finishing this activity.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });



        telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking Telegram succeeds only when its folder exists. Otherwise the box is
                // unchecked again and the flag stays false, so the saved file never records a
                // messenger whose folder was absent at the time of the click.
                if (telegram.isChecked()) {
                    if (telegramCheck()) telegramBool = true;
                    else {
                        Toast.makeText(getApplicationContext(), "Telegram не установлен", Toast.LENGTH_SHORT).show();
                        telegram.setChecked(false);
                        telegramBool = false;
                    }
                }
                else telegramBool = false;
            }
        });

        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the Telegram box, tested against the WhatsApp Media folder.
                if (whatsapp.isChecked()) {
                    if (whatsappCheck()) whatsappBool = true;
                    else {
                        Toast.makeText(getApplicationContext(), "Whatsapp не установлен", Toast.LENGTH_SHORT).show();
                        whatsapp.setChecked(false);
                        whatsappBool = false;
                    }
                }
                else whatsappBool = false;
            }
        });

        // Each media-kind box just mirrors its checked state into its flag. deleting reads these
        // flags directly, so the Delete button uses them even before Save is pressed.
        videos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videos.isChecked()) videosBool = true;
                else videosBool = false;
            }
        });

        audios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audios.isChecked()) audiosBool = true;
                else audiosBool = false;
            }
        });

        pictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pictures.isChecked()) picturesBool = true;
                else picturesBool = false;
            }
        });

        gifs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gifs.isChecked()) gifsBool = true;
                else gifsBool = false;
            }
        });

        docs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (docs.isChecked()) docsBool = true;
                else docsBool = false;
            }
        });

        voicenotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (voicenotes.isChecked()) voicenotesBool = true;
                else voicenotesBool = false;
            }
        });

        lastfiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing age-based mode swaps the period labels to their age wording. In delete,
                // the day button then means files older than three days.
                lastFiles = true;
                allFiles = false;
                schedule.setText(R.string.deleteFilesAfter);
                day.setText(R.string.threeDaysAfter);
                week.setText(R.string.weekAfter);
                month.setText(R.string.monthAfter);
                year.setText(R.string.yearAfter);
            }
        });

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing the all-files mode restores the schedule wording. In delete, the period
                // flags are then ignored and every file in the chosen folders is removed.
                lastFiles = false;
                allFiles = true;
                schedule.setText(R.string.schedule);
                day.setText(R.string.everyday);
                week.setText(R.string.everyweek);
                month.setText(R.string.everymonth);
                year.setText(R.string.everyyear);
            }
        });

        day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each period handler sets its own flag and clears the other three, matching the
                // radio group's single selection.
                everyDayBool = true;
                everyWeekBool = false;
                everyMonthBool = false;
                everyYearBool = false;
            }
        });

        week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                everyDayBool = false;
                everyWeekBool = true;
                everyMonthBool = false;
                everyYearBool = false;
            }
        });

        month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                everyDayBool = false;
                everyWeekBool = false;
                everyMonthBool = true;
                everyYearBool = false;
            }
        });

        year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                everyDayBool = false;
                everyWeekBool = false;
                everyMonthBool = false;
                everyYearBool = true;
            }
        });


        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each empty group shows its own toast, so an empty form can produce up to four
                // messages in a row.
                if ((telegramBool|whatsappBool) == false) {
                    Toast.makeText(getApplicationContext(), "Выберите мессенджер", Toast.LENGTH_SHORT).show();
                }
                if ((videosBool|audiosBool|picturesBool|gifsBool|docsBool|voicenotesBool) == false) {
                    Toast.makeText(getApplicationContext(), "Выберите что удалять", Toast.LENGTH_SHORT).show();
                }
                if ((everyDayBool|everyWeekBool|everyMonthBool|everyYearBool) == false) {
                    Toast.makeText(getApplicationContext(), "Выберите время удаления", Toast.LENGTH_SHORT).show();
                }
                if ((lastFiles|allFiles) == false) {
                    Toast.makeText(getApplicationContext(), "Выберите метод удаления", Toast.LENGTH_SHORT).show();
                }
                // Saves only when every group has a selection; the non-short-circuit | and & on
                // booleans give the same result as || and && here. Example: Telegram, pictures,
                // week and lastfiles on gives true & true & true & true, so the file is written.
                // With no period picked, the third term is false and nothing is written.
                if ((telegramBool|whatsappBool)
                        &(videosBool|audiosBool |picturesBool|gifsBool|docsBool|voicenotesBool)
                        &(everyDayBool|everyWeekBool|everyMonthBool|everyYearBool)
                        &(lastFiles|allFiles)) {
                    // Arguments follow writeToFile's parameter order; the order in the file is
                    // fixed inside writeToFile, not here.
                    writeToFile(telegramBool,whatsappBool,videosBool,audiosBool,picturesBool,gifsBool,docsBool,voicenotesBool,everyDayBool,everyWeekBool,everyMonthBool,everyYearBool, lastFiles, allFiles);
                    Toast.makeText(getApplicationContext(), "Настройки сохранены", Toast.LENGTH_SHORT).show();
                    // Leaves for MainActivity only after a successful save; when a check fails,
                    // the user stays on this screen.
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                }

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs synchronously on the UI thread with the in-memory flags, which may
                // differ from what was last saved. When the permission is missing, requestPerms
                // asks for it and the deletion is not retried afterwards, so the user must press
                // Delete again.
                if (deleteTest()) {
                    Toast.makeText(getApplicationContext(), "Удалено " + deleting() + " файлов", Toast.LENGTH_SHORT).show();
                }
                else requestPerms();
            }
        });
    }

    /**
     * Treats WhatsApp as present when its Media folder exists. The path is a fixed string, not
     * built from Environment as in delete.
     */
    static boolean whatsappCheck() {
        return new File("storage/emulated/0/WhatsApp/Media").exists();
    }


    /**
     * Same presence test for Telegram, using its top-level folder.
     */
    static boolean telegramCheck() {
        return new File("storage/emulated/0/Telegram").exists();
    }

    /**
     * Stores the fourteen flags as one "name value" line each, in the fixed order whatsapp,
     * telegram, pictures, videos, audios, gifs, docs, voicenotes, everyday, everyweek, everymonth,
     * everyyear, lastfiles, allfiles. reader expects exactly this order, token by token. The
     * parameters shadow the fields, so the values passed in are what get written.
     */
    void writeToFile(boolean telegramBool, boolean whatsappBool, boolean videosBool, boolean audiosBool, boolean picturesBool, boolean gifsBool, boolean docsBool, boolean voicenotesBool, boolean everyDayBool, boolean everyWeekBool, boolean everyMonthBool, boolean everyYearBool, boolean lastFiles, boolean allFiles) {
        saving = new File(getFilesDir() + "/saving.txt");
        try {
            // Opening a FileWriter without append truncates the file, so this block empties it and
            // the next block appends onto the empty file. Errors in either block are ignored,
            // leaving the file as far as it got.
            FileWriter clear = new FileWriter(saving);
            BufferedWriter clearbw = new BufferedWriter(clear);
            clearbw.write("");
            clearbw.close();
        } catch (Exception e) {

        }
        try (BufferedWriter out = new BufferedWriter(new FileWriter(saving, true))){
            // The order of these calls is the file format; changing it, or any name string, makes
            // reader reject the file as damaged. Example line: whatsapp true.
            writer(whatsappBool, "whatsapp", out);
            writer(telegramBool,"telegram", out);
            writer(picturesBool, "pictures", out);
            writer(videosBool, "videos", out);
            writer(audiosBool, "audios", out);
            writer(gifsBool, "gifs", out);
            writer(docsBool, "docs", out);
            writer(voicenotesBool, "voicenotes", out);
            writer(everyDayBool, "everyday", out);
            writer(everyWeekBool, "everyweek", out);
            writer(everyMonthBool, "everymonth", out);
            writer(everyYearBool, "everyyear", out);
            writer(lastFiles, "lastfiles", out);
            writer(allFiles, "allfiles", out);
            out.close();
        } catch (IOException e) {

        }
    }

    /**
     * Writes one line such as "gifs false" and flushes at once, so lines written before a later
     * failure are already in the file. A write error is swallowed and the next call still runs.
     */
    void writer(boolean bool, String name, BufferedWriter out) {
            try {
                out.write(name + " " + bool + "\n");
                out.flush();
            } catch (IOException e) {
            }
    }

    /**
     * Parses the file as whitespace-separated tokens, expecting each name in writeToFile's order
     * followed by true or false. A missing file (FileNotFoundException) or one that ends early
     * (NoSuchElementException from next) resets all flags silently. A wrong name or value throws
     * FileDamagedException, which resets all flags and shows a toast. Tokens after allfiles are
     * ignored.
     */
    void reader (File saving) {
        Scanner scanner = null;
        try {
            if (saving != null) {
                scanner = new Scanner(saving);
                // Fields set from earlier lines survive only if parsing reaches the end. Any later
                // failure calls makingAllFalse, so a partly read file never leaves a mix of loaded
                // and default values.
                if (scanner.next().equals("whatsapp")) {
                    String whatsapp = scanner.next();
                    if (whatsapp.equals("true")) {
                        whatsappBool = true;
                    } else if (whatsapp.equals("false")) {
                        whatsappBool = false;
                    } else throw new FileDamagedException();
                } else {
                    throw new FileDamagedException();
                }

                if (scanner.next().equals("telegram")) {
                    String telegram = scanner.next();
                    if (telegram.equals("true")) {
                        telegramBool = true;
                    } else if (telegram.equals("false")) {
                        telegramBool = false;
                    } else {
                        throw new FileDamagedException();
                    }
                } else {
                    throw new FileDamagedException();
                }

                if (scanner.next().equals("pictures")) {
                    String pictures = scanner.next();
                    if (pictures.equals("true")) {
                        picturesBool = true;
                    } else if (pictures.equals("false")) {
                        picturesBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("videos")) {
                    String videos = scanner.next();
                    if (videos.equals("true")) {
                        videosBool = true;
                    } else if (videos.equals("false")) {
                        videosBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("audios")) {
                    String audios = scanner.next();
                    if (audios.equals("true")) {
                        audiosBool = true;
                    } else if (audios.equals("false")) {
                        audiosBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("gifs")) {
                    String gifs = scanner.next();
                    if (gifs.equals("true")) {
                        gifsBool = true;
                    } else if (gifs.equals("false")) {
                        gifsBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("docs")) {
                    String docs = scanner.next();
                    if (docs.equals("true")) {
                        docsBool = true;
                    } else if (docs.equals("false")) {
                        docsBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("voicenotes")) {
                    String voicenotes = scanner.next();
                    if (voicenotes.equals("true")) {
                        voicenotesBool = true;
                    } else if (voicenotes.equals("false")) {
                        voicenotesBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("everyday")) {
                    String everyday = scanner.next();
                    if (everyday.equals("true")) {
                        everyDayBool = true;
                    } else if (everyday.equals("false")) {
                        everyDayBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("everyweek")) {
                    String everyweek = scanner.next();
                    if (everyweek.equals("true")) {
                        everyWeekBool = true;
                    } else if (everyweek.equals("false")) {
                        everyWeekBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("everymonth")) {
                    String everymonth = scanner.next();
                    if (everymonth.equals("true")) {
                        everyMonthBool = true;
                    } else if (everymonth.equals("false")) {
                        everyMonthBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("everyyear")) {
                    String everyyear = scanner.next();
                    if (everyyear.equals("true")) {
                        everyYearBool = true;
                    } else if (everyyear.equals("false")) {
                        everyYearBool = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("lastfiles")) {
                    String lastfiles = scanner.next();
                    if (lastfiles.equals("true")) {
                        lastFiles = true;
                    } else if (lastfiles.equals("false")) {
                        lastFiles = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

                if (scanner.next().equals("allfiles")) {
                    String allfiles = scanner.next();
                    if (allfiles.equals("true")) {
                        allFiles = true;
                    } else if (allfiles.equals("false")) {
                        allFiles = false;
                    } else throw new FileDamagedException();
                } else throw new FileDamagedException();

            }
        }
        catch (FileNotFoundException e){
            makingAllFalse();
        }
        catch (NoSuchElementException e) {
            makingAllFalse();
        }
        catch (FileDamagedException e) {
            makingAllFalse();
            Toast.makeText(getApplicationContext(), "Файл сохранения поврежден", Toast.LENGTH_SHORT).show();
        }
        finally {
            // Closes the scanner on every path, including after a damaged-file exception; it stays
            // null when the file could not be opened.
            if (scanner != null) scanner.close();
        }
    }

    /**
     * Used by each failure path of reader, so an unreadable save yields the same all-unchecked
     * state as a first run.
     */
    void makingAllFalse() {
        telegramBool = false;
        whatsappBool = false;
        videosBool = false;
        audiosBool = false;
        picturesBool = false;
        gifsBool = false;
        docsBool = false;
        voicenotesBool = false;
        everyDayBool = false;
        everyWeekBool = false;
        everyMonthBool = false;
        everyYearBool = false;
        lastFiles = false;
        allFiles = false;
    }


    /**
     * Sums delete over the folders chosen by the flags, crossing each selected media kind with
     * each selected messenger. Telegram has no folder listed for GIFs or voice notes, so those two
     * kinds affect only WhatsApp. Example: pictures and videos with only WhatsApp selected calls
     * delete twice, for WhatsApp Images and WhatsApp Video.
     */
    int deleting() {

        int deleted = 0;

        if (picturesBool) {
            if (telegramBool){
                deleted += delete("/Telegram/Telegram Images");
            }
            if (whatsappBool) {
                deleted += delete("/WhatsApp/Media/WhatsApp Images");
            }
        }

        if (videosBool) {
            if (telegramBool){
                deleted += delete("/Telegram/Telegram Video");
            }
            if (whatsappBool) {
                deleted += delete("/WhatsApp/Media/WhatsApp Video");
            }
        }

        if (audiosBool) {
            if (telegramBool){
                deleted += delete("/Telegram/Telegram Audio");
            }
            if (whatsappBool) {
                deleted += delete("/WhatsApp/Media/WhatsApp Audio");
            }
        }

        if (gifsBool) {
            if (whatsappBool) {
                deleted += delete("/WhatsApp/Media/WhatsApp Animated Gifs");
            }
        }

        if (docsBool) {
            if (telegramBool){
                deleted += delete("/Telegram/Telegram Documents");
            }
            if (whatsappBool) {
                deleted += delete("/WhatsApp/Media/WhatsApp Documents");
            }
        }
        if (voicenotesBool) {
            if (whatsappBool) {
                deleted += delete("/WhatsApp/Media/WhatsApp Voice Notes");
            }
        }

        return deleted;
    }


    // Cleans the folder and one level of subfolders; a missing folder ends the scan via the caught NullPointerException
    int delete(String path){
        int deleted = 0;
        // Paths are appended to the external storage root, so each argument must begin with a
        // slash.
        File directory = new File(Environment.getExternalStorageDirectory() + path);
        try {
            File[] files = directory.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // In allFiles mode every file is deleted regardless of the period flags;
                    // lastFiles mode applies the age tests instead.
                    if (allFiles) {
                        if (files[i].delete()) deleted++;
                    }
                    // Each selected period is tested in turn, and normally only one is true. If an
                    // earlier test already deleted the file, File.delete returns false, so it is
                    // not counted twice.
                    if (lastFiles) {
                        if (everyDayBool) {
                            Date threeDays = new Date();
                            // Date rolls an out-of-range day back into the previous month, so the
                            // cutoff is three days before now. Example: now on the 10th at 12:00
                            // gives a cutoff of the 7th at 12:00. A file last modified on the 5th
                            // is older, so after() is true and it is deleted; one modified on the
                            // 8th is kept.
                            threeDays.setDate(threeDays.getDate() - 3);
                            Date modified = new Date(files[i].lastModified());
                            if (threeDays.after(modified)) {
                                if (files[i].delete()) deleted++;
                            }
                        }
                        if (everyWeekBool) {
                            Date week = new Date();
                            week.setDate(week.getDate() - 7);
                            Date modified = new Date(files[i].lastModified());
                            if (week.after(modified)) {
                                if (files[i].delete()) deleted++;
                            }
                        }
                        if (everyMonthBool) {
                            Date month = new Date();
                            // Month -1 in January rolls back to December of the previous year, so
                            // the cutoff is one calendar month before now.
                            month.setMonth(month.getMonth() - 1);
                            Date modified = new Date(files[i].lastModified());
                            if (month.after(modified)) {
                                if (files[i].delete()) deleted++;
                            }
                        }
                        if (everyYearBool) {
                            Date year = new Date();
                            // getYear counts from 1900; subtracting one and setting it back moves
                            // the cutoff a year earlier.
                            year.setYear(year.getYear() - 1);
                            Date modified = new Date(files[i].lastModified());
                            if (year.after(modified)) {
                                if (files[i].delete()) deleted++;
                            }
                        }
                    }
                }
                // Subfolders are scanned one level deep with the same mode and age rules. Their
                // entries are not checked with isFile, and File.delete removes a directory only
                // when it is empty, so nonempty nested folders stay and are not counted.
                if (files[i].isDirectory()) {
                    File[] files2 = files[i].listFiles();
                    // A subfolder that cannot be listed is skipped.
                    for (int j = 0; files2 != null && j < files2.length; j++) {
                        if (allFiles) {
                            if (files2[j].delete()) deleted++;
                        }
                        if (lastFiles) {
                            if (everyDayBool) {
                                Date threeDays = new Date();
                                threeDays.setDate(threeDays.getDate() - 3);
                                Date modified = new Date(files2[j].lastModified());
                                if (threeDays.after(modified)) {
                                    if (files2[j].delete()) deleted++;
                                }
                            }
                            if (everyWeekBool) {
                                Date week = new Date();
                                week.setDate(week.getDate() - 7);
                                Date modified = new Date(files2[j].lastModified());
                                if (week.after(modified)) {
                                    if (files2[j].delete()) deleted++;
                                }
                            }
                            if (everyMonthBool) {
                                Date month = new Date();
                                month.setMonth(month.getMonth() - 1);
                                Date modified = new Date(files2[j].lastModified());
                                if (month.after(modified)) {
                                    if (files2[j].delete()) deleted++;
                                }
                            }
                            if (everyYearBool) {
                                Date year = new Date();
                                year.setYear(year.getYear() - 1);
                                Date modified = new Date(files2[j].lastModified());
                                if (year.after(modified)) {
                                    if (files2[j].delete()) deleted++;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(NullPointerException e){}

        // Counts only successful deletions; it is 0 when the folder does not exist.
        return deleted;

    }


    /**
     * Returns true only if every listed permission is granted to this app or its caller; with the
     * single write-storage entry, that is one check.
     */
    boolean deleteTest() {
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String p : permissions) {
            if (checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults){
        // True while all requested permissions are granted. It starts true, so an empty result
        // array counts as granted and shows nothing.
        boolean allowed = true;

        if (requestCode == PERMS_REQUEST_CODE) {
            // Once one result is not granted, allowed stays false for the rest of the loop.
            // Example: results granted then denied give true, then false.
            for (int grantResult : grantResults) {
                if (allowed && grantResult == PackageManager.PERMISSION_GRANTED) {
                    allowed = true;
                } else {
                    allowed = false;
                }
            }
        } else {
            allowed = false;
        }

        // A refusal is acted on only on Android M and later. When the system says a rationale
        // should be shown, a toast reports there is no file access. Otherwise the static flag on
        // MainActivity is cleared and NotAllowedActivity is started.
        if (!allowed && android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Нет доступа к файлам", Toast.LENGTH_SHORT).show();
            }
            else {
                MainActivity.mainActivityCreated = false;
                startActivity(new Intent(getApplicationContext(), NotAllowedActivity.class));
            }
        }
    }


    /**
     * Below Android M nothing is requested, so a missing permission there produces no prompt and
     * no result callback.
     */
    private void requestPerms(){
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            requestPermissions(permissions, PERMS_REQUEST_CODE);
        }
    }
}
