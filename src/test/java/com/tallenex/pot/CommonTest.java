package com.tallenex.pot;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.tallenex.pot.common.DB_Helper;
import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.JSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The common classes everything rests on: the JSON requests and the tables of pot.db. */
public class CommonTest extends PotTestBase {

    static final Set<String> TABLES = new TreeSet<>(Arrays.asList("login", "contacts", "pots", "potcontacts",
            "invitecode", "driveupload", "potinfo", "tbl_info_flag"));

    @Test
    public void jsonParserPostsAndGetsThroughTheServer() throws Exception {
        String email = newEmail();
        List<NameValuePair> register = new ArrayList<>();
        register.add(new BasicNameValuePair("u_g_id", "g1"));
        register.add(new BasicNameValuePair("u_g_email", email));
        JSONParser parser = new JSONParser();
        assertEquals(1, parser.makeHttpRequest("http://api.example/imgUpload/v1/c_user.php", "POST", register).getInt("success"));
        List<NameValuePair> exists = new ArrayList<>();
        exists.add(new BasicNameValuePair("u_g_email", email));
        assertEquals(1, parser.makeHttpRequest("http://api.example/imgUpload/v1/c_user.php", "POST", exists).getInt("success"));

        JSONObject files = parser.makeHttpRequest("http://api.example/imgUpload/list_files.php", "GET", new ArrayList<NameValuePair>());
        assertNotNull(files.getJSONArray("images"));

        assertNull(parser.makeHttpRequest("http://localhost:9/x", "POST", exists));
    }

    @Test
    public void freshDatabaseHoldsAllEightTables() {
        assertEquals(TABLES, tables(new DatabaseHandler(app()).getReadableDatabase()));
    }

    @Test
    public void upgradeFromEveryOlderVersionHoldsAllEightTablesAndKeepsRows() {
        File file = app().getDatabasePath("pot.db");
        file.getParentFile().mkdirs();
        for (int version = 1; version <= 6; version++) {
            app().deleteDatabase("pot.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            new DB_Helper().createLoginTable(old);
            new DB_Helper().createPOTGroupsTable(old);
            old.execSQL("INSERT INTO login (u_g_email) VALUES ('old@mail.example')");
            old.setVersion(version);
            old.close();

            DatabaseHandler db = new DatabaseHandler(app());
            assertEquals("from version " + version, TABLES, tables(db.getReadableDatabase()));
            assertEquals(1, db.getRowCount());
        }
    }

    @Test
    public void potListKeepsEveryPotWhenAFolderCantBeListed() throws Exception {
        DatabaseHandler db = new DatabaseHandler(app());
        // A file stands where the first pot's folder would be made.
        File inTheWay = new File(Environment.getExternalStorageDirectory(), "pot2/Beach");
        inTheWay.getParentFile().mkdirs();
        inTheWay.createNewFile();
        db.addGroup("Beach", new ArrayList<String>(), "9101", "ann@mail.example", app());
        db.addGroup("Hike", new ArrayList<String>(), "9102", "ann@mail.example", app());
        List<HashMap<String, String>> pots = db.fetchAllPOTGroups();
        assertEquals(2, pots.size());
        assertEquals("null", pots.get(0).get("cover"));
    }

    @Test
    public void memberFoundAfterBothLookupsIsAddedByTheTimer() {
        DatabaseHandler db = new DatabaseHandler(app());
        // Unknown to the server and to this phone while the pots are stored.
        String late = newEmail(), later = newEmail();
        db.addGroup("Late", new ArrayList<>(Arrays.asList(late)), "9201", "ann@mail.example", app());
        db.addGroup("Later", new ArrayList<>(Arrays.asList(later)), "9202", "ann@mail.example");
        db.addContact(late, "Lee", "", "", "Lee", "", "", "", "");
        db.addContact(later, "Max", "", "", "Max", "", "", "", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Lee", db.fetchPOTUsers(String.valueOf(db.fetchPOTLId("9201"))).get(0).get("name"));
        assertEquals("Max", db.fetchPOTUsers(String.valueOf(db.fetchPOTLId("9202"))).get(0).get("name"));
    }

    @Test
    public void positionalReadsReturnTheRightColumns() {
        DatabaseHandler db = new DatabaseHandler(app());
        db.addUser("g7", "ann@mail.example", "Ann+Lee", null, null, null, null, "Lee", "Ann", null, null, 0, 0,
                null, null, null, null, null, null, null, "+15550001111", "http://img.example/ann.png");
        assertEquals("Ann", db.fetchPOTUserFirstName("ann@mail.example"));

        db.addContact("bob@mail.example", "Bob", "0", "Ray", "Bob", "", "+15550002222", "http://img.example/bob.png", "2015-01-01");
        assertEquals("+15550002222", db.fetchPOTUserPhone("bob@mail.example"));
        assertEquals("http://img.example/bob.png", db.fetchPOTUserDP("bob@mail.example"));

        db.addGroup("Beach Day", new ArrayList<String>(), "9001", "ann@mail.example", app());
        HashMap<String, String> pot = db.fetchAllPOTGroups().get(0);
        assertEquals("Beach Day", pot.get("name"));
        assertEquals("9001", pot.get("gid"));
        assertTrue(pot.get("cdate"), pot.get("cdate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        db.addToUploadQueue("/sdcard/a.jpg", "drive1", "ann@mail.example", "0", null, "a.jpg", "0", "Beach+Day", "9001");
        HashMap<String, String> upload = db.fetchUploadQueue().get(0);
        assertEquals("Beach+Day", upload.get("pot_name"));
        assertEquals("9001", upload.get("pot_global_id"));
        assertEquals("/sdcard/a.jpg", upload.get("picturedata"));

        db.addPotInfoToCache("9001", new JSONObject());
        assertEquals("{}", db.fetchPotInfoFromCache("9001"));
        db.addSyncFlag("9001", 1);
        assertEquals(1, db.fetchSyncFlag("9001"));
    }

    static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        db.close();
        names.retainAll(TABLES);
        return names;
    }
}
