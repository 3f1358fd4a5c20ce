/*
 * Keeps the app's local SQLite data: the signed-in user, contacts, pots and their members, share
 * codes, a queue of pictures waiting for upload, cached pot info responses and a sync flag for
 * each pot. Each public method gets a database from SQLiteOpenHelper and runs a query, insert,
 * update or delete on it. Most of them close the database again before returning. Display names
 * are URL-decoded on read, and many readers take columns by position, so they depend on the column
 * order each table was created with. addGroup links members to a new pot by resolving emails to
 * contact ids, asking Contacts for missing contacts and retrying on a timer; fetchAllPOTGroups
 * picks a cover picture for each pot from a folder on external storage.
 */
package com.tallenex.pot.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tallenex.pot.user.Contacts;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * Subclasses SQLiteOpenHelper, so pot.db is opened lazily on the first getReadableDatabase or
 * getWritableDatabase call, and onCreate or onUpgrade runs at that moment; the class keeps no
 * fields of its own beyond the two constants.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    //database version
    private static final int DATABASE_VERSION = 7;
    //database name
    private static final String DATABASE_NAME = "pot.db";

    /**
     * Passes the context straight to SQLiteOpenHelper; a null CursorFactory means default cursors.
     * Raising DATABASE_VERSION sends every installed copy with a lower stored version through
     * onUpgrade on its next open.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a brand-new pot.db; afterwards the helper records version 7, so any schema
        // change must be made both here and in onUpgrade.
        DB_Helper dbHelper = new DB_Helper();

        // All eight DB_Helper calls get the same db inside the transaction SQLiteOpenHelper wraps
        // around onCreate, so if any of them throws, none of the schema is committed.
        dbHelper.createLoginTable(db);
        dbHelper.createContactsTable(db);
        dbHelper.createPOTGroupsTable(db);
        dbHelper.createPOTUsersGroupsTable(db);
        dbHelper.createShareCodeTable(db);
        dbHelper.createDriveUploadTable(db);
        dbHelper.createPotInfoCacheTable(db);
        dbHelper.createPotNewContentFlagTable(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The steps are chosen from oldVersion alone and every case ends in break, so exactly one
        // case runs; for example a file stored at version 4 and opened with DATABASE_VERSION 7
        // runs only case 4. onUpgrade is only called for stored versions 1 to 6, and each of them
        // has a case.
        switch (oldVersion) {
            case 1:
                DB_Helper dbHelper1 = new DB_Helper();
                dbHelper1.createLoginTable(db);
                dbHelper1.createContactsTable(db);
                dbHelper1.createPOTUsersGroupsTable(db);
                // Versions 1 and 2 move the existing pots table aside as Old_pots after the member
                // table is created and before createPOTGroupsTable runs; the older rows stay in
                // Old_pots.
                db.execSQL("ALTER TABLE pots  RENAME TO Old_pots");
                dbHelper1.createPOTGroupsTable(db);
                dbHelper1.createShareCodeTable(db);
                dbHelper1.createDriveUploadTable(db);
                dbHelper1.createPotInfoCacheTable(db);
                dbHelper1.createPotNewContentFlagTable(db);
                break;

            case 2:
                DB_Helper dbHelper2 = new DB_Helper();
                dbHelper2.createLoginTable(db);
                dbHelper2.createContactsTable(db);
                dbHelper2.createPOTUsersGroupsTable(db);
                db.execSQL("ALTER TABLE pots  RENAME TO Old_pots");
                dbHelper2.createPOTGroupsTable(db);
                dbHelper2.createShareCodeTable(db);
                dbHelper2.createDriveUploadTable(db);
                dbHelper2.createPotInfoCacheTable(db);
                dbHelper2.createPotNewContentFlagTable(db);
                break;

            // Cases 3 to 6 run the same eight create calls as onCreate, in the same order, with no
            // rename.
            case 3:
                DB_Helper dbHelper3 = new DB_Helper();
                dbHelper3.createLoginTable(db);
                dbHelper3.createContactsTable(db);
                dbHelper3.createPOTUsersGroupsTable(db);
                dbHelper3.createPOTGroupsTable(db);
                dbHelper3.createShareCodeTable(db);
                dbHelper3.createDriveUploadTable(db);
                dbHelper3.createPotInfoCacheTable(db);
                dbHelper3.createPotNewContentFlagTable(db);
                break;

            case 4:
                DB_Helper dbHelper4 = new DB_Helper();
                dbHelper4.createLoginTable(db);
                dbHelper4.createContactsTable(db);
                dbHelper4.createPOTUsersGroupsTable(db);
                dbHelper4.createPOTGroupsTable(db);
                dbHelper4.createShareCodeTable(db);
                dbHelper4.createDriveUploadTable(db);
                dbHelper4.createPotInfoCacheTable(db);
                dbHelper4.createPotNewContentFlagTable(db);
                break;

            case 5:
                DB_Helper dbHelper5 = new DB_Helper();
                dbHelper5.createLoginTable(db);
                dbHelper5.createContactsTable(db);
                dbHelper5.createPOTUsersGroupsTable(db);
                dbHelper5.createPOTGroupsTable(db);
                dbHelper5.createShareCodeTable(db);
                dbHelper5.createDriveUploadTable(db);
                dbHelper5.createPotInfoCacheTable(db);
                dbHelper5.createPotNewContentFlagTable(db);

                break;

            case 6:
                DB_Helper dbHelper6 = new DB_Helper();
                dbHelper6.createLoginTable(db);
                dbHelper6.createContactsTable(db);
                dbHelper6.createPOTUsersGroupsTable(db);
                dbHelper6.createPOTGroupsTable(db);
                dbHelper6.createShareCodeTable(db);
                dbHelper6.createDriveUploadTable(db);
                dbHelper6.createPotInfoCacheTable(db);
                dbHelper6.createPotNewContentFlagTable(db);

                break;

        }

    }

/**
 * All CRUD(Create, Read, Update, Delete) Operations
 */

    // Adding new User
    public void addUser(String u_g_id, String u_g_email, String u_g_display_name, String u_g_object_type,
                        String u_g_gender, String u_g_language, String u_g_places_lived, String u_g_name_familyname,
                        String u_g_name_givenname, String u_g_verified, String u_g_profile_coverphoto_url,
                        int u_g_profile_coverphoto_width, int u_g_profile_coverphoto_height, String u_g_profile_coverphoto_layout,
                        String u_g_profile_coverphoto_topimage_offset, String u_g_profile_coverphoto_leftimage_offset,
                        String u_g_birthday, String u_g_age_range, String u_g_plus_url, String u_g_relationship_status,
                        String u_g_phone, String u_g_profile_image_url) {

        // Writes one login row by column name, so this insert does not depend on column order; the
        // two cover-photo sizes go in as integers and everything else as text.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("u_g_id", u_g_id);
        values.put("u_g_email", u_g_email);
        values.put("u_g_display_name", u_g_display_name);
        values.put("u_g_object_type", u_g_object_type);
        values.put("u_g_gender", u_g_gender);
        values.put("u_g_language", u_g_language);
        values.put("u_g_places_lived", u_g_places_lived);
        values.put("u_g_name_familyname", u_g_name_familyname);
        values.put("u_g_name_givenname", u_g_name_givenname);
        values.put("u_g_verified", u_g_verified);
        values.put("u_g_profile_coverphoto_url", u_g_profile_coverphoto_url);
        values.put("u_g_profile_coverphoto_width", u_g_profile_coverphoto_width);
        values.put("u_g_profile_coverphoto_height", u_g_profile_coverphoto_height);
        values.put("u_g_profile_coverphoto_layout", u_g_profile_coverphoto_layout);
        values.put("u_g_profile_coverphoto_topimage_offset", u_g_profile_coverphoto_topimage_offset);
        values.put("u_g_profile_coverphoto_leftimage_offset", u_g_profile_coverphoto_leftimage_offset);
        values.put("u_g_birthday", u_g_birthday);
        values.put("u_g_age_range", u_g_age_range);
        values.put("u_g_plus_url", u_g_plus_url);
        values.put("u_g_relationship_status", u_g_relationship_status);
        values.put("u_g_phone", u_g_phone);
        values.put("u_g_profile_image_url", u_g_profile_image_url);

        // Inserting Row
        db.insert("login", null, values);
        // SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing, and
        // this method returns nothing either way.
        db.close(); // Closing database connection

    }


    /**
     * Queues one picture row in driveupload. fetchUploadQueue and fetchPendingQueue return only
     * rows whose uploadedtodrive is the text '0', so a picture counts as pending only when "0" is
     * passed here; updateUploadLinks later rewrites the same row.
     */
    public void addToUploadQueue(String pictureData, String driveID, String email, String uploadedtodrive,
                                 String webContentLink, String originalFileName, String uploadedToWebServer, String potname, String potglobalid) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("picturedata", pictureData);
        values.put("driveid", driveID);
        values.put("u_g_email", email);
        values.put("uploadedtodrive", uploadedtodrive);
        values.put("webcontentlink", webContentLink);
        values.put("originalfilename", originalFileName);
        values.put("uploadedtoweb", uploadedToWebServer);

        values.put("pot_name", potname);
        values.put("pot_global_id", potglobalid);
        db.insert("driveupload", null, values);
        db.close(); // Closing database connection

    }

    public void updateUploadLinks(int id, String pictureData, String driveID, String email, String uploadedtodrive,
                                  String webContentLink, String originalFileName, String uploadedToWebServer, String potname, String potglobalid) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("picturedata", pictureData);
        values.put("driveid", driveID);
        values.put("u_g_email", email);
        values.put("uploadedtodrive", uploadedtodrive);
        values.put("webcontentlink", webContentLink);
        values.put("originalfilename", originalFileName);
        values.put("uploadedtoweb", uploadedToWebServer);

        // updatedon gets the device's local time in yyyy-MM-dd HH:mm:ss form with 24-hour hours,
        // so the stamps sort correctly as text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        values.put("updatedon", sdf.format(date));

        // The row is picked by its numeric id together with pot_name; if the row's pot_name
        // differs from potname, nothing matches and zero rows change. id is an int, so
        // concatenating it adds only digits, while potname is bound as a parameter.
        db.update("driveupload", values, "id = " + id + " AND pot_name = ?", new String[]{String.valueOf(potname)});
        db.close(); // Closing database connection

    }

    //fetchUploadQueue()
    public ArrayList<HashMap<String, String>> fetchUploadQueue() {
        // Returns one map per pending row in the order SQLite yields them, or an empty list when
        // nothing is pending.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // Select All Query
        String countQuery = "SELECT  * FROM driveupload WHERE uploadedtodrive = '0' ";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        // The loop runs getCount times and calls moveToNext after each row, so every row is read
        // once; the extra moveToFirst before the if has no further effect.
        int rowCount = cursor.getCount();
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < rowCount; i++) {
                HashMap<String, String> temp = new HashMap<String, String>();
                // Columns are read by position, so these keys are correct only while driveupload
                // keeps id, u_g_email, picturedata and driveid at positions 0 to 3.
                temp.put("id", cursor.getString(0));
                temp.put("u_g_email", cursor.getString(1));
                temp.put("picturedata", cursor.getString(2));
                temp.put("driveid", cursor.getString(3));
                // pot_name and pot_global_id are expected at positions 10 and 11.
                temp.put("pot_name", cursor.getString(10));
                temp.put("pot_global_id", cursor.getString(11));

                list.add(temp);
                cursor.moveToNext();
            }
        }
        // The database is closed before the cursor; every needed value has already been copied
        // into list by then.
        db.close(); // Closing database connection
        cursor.close();
        return list;

    }

    /**
     * Inserts one contact row without a duplicate check, so callers that must avoid a second row
     * for an email test isUserAlreadyExist first. The row's id, which fetchPOTUserID later
     * returns, is not set here.
     */
    public void addContact(String u_g_email, String u_g_display_name, String u_g_gender,
                           String u_g_name_familyname, String u_g_name_givenname, String u_g_birthday,
                           String u_g_phone, String u_g_profile_image_url, String u_created) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("u_g_email", u_g_email);
        values.put("u_g_display_name", u_g_display_name);
        values.put("u_g_gender", u_g_gender);
        values.put("u_g_name_familyname", u_g_name_familyname);
        values.put("u_g_name_givenname", u_g_name_givenname);
        values.put("u_g_birthday", u_g_birthday);
        values.put("u_g_phone", u_g_phone);
        values.put("u_g_profile_image_url", u_g_profile_image_url);
        values.put("u_created", u_created);

        // Inserting Row
        db.insert("contacts", null, values);
        db.close(); // Closing database connection

    }

    /**
     * Counts pots rows with the given global id and returns true for any count above zero; the
     * cursor itself is never read.
     */
    public boolean isPotExist(String GId) {
        String countQuery = "SELECT * FROM pots WHERE pot_global_id = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(GId)});
        int rowCount = cursor.getCount();

        db.close();
        cursor.close();
        if (rowCount == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same pattern as isPotExist, applied to contacts and keyed by email.
     */
    public boolean isUserAlreadyExist(String email) {
        String countQuery = "SELECT  * FROM contacts WHERE u_g_email = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(email)});
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();

        if (rowCount == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isUserAlreadyIn(String email) {
        String countQuery = "SELECT  * FROM login WHERE u_g_email = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(email)});
        int rowCount = cursor.getCount();
        db.close();
        cursor.close();

        // Unlike the other checks, this one is true only for exactly one matching login row; zero
        // rows, or two or more, give false.
        if (rowCount == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a pot and its member links unless a pot with PotGlobalID is already stored. Each
     * Userlist entry is either a contact id written only in digits or an email that is resolved to
     * a contact id. The pot name is stored as given, while readers URL-decode it; the Context
     * overload encodes the name first.
     */
    public void addGroup(String GroupName, ArrayList<String> Userlist, String PotGlobalID, String admin_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("pot_name", GroupName);
        values.put("pot_global_id", PotGlobalID);
        values.put("admin_id", admin_id);

        Cursor crsr = db.rawQuery("SELECT * FROM pots WHERE pot_global_id = ?", new String[]{String.valueOf(PotGlobalID)});
        int Rc = crsr.getCount();
        crsr.close();

        // On this path the handle is closed and nothing is written: no pot row, and no member
        // links even when Userlist names new people.
        if (Rc > 0)   // POT already exist
        {
            Log.d("POT", "POT Already Exist");
            db.close();
        }
        else {  //POT doesn't exist


            // Inserting Row
            db.insert("pots", null, values);
            // pot_id is needed for every member row, and it is read back here by the global id
            // rather than taken from insert's return value.
            String sql = "Select * from pots WHERE pot_global_id = ?";


            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(PotGlobalID)});


            int Rc1 = cursor.getCount();

            // ID stays 0 if the read-back finds nothing. The loop never moves the cursor, so ID is
            // the pot_id of the first matching row however many rows come back; the column is
            // found by name, so its position does not matter.
            int ID = 0;
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                for (int i = 0; i < Rc1; i++) {
                    ID = cursor.getInt(cursor.getColumnIndex("pot_id"));
                }
            }
            cursor.close();


            // An empty Userlist leaves a pot with no members.
            for (int k = 0; k < Userlist.size(); k++) {
                ContentValues valuesUG = new ContentValues();
                valuesUG.put("pot_id", ID);
                String regex = "[0-9]+";
                final String data = Userlist.get(k);
                // u is a one-element array so the anonymous timer below can store the looked-up id
                // in it; a plain local variable would have to be effectively final to be captured
                // by the inner class.
                final String[] u = {""};


                if (data.matches(regex)) {
                    final int finalID = ID;
                    u[0] = data;
                    valuesUG.put("id", u[0]);
                    // Each link is guarded by a lookup on the pot_id and id pair, so a contact
                    // named twice in Userlist, by id or by email, gets a single potcontacts row;
                    // the repeat is only logged.
                    Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + finalID + "' AND id = '" + u[0] + "'", null);
                    int Rc2 = c.getCount();
                    c.close();
                    if (Rc2 == 0) {
                        db.insert("potcontacts", null, valuesUG);
                    } else {

                        Log.e("POT", "User Already exist in group");
                    }


                } else {
                    // fetchPOTUserID returns an empty string, not null, when the email has no
                    // contact row, so isEmpty is the not-found test.
                    u[0] = fetchPOTUserID(data);
                    if (u[0].isEmpty()) {
                        // Asks Contacts for the missing contact and then reads the id again at
                        // once. This second read succeeds only if getContact has stored the
                        // contact by the time it returns.
                        Contacts contacts = new Contacts();
                        contacts.getContact(data);
                        u[0] = fetchPOTUserID(data);

                        // When the id is still missing, the lookup is requested again and the link
                        // is left to the timer, so this member appears in potcontacts only after
                        // onFinish has run.
                        if (u[0].isEmpty()) {
                            contacts.getContact(data);

                            // Give the contact lookup some time before reading the id again
                            final int finalID = ID;
                            // CountDownTimer delivers its callbacks through a Handler, so reaching
                            // this branch needs addGroup to run on a thread with a Looper.
                            // onFinish fires once after 3000 ms; the 1000 ms ticks do nothing.
                            new CountDownTimer(3000, 1000) {
                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    // addGroup has closed its handle by now, so the timer opens its own.
                                    SQLiteDatabase db = getWritableDatabase();
                                    // The id is read once more after the wait, and whatever
                                    // fetchPOTUserID returns at that moment is used.
                                    u[0] = fetchPOTUserID(data);
                                    // valuesUG was built in the loop iteration that started this
                                    // timer, so it still carries that pot_id; finalID is used only
                                    // for the duplicate check.
                                    valuesUG.put("id", u[0]);
                                    Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + finalID + "' AND id = '" + u[0] + "'", null);
                                    int Rc2 = c.getCount();
                                    c.close();
                                    if (Rc2 == 0) {
                                        db.insert("potcontacts", null, valuesUG);
                                    } else {

                                        Log.e("POT", "User Already exist in group");
                                    }
                                    db.close();

                                }
                            }.start();


                        } else {
                            // The second read found the id, so the link is written straight away,
                            // with the same duplicate guard.
                            valuesUG.put("id", u[0]);
                            Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + ID + "' AND id = '" + u[0] + "'", null);
                            int Rc2 = c.getCount();
                            c.close();
                            if (Rc2 == 0) {
                                db.insert("potcontacts", null, valuesUG);
                            } else {

                                Log.e("POT", "User Already exist in group");
                            }

                        }
                    } else {
                        // Usual path: the email already belongs to a stored contact.
                        valuesUG.put("id", u[0]);
                        Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + ID + "' AND id = '" + u[0] + "'", null);
                        int Rc2 = c.getCount();
                        c.close();
                        if (Rc2 == 0) {
                            db.insert("potcontacts", null, valuesUG);
                        } else {

                            Log.e("POT", "User Already exist in group");
                        }


                    }
                }


            }
            // Closed once every immediate link has been written; any timers started above are
            // still pending at this point.
            db.close();
        }


    }

    /**
     * Same flow as the four-argument addGroup with two differences: the pot name is URL-encoded as
     * UTF-8 before it is stored, and Contacts is built and queried with context.
     */
    public void addGroup(String GroupName, ArrayList<String> Userlist, String PotGlobalID, String admin_id, Context context) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Encoding makes the stored name round-trip through the URLDecoder.decode calls in the
        // readers; for example "My Pot & Co" is stored as "My+Pot+%26+Co" and read back as "My Pot
        // & Co".
        try {
            GroupName = URLEncoder.encode(GroupName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Every Java platform must support UTF-8, so this branch is not reached. If it were,
            // the toast would show and the unencoded name would be stored.
            Toast.makeText(context, "Error in converting pot name", Toast.LENGTH_SHORT).show();
        }
        values.put("pot_name", GroupName);
        values.put("pot_global_id", PotGlobalID);
        values.put("admin_id", admin_id);

        Cursor crsr = db.rawQuery("SELECT * FROM pots WHERE pot_global_id = ?", new String[]{String.valueOf(PotGlobalID)});
        int Rc = crsr.getCount();
        crsr.close();

        if (Rc > 0)   // POT already exist
        {
            Log.d("POT", "POT Already Exist");
            db.close();
        }
        else {  //POT doesn't exist


            // Inserting Row
            db.insert("pots", null, values);
            String sql = "Select * from pots WHERE pot_global_id = ?";


            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(PotGlobalID)});


            int Rc1 = cursor.getCount();

            int ID = 0;
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                for (int i = 0; i < Rc1; i++) {
                    ID = cursor.getInt(cursor.getColumnIndex("pot_id"));
                }
            }
            cursor.close();


            for (int k = 0; k < Userlist.size(); k++) {
                ContentValues valuesUG = new ContentValues();
                valuesUG.put("pot_id", ID);
                String regex = "[0-9]+";
                final String data = Userlist.get(k);
                final String[] u = {""};


                if (data.matches(regex)) {
                    final int finalID = ID;
                    u[0] = data;
                    valuesUG.put("id", u[0]);
                    Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + finalID + "' AND id = '" + u[0] + "'", null);
                    int Rc2 = c.getCount();
                    c.close();
                    if (Rc2 == 0) {
                        db.insert("potcontacts", null, valuesUG);
                    } else {

                        Log.e("POT", "User Already exist in group");
                    }


                } else {
                    u[0] = fetchPOTUserID(data);
                    if (u[0].isEmpty()) {
                        // Uses the Context-taking Contacts constructor and getContact overload,
                        // unlike the four-argument addGroup.
                        Contacts contacts = new Contacts(context);
                        contacts.getContact(data, context);
                        u[0] = fetchPOTUserID(data);

                        if (u[0].isEmpty()) {
                            contacts.getContact(data, context);

                            // Give the contact lookup some time before reading the id again
                            final int finalID = ID;
                            // Same deferred link as in the other overload: onFinish reopens the
                            // database, reads the id once more and inserts the link if that pot
                            // and contact pair is new.
                            new CountDownTimer(3000, 1000) {
                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    // addGroup has closed its handle by now, so the timer opens its own.
                                    SQLiteDatabase db = getWritableDatabase();
                                    u[0] = fetchPOTUserID(data);
                                    valuesUG.put("id", u[0]);
                                    Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + finalID + "' AND id = '" + u[0] + "'", null);
                                    int Rc2 = c.getCount();
                                    c.close();
                                    if (Rc2 == 0) {
                                        db.insert("potcontacts", null, valuesUG);
                                    } else {

                                        Log.e("POT", "User Already exist in group");
                                    }
                                    db.close();

                                }
                            }.start();


                        } else {
                            valuesUG.put("id", u[0]);
                            Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + ID + "' AND id = '" + u[0] + "'", null);
                            int Rc2 = c.getCount();
                            c.close();
                            if (Rc2 == 0) {
                                db.insert("potcontacts", null, valuesUG);
                            } else {

                                Log.e("POT", "User Already exist in group");
                            }

                        }
                    } else {
                        valuesUG.put("id", u[0]);
                        Cursor c = db.rawQuery("SELECT * FROM potcontacts WHERE pot_id = '" + ID + "' AND id = '" + u[0] + "'", null);
                        int Rc2 = c.getCount();
                        c.close();
                        if (Rc2 == 0) {
                            db.insert("potcontacts", null, valuesUG);
                        } else {

                            Log.e("POT", "User Already exist in group");
                        }


                    }
                }


            }
            db.close();
        }


    }

    /**
     * Stores one invite code row per call with no duplicate check, so repeated calls for the same
     * email add more rows until resetTables clears them.
     */
    public void addUserGlobalShareCode(String u_g_email, String share_code, String created) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("u_g_email", u_g_email);
        values.put("invite_code", share_code);
        values.put("created", created);
        db.insert("invitecode", null, values);
        db.close();

    }

    /**
     * Inserts a pots row that holds only the global id, so pot_name, admin_id and the other
     * columns take the table's defaults. A later addGroup with the same global id treats the pot
     * as existing and adds no members.
     */
    public void addGroupGlobalId(String globalPotID, String globalPotName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pot_global_id", globalPotID);
        db.insert("pots", null, values);
        db.close();
    }


    // Getting login(User) Count
    public int getRowCount() {
        // Returns the number of stored login rows, 0 when no user is stored.
        String countQuery = "SELECT  * FROM login";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(countQuery, null);

        int rowCount = cursor.getCount();
        db.close();
        cursor.close();

        return rowCount;
    }


    /*
     * Gets all POT contacts except the admin, ordered by display name
     * */

    public ArrayList<HashMap<String, String>> fetchAllPOTContactsExceptAdmin(String AdminEmail) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        // Select All Query
        String countQuery = "SELECT  * FROM contacts WHERE u_g_email <> ? COLLATE NOCASE ORDER BY u_g_display_name ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(AdminEmail)});

        int rowCount = cursor.getCount();

        // The loop runs getCount times and moves on with moveToNext inside the try, after the
        // row's map has been added.
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < rowCount; i++) {
                HashMap<String, String> temp = new HashMap<String, String>();
                String Name = null;
                try {
                    // Columns are looked up by name here, so this reader does not depend on column
                    // order. The display name is URL-decoded, so a stored "A+B" comes back as "A
                    // B".
                    Name = URLDecoder.decode(cursor.getString(cursor.getColumnIndex("u_g_display_name")), "utf-8");
                    String Email = cursor.getString(cursor.getColumnIndex("u_g_email"));
                    String DP = cursor.getString(cursor.getColumnIndex("u_g_profile_image_url"));
                    String ID = cursor.getString(cursor.getColumnIndex("id"));
                    temp.put("name", Name);
                    temp.put("email", Email);
                    temp.put("dp", DP);
                    temp.put("id", ID);
                    list.add(temp);
                    cursor.moveToNext();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        db.close(); // Closing database connection
        cursor.close();
        return list;
    }


    //fetchAllPOTContacts()
    public ArrayList<HashMap<String, String>> fetchAllPOTContacts() {
        // Same mapping as fetchAllPOTContactsExceptAdmin but over every contact, including the
        // signed-in user's own contact row if one is stored.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // Select All Query
        String countQuery = "SELECT  * FROM contacts ORDER BY u_g_display_name ASC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < rowCount; i++) {
                HashMap<String, String> temp = new HashMap<String, String>();
                String Name = null;
                try {
                    Name = URLDecoder.decode(cursor.getString(cursor.getColumnIndex("u_g_display_name")), "utf-8");
                    String Email = cursor.getString(cursor.getColumnIndex("u_g_email"));
                    String DP = cursor.getString(cursor.getColumnIndex("u_g_profile_image_url"));
                    String ID = cursor.getString(cursor.getColumnIndex("id"));
                    temp.put("name", Name);
                    temp.put("email", Email);
                    temp.put("dp", DP);
                    temp.put("id", ID);
                    list.add(temp);
                    cursor.moveToNext();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        db.close(); // Closing database connection
        cursor.close();
        return list;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, so a pot name such as
     * "../x" that leads out of the pot2 folder is caught even though the raw path text starts with
     * the base.
     */
    private boolean isWithinDir(File baseDir, File dir)
    {
        try {
            String basePath = baseDir.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            // The separator after basePath stops a sibling such as .../pot2extra from passing as
            // inside .../pot2; equality accepts the base folder itself, which an empty pot name
            // would produce.
            return dirPath.equals(basePath) || dirPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller falls back to no
            // cover.
            return false;
        }
    }

    /**
     * Picks one entry of the folder with equal chance. Subfolders count as entries too. An empty
     * folder, or one that can't be listed, gives Uri.EMPTY, whose text form is empty.
     */
    private Uri getRandomFile(File root)
    {
        Uri uri = Uri.EMPTY;
        File[] files = root.listFiles();
        if(files == null || files.length == 0)
        {
            uri = Uri.EMPTY;
        }
        else if(files.length > 0)
        {
            // nextInt(n) returns 0 to n-1, so with three entries the index is 0, 1 or 2 and every
            // entry can be picked.
            Random randomizer = new Random();
            File f = files[randomizer.nextInt(files.length)];
            uri = Uri.fromFile(f);
        }
        else
        {
            uri = Uri.EMPTY;
        }

        return uri;
    }

    //fetchPendingQueue()
    public ArrayList<HashMap<String, String>> fetchPendingQueue() {
        // Same filter as fetchUploadQueue, but only the column at position 2 is returned, under
        // the key filepath; fetchUploadQueue reports that same column as picturedata.
        ArrayList<HashMap<String, String>> queue = new ArrayList<HashMap<String, String>>();
        String query = "select * from driveupload where uploadedtodrive = '0'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < rowCount; i++) {
                HashMap<String, String> temp = new HashMap<String, String>();
                String fileName = cursor.getString(2);
                temp.put("filepath", fileName);
                queue.add(temp);
                cursor.moveToNext();
            }
        }
        db.close(); // Closing database connection
        cursor.close();
        return queue;
    }

    //fetchAllPOTGroups()
    public ArrayList<HashMap<String, String>> fetchAllPOTGroups() {
        // Builds one map per pot with its id, decoded name, global id, creation date and cover
        // path. Any exception ends the scan and is logged and reported, and the list built so far,
        // possibly empty, is returned.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        String Name;
        Cursor cursor ;
        try {
            // Select All Query
            String countQuery = "SELECT  * FROM pots";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);

            int rowCount = cursor.getCount();

            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
            for (int i = 0; i < rowCount; i++) {
                HashMap<String, String> temp = new HashMap<String, String>();

                try {
                    // Positional reads: pots is expected to hold pot_id at 0, pot_global_id at 1,
                    // the name at 2 and the creation date at 4.
                    Name = URLDecoder.decode(cursor.getString(2), "utf-8");
                    int ID = cursor.getInt(0);
                    String GID = cursor.getString(1);
                    String Cdate = cursor.getString(4);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        // The parse only checks that cdate fits the stored format; its result is
                        // not kept, and a mismatch is just printed while cdate keeps the raw text.
                        format.parse(Cdate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }



                    // The cover folder is pot2 under external storage plus the decoded pot name,
                    // so a name containing a slash points into a subfolder; isWithinDir rejects
                    // any name whose folder would lie outside pot2.
                    File baseDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + "pot2");
                    File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + "pot2" + "/" + Name);
                    String imgSrcPath = "";
                    if (isWithinDir(baseDir, myDir)) {
                        if (myDir.exists()) {

                            Uri uri = getRandomFile(myDir);
                            imgSrcPath = uri.toString();

                        } else {
                            // A missing folder is created here; a folder that has just been made
                            // is empty, so getRandomFile returns Uri.EMPTY and the cover becomes
                            // "null".
                            myDir.mkdirs();
                            Uri uri = getRandomFile(myDir);
                            imgSrcPath = uri.toString();
                        }
                    }

                    temp.put("id", String.valueOf(ID));
                    temp.put("name", Name);
                    temp.put("gid", GID);
                    temp.put("cdate", Cdate);
                    // cover holds the text "null", not a Java null, when no picture was picked or
                    // the name failed the folder check, so readers have to compare against that
                    // string.
                    if (!imgSrcPath.isEmpty()) {
                        temp.put("cover", imgSrcPath);
                    } else {
                        temp.put("cover", "null");
                    }
                    list.add(temp);
                    cursor.moveToNext();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            }


            db.close(); // Closing database connection
            cursor.close();
        } catch(SQLiteDatabaseLockedException e){
            Log.e("POT", e.toString());
            Crashlytics.logException(e);
        } catch(Exception e) {
            Log.e("POT", e.toString());
            Crashlytics.logException(e);
        }
        return list;
    }

    /**
     * Gid is compared with pot_id, the local id, so callers pass a local id such as fetchPOTLId
     * returns, not a global one. Each map carries only the member's decoded display name, under
     * name.
     */
    public ArrayList<HashMap<String, String>> fetchPOTUsers(String Gid) {

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        String countQuery = "SELECT  * FROM potcontacts WHERE pot_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(Gid)});

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (cursor.moveToFirst()) {

            for (int i = 0; i < rowCount; i++) {
                HashMap<String, String> temp = new HashMap<String, String>();

                /*
                 * The pot contact row holds the contact id,
                 * the display name is looked up from the contacts table
                 * */

                int ID = cursor.getInt(1);
                // Column 1 of potcontacts is read as the contact id. Each row costs one more query
                // through fetchPOTUserDisplayName, which needs that contact to exist in contacts.
                String Name = fetchPOTUserDisplayName(ID);
                temp.put("name", Name);

                list.add(temp);

                cursor.moveToNext();
            }
        }
        db.close(); // Closing database connection
        cursor.close();
        return list;

    }

    //Returns the local pot id for a global pot id, 0 if there is none

    //fetchPOTLId()
    public int fetchPOTLId(String Gid) {
        // Reads the local pot_id from column 0 of the first row that matches the global id.
        int ID = 0;
        String countQuery = "SELECT  * FROM pots WHERE pot_global_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(Gid)});

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        // The moveToFirst above places the cursor on the row read below; when rowCount is 0 the
        // read is skipped and 0 is returned.
        if (rowCount > 0) {

            ID = cursor.getInt(0);

        }
        db.close(); // Closing database connection
        cursor.close();
        return ID;
    }

    //fetchPOTDetails()
    public String fetchPOTDetails(String Gid) {

        // Gid is matched against pot_id, so this takes a local id. The loop walks every match, so
        // with several rows the last one's decoded name wins; with no match the result is an empty
        // string.
        String Name = "";
        String countQuery = "SELECT  * FROM pots WHERE pot_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(Gid)});

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < rowCount; i++) {
                try {
                    Name = URLDecoder.decode(cursor.getString(2), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                cursor.moveToNext();
            }
        }
        db.close(); // Closing database connection
        cursor.close();
        return Name;
    }

    /**
     * Reverse of fetchPOTLId: maps a local pot_id to the global id text in column 1, or to an
     * empty string when no pot has that id.
     */
    public String fetchPOTGId(String id) {

        String GId = "";
        String countQuery = "SELECT  * FROM pots WHERE pot_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(id)});

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < rowCount; i++) {

                GId = cursor.getString(1);

                cursor.moveToNext();
            }
        }
        db.close(); // Closing database connection
        cursor.close();
        return GId;
    }

    /**
     * Reads column 9 of the first login row for the email, by position. The value is not
     * URL-decoded, unlike the display-name readers, and is empty when the email is not stored.
     */
    public String fetchPOTUserFirstName(String email) {

        String Name = "";

        String countQuery = "SELECT  * FROM login WHERE u_g_email = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(email)});

        int rowCount = cursor.getCount();
        if (rowCount > 0) {
            cursor.moveToFirst();
            Name = cursor.getString(9);
        }
        db.close(); // Closing database connection
        cursor.close();
        return Name;

    }

    /**
     * Returns column 7 of the first contacts row for the email, or an empty string when nothing
     * matches.
     */
    public String fetchPOTUserPhone(String email) {

        String xphone = "";

        String countQuery = "SELECT  * FROM contacts WHERE u_g_email = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(email)});

        int rowCount = cursor.getCount();
        cursor.moveToFirst();
        if (rowCount > 0) {
            xphone = cursor.getString(7);
        }
        db.close(); // Closing database connection
        cursor.close();
        return xphone;

    }
    /**
     * Precondition: a contact with this email must exist. The row count is not checked, so with no
     * match getString runs on a cursor with no current row, and Android throws
     * CursorIndexOutOfBoundsException.
     */
    public String fetchPOTUserDP(String email) {

        String countQuery = "SELECT  * FROM contacts WHERE u_g_email = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(email)});

        cursor.getCount();
        cursor.moveToFirst();

        String xphone = cursor.getString(8);


        db.close(); // Closing database connection
        cursor.close();
        return xphone;

    }

    /**
     * Looks a contact up by numeric id and returns the decoded display name from column 2. Uid is
     * an int, so the quoted value in the query can only hold digits and a minus sign. Like
     * fetchPOTUserDP, it needs the row to exist, because the count is not checked before reading.
     */
    public String fetchPOTUserDisplayName(int Uid) {
        String Name = "";
        String countQuery = "SELECT  * FROM contacts WHERE id = '" + Uid + "'";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        cursor.getCount();
        cursor.moveToFirst();

        try {
            Name = URLDecoder.decode(cursor.getString(2), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        db.close(); // Closing database connection
        cursor.close();
        return Name;
    }

    /**
     * Email variant: returns an empty string instead of throwing when no contact matches, and
     * decodes column 2 like the id variant.
     */
    public String fetchPOTUserDisplayName(String email) {

        String Name = "";

        String countQuery = "SELECT  * FROM contacts WHERE u_g_email = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(email)});

        int rowCount = cursor.getCount();
        if (rowCount > 0) {
            cursor.moveToFirst();

            try {
                Name = URLDecoder.decode(cursor.getString(2), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        db.close(); // Closing database connection
        cursor.close();
        return Name;
    }
//Uemail is email address of user that we wants to query for ID

    public String fetchPOTUserID(String Uemail) {

        // The id is column 0 of the first contacts row for the email, returned as text; an empty
        // string means not found, and that is what makes addGroup ask Contacts for the contact.
        String Id = "";

        String countQuery = "SELECT  * FROM contacts WHERE u_g_email = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(Uemail)});

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (rowCount > 0) {

            Id = cursor.getString(0);
        }

        // Only the cursor is closed and the database stays open; addGroup calls this while its own
        // writable handle is still in use.
        cursor.close();
        return Id;
    }


    /**
     * Deletes every row from login, contacts, pots, potcontacts and invitecode but keeps the
     * tables; driveupload, potinfo and tbl_info_flag keep their rows.
     */
    public void resetTables()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("login", null, null);    //login table
        db.delete("contacts", null, null);        //contacts table
        db.delete("pots", null, null);                        //pots
        db.delete("potcontacts", null, null);            //users on pots
        db.delete("invitecode", null, null);            //invitecodes
        db.close();
    }

    /**
     * Get user details from SQLite
     */
    public HashMap<String, String> getUserDetails() {
        // Reads the first login row only, taking positions 1, 2 and 3 as the user's id, email and
        // display name. With no stored user the map is empty.
        HashMap<String, String> user = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM login";

        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {

            user.put("u_g_email", cursor.getString(2));
            user.put("u_g_id", cursor.getString(1));
            user.put("u_g_display_name",cursor.getString(3));

        }
        cursor.close();
        database.close();
        // return user
        return user;

    }

    /**
     * finalUserGID is matched against pot_id, so this takes the local pot id. The pot row and all
     * its member links are removed; potinfo and tbl_info_flag rows for the pot, which are keyed by
     * global id, stay.
     */
    public void deletePot(String finalUserGID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("pots", "pot_id=?", new String[]{String.valueOf(finalUserGID)});
        db.delete("potcontacts", "pot_id=?", new String[]{String.valueOf(finalUserGID)});
        db.close();
    }


    /**
     * Returns the cached response text from column 2 for a global pot id, or an empty string when
     * nothing is cached.
     */
    public String fetchPotInfoFromCache(String requestData) {
        String responseData = "";

        String countQuery = "SELECT  * FROM potinfo WHERE pot_global_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(requestData)});

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (rowCount > 0 ) {

            if (cursor.moveToFirst()) {

                responseData = cursor.getString(2);
            }

        }
        else
        {
            responseData = "";

        }
        db.close(); // Closing database connection
        cursor.close();

        return responseData;
    }

    /**
     * Insert-or-update keyed by pot_global_id. An existing row is handed to updatePotInfotoCache,
     * which also stamps updatedon, while a new row is inserted here without setting updatedon. The
     * response is stored as the text from JSONObject.toString().
     */
    public void addPotInfoToCache(String requestData, JSONObject responseData) {

        String countQuery = "SELECT  * FROM potinfo WHERE pot_global_id = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(requestData)});
        int rowCount = cursor.getCount();
        if (rowCount > 0)   // POT already exist
        {
            cursor.moveToFirst();
            cursor.close();
            // The handle is closed before updatePotInfotoCache runs, because that method opens and
            // closes its own.
            db.close();
            updatePotInfotoCache(requestData, responseData);
        } else {  //POT doesn't exist
            cursor.close();

            // getReadableDatabase normally returns the same writable database as
            // getWritableDatabase, so inserting through this handle works; the handle is read-only
            // only when the file cannot be opened for writing.
            ContentValues values = new ContentValues();
            values.put("pot_global_id", requestData);
            values.put("response", responseData.toString());
            // Inserting Row
            db.insert("potinfo", null, values);
            db.close(); // Closing database connection

        }
    }

    /**
     * Overwrites response and updatedon for the matching global id. With no matching row nothing
     * changes, so the first write has to go through addPotInfoToCache.
     */
    public void updatePotInfotoCache(String requestData, JSONObject responseData) {

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("response", responseData.toString());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        values.put("updatedon", sdf.format(date));

        database.update("potinfo", values, "pot_global_id = ? ", new String[]{String.valueOf(requestData)});
        database.close(); // Closing database connection
    }

    /**
     * Same insert-or-update pattern as addPotInfoToCache, applied to the integer syncflag in
     * tbl_info_flag.
     */
    public void addSyncFlag(String gPotId, int flag) {

        String countQuery = "SELECT  * FROM tbl_info_flag WHERE pot_global_id = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(gPotId)});
        int rowCount = cursor.getCount();
        if (rowCount > 0)   // POT already exist
        {
            cursor.moveToFirst();
            cursor.close();

            db.close();
            updateSyncFlag(gPotId, flag);
        } else {  //POT doesn't exist
            cursor.close();

            ContentValues values = new ContentValues();
            values.put("pot_global_id", gPotId);
            values.put("syncflag", flag);
            // Inserting Row
            db.insert("tbl_info_flag", null, values);
            db.close(); // Closing database connection

        }
    }

    /**
     * Returns syncflag from column 2 of the matching row. A missing row also gives 0, so callers
     * cannot tell a stored 0 from no row.
     */
    public int fetchSyncFlag(String gPotId) {
        int sync_Flag = 0;

        String countQuery = "SELECT  * FROM tbl_info_flag WHERE pot_global_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(gPotId)});

        int rowCount = cursor.getCount();

        cursor.moveToFirst();
        if (rowCount > 0 ) {

            if (cursor.moveToFirst()) {

                sync_Flag = cursor.getInt(2);
            }

        }
        else
        {
            sync_Flag = 0;

        }
        db.close(); // Closing database connection
        cursor.close();

        return sync_Flag;
    }

    /**
     * Sets syncflag and stamps updatedon for the global id; with no row it changes nothing, and
     * addSyncFlag covers that case by inserting first.
     */
    public void updateSyncFlag(String gPotId, int flag) {

        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("syncflag", flag);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        values.put("updatedon", sdf.format(date));

        database.update("tbl_info_flag", values, "pot_global_id = ? ", new String[]{String.valueOf(gPotId)});
        database.close();
    }
}
