/*
 * Checks push handling end to end: each push call sends an ordered c2dm RECEIVE broadcast, idles
 * the main looper so the manifest receiver runs, takes the service it started, runs
 * GCMIntentService.onHandleIntent directly on that intent, and returns the notifications then
 * posted. Tests check each notice's title, text and the intent it opens. Where a push carries pot
 * data, they also check the database through DatabaseHandler and raw count queries. member
 * registers users by email so a pot's member list can be checked by name.
 */
package com.tallenex.pot;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.UserFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages delivered as the GCM host does: an ordered c2dm broadcast to the app's receiver. */
public class PushTest extends PotTestBase {

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** Broadcasts the message, runs the service the receiver starts, and returns the posted notices. */
    private static List<Notification> push(String... extras) {
        // Clearing earlier notices means the returned list holds only this push's notices, which
        // is how the repeated new-pot push can show zero.
        manager().cancelAll();
        // Robolectric registers manifest receivers by their actions only, so the intent carries no category.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as alternating key and value, so push("message", "x", "update", "2.1") puts
        // two extras; an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app().sendOrderedBroadcast(intent, null);
        // The ordered broadcast is delivered through the main looper, so it must be idled before
        // the started service can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((android.app.Application) app()).getNextStartedService();
        assertNotNull("the receiver starts no service", started);
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Calling onHandleIntent on the test thread means every notice is posted before
        // getAllNotifications is read.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        return notifications().getAllNotifications();
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into "null" instead of throwing, so a failing
        // assertion shows a readable value.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent opens(Notification n) {
        // The shadow recovers the Intent wrapped inside the content PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String member(String name) {
        String email = newEmail();
        // The id is "g" followed by the email's hash code, so each new email gives its own id
        // unless two hashes collide.
        new UserFunctions().registerUser("g" + email.hashCode(), email, name, "0", null, null, null,
                "Tester", name, null, null, 0, 0, null, null, null, null, null, null, null, null, null);
        return email;
    }

    private static int count(String sql, String arg) {
        Cursor c = new DatabaseHandler(app()).getReadableDatabase().rawQuery(sql, new String[]{arg});
        // A count(*) query always yields exactly one row, so the first column of the first row is
        // the count.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void newPotIsStoredOnceAndSyncNoticeOpensIt() throws Exception {
        signedInUser("Admin", null);
        // The id falls between 100000 and 800099999, so repeated runs against one database rarely
        // reuse a pot id.
        String gid = String.valueOf(100000 + new Random().nextInt(800000000));
        String a = member("Ann Lee"), b = member("Bo Kim");
        JSONObject pot = new JSONObject().put("pot_global_id", gid).put("pot_global_name", "Beach_Trip")
                .put("pot_admin_id", "1").put("pot_users", new JSONObject().put("pot_users", "[" + a + ", " + b + "]"));
        String newPot = new JSONObject().put("success", 1).put("message", "new").put("type", "new").put("pot", pot).toString();

        List<Notification> posted = push("message", newPot);
        assertEquals(1, posted.size());
        assertEquals("New Pot added", text(posted.get(0)));
        DatabaseHandler db = new DatabaseHandler(app());
        int lid = db.fetchPOTLId(gid);
        assertTrue(lid > 0);
        assertEquals("Beach_Trip", db.fetchPOTDetails(String.valueOf(lid)));
        List<String> names = new ArrayList<String>();
        for (HashMap<String, String> u : db.fetchPOTUsers(String.valueOf(lid))) names.add(u.get("name"));
        Collections.sort(names);
        assertEquals("[Ann Lee, Bo Kim]", names.toString());

        // The same pot again adds nothing and posts nothing.
        assertEquals(0, push("message", newPot).size());
        assertEquals(1, count("SELECT count(*) FROM pots WHERE pot_global_id = ?", gid));
        assertEquals(2, count("SELECT count(*) FROM potcontacts WHERE pot_id = ?", String.valueOf(lid)));

        String sync = new JSONObject().put("success", 1).put("message", "sync").put("type", "sync")
                .put("sync_pot_id", gid).put("sync_pot_name", "Beach_Trip").toString();
        posted = push("message", sync);
        assertEquals(1, posted.size());
        // The sync notice is posted under the pot's local id, so it is looked up by that number.
        Notification n = notifications().getNotification(lid);
        assertNotNull(n);
        // The underscore in the pot name appears as a space in the title.
        assertEquals("Beach Trip Pot", title(n));
        assertEquals("New memories received from members.", text(n));
        Intent open = opens(n);
        assertEquals(ShowPOTDetails.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(lid), open.getStringExtra("pot_id"));
        assertTrue(open.getBooleanExtra("sync_this", false));
        // A sync push sets the pot's sync flag to 1.
        assertEquals(1, db.fetchSyncFlag(gid));
    }

    @Test
    public void updateNoticeOpensTheStorePage() {
        // An update extra switches to the update notice, whose title ends with the version, here
        // "POT Update 2.1".
        List<Notification> posted = push("message", "A new version is out", "update", "2.1");
        assertEquals(1, posted.size());
        assertEquals("POT Update 2.1", title(posted.get(0)));
        assertEquals("A new version is out", text(posted.get(0)));
        Intent open = opens(posted.get(0));
        assertEquals(UpdateApplication.class.getName(), open.getComponent().getClassName());
        Activity update = Robolectric.buildActivity(UpdateApplication.class, open).setup().get();
        Intent store = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tallenex.pot", store.getDataString());
        assertTrue(update.isFinishing());
    }

    @Test
    public void plainNoticesAndIgnoredMessages() {
        // The orders value is appended to the title, giving "POT A17".
        List<Notification> posted = push("message", "Your order shipped", "orders", "A17");
        assertEquals("POT A17", title(posted.get(0)));
        assertEquals("Your order shipped", text(posted.get(0)));

        // JSON with no type field still posts a notice that opens ShowPOTGroups, while non-JSON
        // text below posts nothing.
        posted = push("message", "{\"note\":\"hello all\"}");
        assertEquals("POT", title(posted.get(0)));
        assertEquals("{\"note\":\"hello all\"}", text(posted.get(0)));
        assertEquals(ShowPOTGroups.class.getName(), opens(posted.get(0)).getComponent().getClassName());

        assertEquals(0, push("message", "just some text").size());

        // Messages with a message_type extra (send_error, deleted_messages) post their own
        // notices, checked by text prefix.
        posted = push("message_type", "send_error", "error", "SERVICE_NOT_AVAILABLE");
        assertTrue(text(posted.get(0)), text(posted.get(0)).startsWith("Send error: "));
        assertTrue(text(posted.get(0)).contains("SERVICE_NOT_AVAILABLE"));

        posted = push("message_type", "deleted_messages", "total_deleted", "3");
        assertTrue(text(posted.get(0)), text(posted.get(0)).startsWith("Deleted messages on server: "));
    }
}
