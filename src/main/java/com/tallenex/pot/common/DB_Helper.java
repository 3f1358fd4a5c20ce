/*
 * Holds the CREATE TABLE statements for the app's local tables. Each method runs one statement
 * against the database it is given. Because of IF NOT EXISTS, a call does nothing when the table
 * is already there, so calling again is harmless but never changes the columns of an existing
 * table.
 */
package com.tallenex.pot.common;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the tables of pot.db. DatabaseHandler reads rows by column position, so the column
 * order here must not change.
 */
public class DB_Helper {

    public void createLoginTable(SQLiteDatabase db) {
        // The autoincrement id comes first, ahead of the u_g_ profile columns, which matters for
        // any read by column position.
        db.execSQL("CREATE TABLE IF NOT EXISTS login (id INTEGER PRIMARY KEY AUTOINCREMENT, u_g_id TEXT, u_g_email TEXT,"
                + " u_g_display_name TEXT, u_g_object_type TEXT, u_g_gender TEXT, u_g_language TEXT, u_g_places_lived TEXT,"
                + " u_g_name_familyname TEXT, u_g_name_givenname TEXT, u_g_verified TEXT, u_g_profile_coverphoto_url TEXT,"
                + " u_g_profile_coverphoto_width INTEGER, u_g_profile_coverphoto_height INTEGER,"
                + " u_g_profile_coverphoto_layout TEXT, u_g_profile_coverphoto_topimage_offset TEXT,"
                + " u_g_profile_coverphoto_leftimage_offset TEXT, u_g_birthday TEXT, u_g_age_range TEXT, u_g_plus_url TEXT,"
                + " u_g_relationship_status TEXT, u_g_phone TEXT, u_g_profile_image_url TEXT)");
    }

    public void createContactsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, u_g_email TEXT,"
                + " u_g_display_name TEXT, u_g_gender TEXT, u_g_name_familyname TEXT, u_g_name_givenname TEXT,"
                + " u_g_birthday TEXT, u_g_phone TEXT, u_g_profile_image_url TEXT, u_created TEXT)");
    }

    public void createPOTGroupsTable(SQLiteDatabase db) {
        // created defaults to the local time of the insert when no value is given; pot_global_id
        // is the value sent to the server, and pot_id is the local key.
        db.execSQL("CREATE TABLE IF NOT EXISTS pots (pot_id INTEGER PRIMARY KEY AUTOINCREMENT, pot_global_id TEXT,"
                + " pot_name TEXT, admin_id TEXT, created TEXT DEFAULT (datetime('now','localtime')))");
    }

    public void createPOTUsersGroupsTable(SQLiteDatabase db) {
        // Holds only pairs of ids, with no primary key or uniqueness constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS potcontacts (pot_id INTEGER, id INTEGER)");
    }

    public void createShareCodeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS invitecode (id INTEGER PRIMARY KEY AUTOINCREMENT, u_g_email TEXT,"
                + " invite_code TEXT, created TEXT)");
    }

    public void createDriveUploadTable(SQLiteDatabase db) {
        // One row per queued file: picturedata holds the local path that ShowPOTDetails reads
        // back, and createdon defaults to the local time of the insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS driveupload (id INTEGER PRIMARY KEY AUTOINCREMENT, u_g_email TEXT,"
                + " picturedata TEXT, driveid TEXT, uploadedtodrive TEXT, webcontentlink TEXT, originalfilename TEXT,"
                + " uploadedtoweb TEXT, createdon TEXT DEFAULT (datetime('now','localtime')), updatedon TEXT,"
                + " pot_name TEXT, pot_global_id TEXT)");
    }

    public void createPotInfoCacheTable(SQLiteDatabase db) {
        // Stores response text per pot_global_id together with an update time.
        db.execSQL("CREATE TABLE IF NOT EXISTS potinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, pot_global_id TEXT,"
                + " response TEXT, updatedon TEXT)");
    }

    public void createPotNewContentFlagTable(SQLiteDatabase db) {
        // Stores an integer syncflag per pot_global_id together with an update time.
        db.execSQL("CREATE TABLE IF NOT EXISTS tbl_info_flag (id INTEGER PRIMARY KEY AUTOINCREMENT, pot_global_id TEXT,"
                + " syncflag INTEGER, updatedon TEXT)");
    }
}
