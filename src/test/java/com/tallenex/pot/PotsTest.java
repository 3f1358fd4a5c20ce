/*
 * Drives the pot screens through activities built by Robolectric, with the app's own
 * UserFunctions, DatabaseHandler and JSONParser talking to the server that PotTestBase starts.
 * Each test signs in a fresh user, creates server-side members, pots and photos through the
 * member, pot and upload helpers, then clicks, picks menu items or sends intents and follows the
 * screens the activities start. The helpers at the end read results back: list rows through row
 * and names, shown photo paths through photos, and server state through serverImages. Rows keeps
 * one static map from uri to a single row, so a test registers its contact or media rows before
 * setting up the provider; entries stay in it for later tests in the same run.
 */
package com.tallenex.pot;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.JSONParser;
import com.tallenex.pot.common.UserFunctions;
import com.tallenex.pot.user.Contacts;
import com.tallenex.pot.user.ShowPOTUsers;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pot screens of issue 5, through the activities as the app joins them and the pot server stand-in. */
public class PotsTest extends PotTestBase {
    /**
     * Base of the image endpoints that upload and serverImages call directly, without going
     * through any activity.
     */
    private static final String API = "http://api.example/imgUpload/v1/";

    /**
     * The list opens empty, takes up pots only on its periodic refresh, orders them newest first
     * and shows underscores as spaces.
     */
    @Test
    public void potListShowsNewestFirstDecodedAndRefreshes() throws Exception {
        String me = signedInUser("Ann", null);
        // Stores a drive folder id on the server; the wait below passes once the list's load has
        // copied it into the POT_DRIVE_FOLDER_ID_2 preference.
        new UserFunctions().UpdateUserDriveFolderID(me, "drive-" + me);
        ShowPOTGroups list = Robolectric.buildActivity(ShowPOTGroups.class).setup().get();

        // No pots: the empty view greets the user by first name.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());
        assertEquals("Ann", ((TextView) list.findViewById(R.id.textViewEName)).getText().toString());
        waitFor(() -> ("drive-" + me).equals(prefs().getString("POT_DRIVE_FOLDER_ID_2", "")));

        // Pots added while the screen is open show after the 5-second refresh, newest first.
        pot("Old_Pot");
        // Keeps the two pots more than a second apart, so their newest-first order cannot come out
        // as a tie.
        Thread.sleep(1100);
        pot("Beach_Trip");
        // The list has not refreshed since it opened, so neither pot is on it yet.
        assertEquals(0, list.lv.getCount());
        // Moving the main looper's clock on by 5 seconds fires the list's scheduled refresh.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("Beach Trip", "Old Pot"), names(list));
        // A freshly built list gives the same order, so the order comes from the stored pots and
        // not from the refresh.
        assertEquals(Arrays.asList("Beach Trip", "Old Pot"), names(Robolectric.buildActivity(ShowPOTGroups.class).setup().get()));

        // A finished list refreshes no more.
        list.finish();
        pot("Late_Pot");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Late_Pot exists, but the list still holds the two pots it had before finish.
        assertEquals(2, list.list.size());
    }

    /**
     * Recreating the activity must bring back both the rows and the navigation fragment.
     */
    @Test
    public void potListKeepsItsPotsWhenRecreated() throws Exception {
        signedInUser("Ann", null);
        pot("Old_Pot");
        Thread.sleep(1100);
        pot("Beach_Trip");
        // setup runs create, start and resume; recreate then destroys the activity and builds it
        // again through the same controller, so get returns the new instance.
        ActivityController<ShowPOTGroups> controller = Robolectric.buildActivity(ShowPOTGroups.class).setup();
        controller.recreate();
        assertEquals(Arrays.asList("Beach Trip", "Old Pot"), names(controller.get()));
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_fragment));
    }

    /**
     * A contact who registers after the chooser opened appears once the refresh menu item is used.
     */
    @Test
    public void chooserRefreshShowsContactsWhoRegisteredSinceItOpened() throws Exception {
        signedInUser("Ann", null);
        String bobPhone = phone();
        // Bob's number becomes the one row of the phone content uri; it has to be in the map
        // before the contacts provider is set up.
        Rows.rows.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(), new Object[]{bobPhone});
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        ShowPOTUsers users = Robolectric.buildActivity(ShowPOTUsers.class).setup().get();
        // Bob has not registered yet, so his number matches no user and the list is empty.
        assertEquals(0, users.getListView().getCount());

        String bob = member("Bob", bobPhone);
        shadowOf(users).clickMenuItem(R.id.action_refresh);
        // The main looper's clock stays put while the sync stores Bob, then the 5 s refresh runs.
        DatabaseHandler db = new DatabaseHandler(app());
        // A plain sleep loop rather than waitFor, because waitFor idles the main looper 100 ms per
        // round and would run the refresh before Bob is stored; after 20 s it gives up and the
        // count check below fails instead.
        for (long end = System.currentTimeMillis() + 20000; !db.isUserAlreadyExist(bob) && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        // One 5 second idle now runs the refresh that reloads the list.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, users.getListView().getCount());
        assertEquals(bob, ((TextView) row(users.getListView(), 0).findViewById(R.id.textViewEmail)).getText().toString());
    }

    /**
     * Covers the chooser's empty-selection toast, the invite share, the two ways to confirm a
     * selection, row check rebinding and the "add members" path with and without a server reply.
     */
    @Test
    public void chooseMembersSendsSelectionToGroupsOrToThePot() {
        String me = signedInUser("Ann", null);
        String bobPhone = phone();
        String bob = member("Ray, Bob", bobPhone);
        Rows.rows.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString(), new Object[]{bobPhone});
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
        // Runs the contact sync directly; the wait covers both Bob and the signed-in user, so the
        // list built next sees both and must leave the user out.
        new Contacts(app()).syncContacts(app());
        DatabaseHandler db = new DatabaseHandler(app());
        waitFor(() -> db.isUserAlreadyExist(bob) && db.isUserAlreadyExist(me));
        // The share code must show up in the invite text checked below.
        prefs().edit().putString("share_code", "ANN123").commit();

        // The synced contacts except the user.
        ShowPOTUsers users = Robolectric.buildActivity(ShowPOTUsers.class).setup().get();
        ListView lv = users.getListView();
        assertEquals(1, lv.getCount());
        assertEquals(bob, ((TextView) row(lv, 0).findViewById(R.id.textViewEmail)).getText().toString());

        // With no row checked, the floating button only shows a toast.
        users.findViewById(R.id.fab_select_user).performClick();
        assertTrue(ShadowToast.showedToast("please select users"));

        users.findViewById(R.id.buttonInvite).performClick();
        Intent chooser = nextStarted(users);
        // The invite starts a chooser, and the share intent itself is the chooser's EXTRA_INTENT
        // extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ANN123"));

        // A checked row + the floating button or "Next": Groups gets the member and the user.
        for (int button : new int[]{R.id.fab_select_user, R.id.buttonGet}) {
            // A fresh activity for each button, so every round starts with no checked row and its
            // own queue of started intents.
            ShowPOTUsers choose = Robolectric.buildActivity(ShowPOTUsers.class).setup().get();
            choose.getListView().performItemClick(row(choose.getListView(), 0), 0, 0);
            choose.findViewById(button).performClick();
            Intent toGroups = nextStarted(choose);
            assertEquals(Groups.class.getName(), toGroups.getComponent().getClassName());
            HashMap<?, ?> selection = (HashMap<?, ?>) toGroups.getSerializableExtra("POT_USERS_SELECTION");
            // The selection lists the checked member first and the signed-in user last.
            assertEquals(Arrays.asList(bob, me), selection.get("user"));
        }

        // A row view shown again takes the list's check for its position, not the one it had.
        ListView rows = Robolectric.buildActivity(ShowPOTUsers.class).setup().get().getListView();
        View rowView = row(rows, 0);
        rows.performItemClick(rowView, 0, 0);
        rows.setItemChecked(0, false);
        // Passing rowView as the convert view makes the adapter rebind the same view for position
        // 0.
        rows.getAdapter().getView(0, rowView, rows);
        assertFalse(((CheckBox) rowView.findViewById(R.id.checkBoxUser)).isChecked());

        // Started from a pot's "add members": the selection is sent to the server for that pot.
        Intent more = null;
        for (int button : new int[]{R.id.fab_select_user, R.id.buttonGet}) {
            // Each round gets its own pot, so each button is checked against its own global id.
            String gid = pot("Lake_Day");
            more = new Intent(app(), ShowPOTUsers.class).putExtra("add_more_users", true).putExtra("pot_global_id", gid);
            ShowPOTUsers adding = Robolectric.buildActivity(ShowPOTUsers.class, more).setup().get();
            adding.getListView().performItemClick(row(adding.getListView(), 0), 0, 0);
            adding.findViewById(button).performClick();
            assertTrue(adding.isFinishing());
            // Polled until deactivating Bob from that pot succeeds, which is how the test sees the
            // server added him to it.
            waitFor(() -> new UserFunctions().deactivatePot(bob, gid).optInt("success") == 1);
        }
        // No reply from the server: the user is told.
        unreachable("https");
        // Reuses the last "add more users" intent, so the target pot is the one from the second
        // round.
        ShowPOTUsers offline = Robolectric.buildActivity(ShowPOTUsers.class, more).setup().get();
        offline.getListView().performItemClick(row(offline.getListView(), 0), 0, 0);
        offline.findViewById(R.id.fab_select_user).performClick();
        waitFor(() -> ShadowToast.showedToast("No Response Received"));
    }

    /**
     * Covers the blank-name toast, the no-connectivity dialog, the retry state after no reply,
     * name cleaning, the stored pot and both create buttons.
     */
    @Test
    public void createPotCleansNameStoresItAndOpensIt() throws Exception {
        String me = signedInUser("Ann", null);
        String bob = member("Bob", null);
        // Loads Bob into the app's local data before any pot is made; the member names checked
        // later expect "Bob".
        new Contacts(app()).getContact(bob, app());
        // This path goes in as single_url and has to come out unchanged on the ShowPOTDetails
        // intent.
        String shared = photo("jpg");
        HashMap<String, ArrayList<String>> selection = new HashMap<>();
        selection.put("user", new ArrayList<>(Arrays.asList(bob, me)));
        Intent in = new Intent(app(), Groups.class).putExtra("POT_USERS_SELECTION", selection).putExtra("single_url", shared);
        Groups groups = Robolectric.buildActivity(Groups.class, in).setup().get();
        EditText name = groups.findViewById(R.id.editTextGroupName);
        View create = groups.findViewById(R.id.fab_create_pot);

        // A name of spaces only counts as blank.
        name.setText("   ");
        create.performClick();
        assertTrue(ShadowToast.showedToast("POT name can not be left blank"));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app sees no connectivity; the saved info is put back
        // afterwards so the later steps can reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        name.setText("Beach");
        create.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Internet Connectivity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(cm).setActiveNetworkInfo(network);

        // No reply from the server: both buttons come back for a retry, without the progress bar.
        unreachable("https");
        // Both views are read before the click so their state after the failure can be checked.
        View progress = groups.findViewById(R.id.progressBarWait), finishButton = groups.findViewById(R.id.buttonFinish);
        create.performClick();
        waitFor(() -> ShadowToast.showedToast("Beach POT couldn't be created.Please RETRY!"));
        assertTrue(create.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        // The Finish path fails the same way and must also re-enable its button and hide the
        // progress bar.
        finishButton.performClick();
        waitFor(finishButton::isEnabled);
        assertEquals(View.GONE, progress.getVisibility());
        // With no schemes, both proxies are cleared and requests go through again.
        unreachable();

        // The text watcher shows the special-characters hint and disables the create button for
        // this name.
        name.setText("  Beach  Trip! ");
        assertEquals(View.VISIBLE, groups.findViewById(R.id.textViewSpecialInfo).getVisibility());
        assertFalse(create.isEnabled());
        // The click handler cleans the name itself: spaces become "_", other characters go.
        create.performClick();
        Intent opened = nextStarted(groups);
        assertEquals(ShowPOTDetails.class.getName(), opened.getComponent().getClassName());
        assertEquals(shared, opened.getStringExtra("single_url"));
        // pot_id carries the local id; the stored name and the server-assigned global id, all
        // digits, are read back by it.
        String lid = opened.getStringExtra("pot_id");
        DatabaseHandler db = new DatabaseHandler(app());
        assertEquals("Beach_Trip", db.fetchPOTDetails(lid));
        assertTrue(db.fetchPOTGId(lid).matches("\\d+"));
        assertEquals(Arrays.asList("Bob", "Ann"), memberNames(lid));
        ShowPOTDetails details = Robolectric.buildActivity(ShowPOTDetails.class, opened).setup().get();
        // The title shows the stored name with underscores as spaces.
        assertEquals("Beach Trip", details.getSupportActionBar().getTitle().toString());
        // Waits for the pending queue to empty so its work does not overlap the next part.
        waitFor(() -> db.fetchPendingQueue().isEmpty());

        // The Finish button sends the name as typed.
        Groups finish = Robolectric.buildActivity(Groups.class, in).setup().get();
        ((EditText) finish.findViewById(R.id.editTextGroupName)).setText("Picnic");
        finish.findViewById(R.id.buttonFinish).performClick();
        ShowPOTDetails picnic = follow(finish, ShowPOTDetails.class);
        assertEquals("Picnic", picnic.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Bob", "Ann"), memberNames(picnic.potId));
        waitFor(() -> db.fetchPendingQueue().isEmpty());
    }

    /**
     * Opening a pot from the list shows its title, members and local photos, and its "add members"
     * item opens the chooser for that pot.
     */
    @Test
    public void openPotShowsNameMembersPhotosAndAddsMembers() throws Exception {
        signedInUser("Ann", null);
        String gid = pot("Lake_Day", member("Bob", null));
        // A file in pot2/<pot name> on external storage is what the details screen shows as that
        // pot's photo.
        File photo = new File(Environment.getExternalStorageDirectory(), "pot2/Lake_Day/p1.jpg");
        photo.getParentFile().mkdirs();
        write(photo);

        ShowPOTGroups list = Robolectric.buildActivity(ShowPOTGroups.class).setup().get();
        list.lv.performItemClick(row(list.lv, 0), 0, 0);
        ShowPOTDetails details = follow(list, ShowPOTDetails.class);
        assertEquals("Lake Day", details.getSupportActionBar().getTitle().toString());
        // Members are joined with ", " in stored order, the signed-in user last.
        assertEquals("Bob, Ann", ((TextView) details.findViewById(R.id.textViewMembers)).getText().toString());
        assertEquals(Arrays.asList(photo.getAbsolutePath()), photos(details));

        shadowOf(details).clickMenuItem(R.id.action_add_members);
        Intent add = nextStarted(details);
        assertEquals(ShowPOTUsers.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("add_more_users", false));
        // The chooser gets the pot's global id so it can send the selection to the server for that
        // pot.
        assertEquals(gid, add.getStringExtra("pot_global_id"));
    }

    /**
     * Photos shared into the app, one, several, or from a provider without a path, are queued,
     * uploaded and shown in the chosen pot.
     */
    @Test
    public void sharedPhotosAreQueuedUploadedAndShownInThePot() throws Exception {
        signedInUser("Ann", null);
        String gid = pot("Beach_Trip");
        String one = photo("jpg"), two = photo("png"), three = photo("jpg");
        // Registering Rows under "media" lets the uris made by media resolve to a display name and
        // a file path.
        Robolectric.setupContentProvider(Rows.class, "media");
        Uri u1 = media(one), u2 = media(two), u3 = media(three);

        // One image (ACTION_SEND): while the upload waits it is listed under "uploads".
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, u1);
        ShowPOTGroups list = Robolectric.buildActivity(ShowPOTGroups.class, send).setup().get();
        // AsyncTasks now go to a paused executor, so the upload stays queued while the uploads
        // screen is checked.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        list.lv.performItemClick(row(list.lv, 0), 0, 0);
        ShowPOTDetails details = follow(list, ShowPOTDetails.class);
        // After handing the shared photo to the pot, the list closes itself.
        assertTrue(list.isFinishing());
        UploadListActivity uploads = Robolectric.buildActivity(UploadListActivity.class).setup().get();
        assertEquals(one, uploads.getListView().getItemAtPosition(0));
        // Later tasks run normally again, and runAll then releases the tasks held so far.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        // The server lists the upload under the file's own name.
        waitFor(() -> serverImages(gid).contains(new File(one).getName()));
        waitFor(() -> photos(details).size() == 1);
        // Once uploaded, the photo is gone from the uploads list.
        assertEquals(0, Robolectric.buildActivity(UploadListActivity.class).setup().get().getListView().getCount());

        // Several images (ACTION_SEND_MULTIPLE with ClipData).
        ClipData clip = new ClipData("photos", new String[]{"image/*"}, new ClipData.Item(u2));
        clip.addItem(new ClipData.Item(u3));
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        many.setClipData(clip);
        list = Robolectric.buildActivity(ShowPOTGroups.class, many).setup().get();
        list.lv.performItemClick(row(list.lv, 0), 0, 0);
        ShowPOTDetails more = follow(list, ShowPOTDetails.class);
        // The clip's uris are resolved to file paths in clip order.
        assertEquals(Arrays.asList(two, three), more.getIntent().getStringArrayListExtra("send_multiple"));
        waitFor(() -> serverImages(gid).containsAll(Arrays.asList(new File(two).getName(), new File(three).getName())));
        waitFor(() -> photos(more).size() == 3);
        // The uploaded file is also copied into the pot's folder, pot2/Beach_Trip, under its own
        // name.
        assertTrue(photos(more).contains(new File(Environment.getExternalStorageDirectory(), "pot2/Beach_Trip/" + new File(three).getName()).getAbsolutePath()));

        // Shared by an app whose provider has no file path column: the pot opens with nothing to add.
        Robolectric.setupContentProvider(NoPath.class, "nopath");
        Intent noPath = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nopath/1"));
        list = Robolectric.buildActivity(ShowPOTGroups.class, noPath).setup().get();
        list.lv.performItemClick(row(list.lv, 0), 0, 0);
        // With no path to resolve, the pot is opened without a single_url extra.
        assertFalse(nextStarted(list).hasExtra("single_url"));
    }

    /**
     * Photos a member uploads reach this phone when the pot is opened with sync_this, when its
     * stored sync flag is set, and through the list's refresh item.
     */
    @Test
    public void syncDownloadsPhotosOtherMembersUploaded() throws Exception {
        signedInUser("Ann", null);
        String bob = member("Bob", null);
        String gid = pot("Hike", bob);
        // fetchPOTLId gives the local id, turned into a string for the pot_id extra.
        String lid = String.valueOf(new DatabaseHandler(app()).fetchPOTLId(gid));
        File dir = new File(Environment.getExternalStorageDirectory(), "pot2/Hike");

        // Opened with sync_this.
        String f1 = upload(bob, gid, "Hike");
        Intent open = new Intent(app(), ShowPOTDetails.class).putExtra("pot_id", lid);
        // A copy of open, so open itself stays without sync_this for the flagged case.
        ShowPOTDetails details = Robolectric.buildActivity(ShowPOTDetails.class, new Intent(open).putExtra("sync_this", true)).setup().get();
        waitFor(() -> photos(details).contains(new File(dir, f1).getAbsolutePath()));

        // Opened with the pot's stored sync flag, which is cleared.
        String f2 = upload(bob, gid, "Hike");
        new DatabaseHandler(app()).addSyncFlag(gid, 1);
        ShowPOTDetails flagged = Robolectric.buildActivity(ShowPOTDetails.class, open).setup().get();
        waitFor(() -> photos(flagged).contains(new File(dir, f2).getAbsolutePath()));
        // Opening the pot cleared the flag back to 0.
        assertEquals(0, new DatabaseHandler(app()).fetchSyncFlag(gid));

        // The list's refresh menu item (ShowPOTDetails.syncPots).
        String f3 = upload(bob, gid, "Hike");
        ShowPOTGroups list = Robolectric.buildActivity(ShowPOTGroups.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.refresh_view);
        // The refresh item restarts the list.
        ShowPOTGroups again = follow(list, ShowPOTGroups.class);
        // The preference defaults to true, so a missing value counts as a sync still running.
        waitFor(() -> new File(dir, f3).exists() && !prefs().getBoolean("potsyncinprogress", true));
        // The top pot's cover is now a photo downloaded into its folder.
        assertTrue(again.list.get(0).get("cover").contains("/pot2/Hike/"));
    }

    /**
     * Confirming a long press removes the pot from the local tables and from the server, and a pot
     * the server does not know fails with a toast.
     */
    @Test
    public void deletePotLeavesLocalTablesAndServer() {
        String me = signedInUser("Ann", null);
        String gid = pot("Old_Pot");
        String lid = String.valueOf(new DatabaseHandler(app()).fetchPOTLId(gid));
        ShowPOTGroups list = Robolectric.buildActivity(ShowPOTGroups.class).setup().get();
        longPressYes(list);
        waitFor(() -> ShadowToast.showedToast("Deleted"));
        DatabaseHandler db = new DatabaseHandler(app());
        assertEquals(0, db.fetchAllPOTGroups().size());
        assertEquals(0, db.fetchPOTUsers(lid).size());
        // Deactivating after the delete reports success 0; the default -1 would show a missing
        // field instead.
        assertEquals(0, new UserFunctions().deactivatePot(me, gid).optInt("success", -1));
        // After deleting, the list restarts itself.
        assertEquals(ShowPOTGroups.class.getName(), nextStarted(list).getComponent().getClassName());

        // A pot the server doesn't know: it refuses.
        db.addGroup("Ghost", new ArrayList<>(Arrays.asList(me)), "9" + new Random().nextInt(1000000), me, app());
        ShowPOTGroups again = Robolectric.buildActivity(ShowPOTGroups.class).setup().get();
        longPressYes(again);
        waitFor(() -> ShadowToast.showedToast("Delete Failed"));
    }

    /**
     * The DownloadImages launcher entry saves every image the server lists and reports the count
     * on screen and in a notification.
     */
    @Test
    public void downloadImagesSavesEveryStoredImage() throws Exception {
        signedInUser("Ann", null);
        // Uploads as the signed-in user, so the server has at least one image to list.
        upload(prefs().getString("defaultEmail", ""), pot("Dl"), "Dl");
        List<String> stored = new ArrayList<>();
        JSONArray images = new JSONParser().makeHttpRequest("http://api.example/imgUpload/list_files.php", "GET",
                new ArrayList<NameValuePair>()).getJSONArray("images");
        for (int i = 0; i < images.length(); i++) stored.add(images.getJSONObject(i).getString("filename"));

        // Started from its own launcher entry, found as a launcher finds it.
        prefs().edit().putString("potServerPref", "api.example").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ActivityInfo entry = null;
        // Resolves the entry the way a launcher would, so the test also shows DownloadImages is
        // declared as a launcher activity.
        for (ResolveInfo r : app().getPackageManager().queryIntentActivities(launcher, 0))
            if (r.activityInfo.name.equals(DownloadImages.class.getName())) entry = r.activityInfo;
        assertNotNull(entry);
        Intent start = new Intent(launcher).setClassName(entry.packageName, entry.name);
        DownloadImages download = Robolectric.buildActivity(DownloadImages.class, start).setup().get();
        waitFor(() -> download.textStatus.getText().toString().contains("Sync Completed"));
        // The count in the status must equal the number of files the server listed.
        assertTrue(download.textStatus.getText().toString().endsWith("Total = " + stored.size() + " Images Synced"));
        for (String f : stored) assertTrue(f, new File(Environment.getExternalStorageDirectory(), "pot2/" + f).exists());
        boolean posted = false;
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            posted |= "Pot Sync Complete".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(posted);

        // Port 9 has no listener, so the request gets no reply and the toast follows.
        prefs().edit().putString("potServerPref", "localhost:9").commit();
        Robolectric.buildActivity(DownloadImages.class).setup();
        waitFor(() -> ShadowToast.showedToast("No Response Received"));

        // Prints the visible texts under the entry's label, for reading in the test output.
        StringBuilder screen = new StringBuilder("Screen reached: " + entry.loadLabel(app().getPackageManager()) + "\n");
        texts(download.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    /**
     * An image whose download breaks off partway must leave no file behind.
     */
    @Test
    public void downloadCutOffLeavesNoFileForTheNextSyncToSkip() throws Exception {
        // Port 0 lets the system choose a free loopback port, read back for the host string.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String host = "localhost:" + server.getAddress().getPort();
        // The file list points at this same server for the image.
        byte[] list = ("{\"images\":[{\"filename\":\"cut.jpg\",\"serverpath\":\"http://" + host + "/cut.jpg\"}]}").getBytes();
        server.createContext("/imgUpload/list_files.php", x -> {
            x.sendResponseHeaders(200, list.length);
            x.getResponseBody().write(list);
            x.close();
        });
        // The connection drops after the first bytes of the image.
        server.createContext("/cut.jpg", x -> {
            // A length of 0 asks for a chunked body; throwing after 64 bytes ends the exchange
            // before the body is complete, so the client's read fails.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(new byte[64]);
            x.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        server.start();
        try {
            prefs().edit().putString("potServerPref", host).commit();
            DownloadImages download = Robolectric.buildActivity(DownloadImages.class).setup().get();
            waitFor(() -> download.textStatus.getText().toString().contains("Sync Completed"));
            // No partial file may stay, since a later sync could take it as already downloaded.
            assertFalse(new File(Environment.getExternalStorageDirectory(), "pot2/cut.jpg").exists());
        } finally {
            server.stop(0);
        }
    }

    // ---- helpers ----

    /** Answers a query on a registered uri with its one row (media: DISPLAY_NAME, DATA; contacts: NUMBER). */
    public static class Rows extends ContentProvider {
        /**
         * Keyed by the full uri string; each value is the row's columns in the order the caller
         * projects them, and MatrixCursor.addRow throws if the count differs.
         */
        static final HashMap<String, Object[]> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the caller's projection, so column names match what the app asks
            // for; an unregistered uri gives an empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            if (rows.containsKey(uri.toString())) c.addRow(rows.get(uri.toString()));
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A provider whose rows have a display name and no file path column. */
    public static class NoPath extends Rows {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Keeps only the first requested column, so a lookup of a later column such as the
            // file path finds none.
            MatrixCursor c = new MatrixCursor(new String[]{projection[0]});
            c.addRow(new Object[]{"shared.jpg"});
            return c;
        }
    }

    private static Uri media(String path) {
        // A random id gives each shared photo its own entry in the shared row map.
        Uri uri = Uri.parse("content://media/external/images/media/" + new Random().nextInt(1000000));
        Rows.rows.put(uri.toString(), new Object[]{new File(path).getName(), path});
        return uri;
    }

    private static String phone() {
        // nextInt(9000000) plus 1000000 spans 1000000 to 9999999, so a draw of 4321 gives
        // "5551004321".
        return "555" + (1000000 + new Random().nextInt(9000000));
    }

    /** Another registered user of the server. */
    private static String member(String name, String phone) {
        // Registers as signedInUser does, but stores nothing on this phone and changes no
        // preference.
        String email = newEmail();
        UserFunctions uf = new UserFunctions();
        uf.registerUser("g" + email.hashCode(), email, name, "0", null, null, null, "Tester", name, null, null, 0, 0,
                null, null, null, null, null, null, null, null, null);
        if (phone != null) uf.updatePhone(email, phone);
        return email;
    }

    /** A pot of the signed-in user (and the members), created as Groups creates it; returns its global id. */
    private static String pot(String name, String... members) {
        String me = prefs().getString("defaultEmail", "");
        ArrayList<String> all = new ArrayList<>(Arrays.asList(members));
        // The signed-in user goes last, which is the member order the tests expect.
        all.add(me);
        // The server issues the global id before the pot is stored locally under it.
        String gid = new Groups().getGlobalPotId(name, me, all);
        new DatabaseHandler(app()).addGroup(name, all, gid, me, app());
        return gid;
    }

    private static List<String> memberNames(String lid) {
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> m : new DatabaseHandler(app()).fetchPOTUsers(lid)) names.add(m.get("name"));
        return names;
    }

    private static String photo(String ext) throws IOException {
        // A random name in the cache dir keeps each test photo distinct.
        File f = new File(app().getCacheDir(), "p" + UUID.randomUUID().toString().substring(0, 8) + "." + ext);
        write(f);
        return f.getAbsolutePath();
    }

    private static void write(File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The file name is part of the content, so no two photos have the same bytes.
            out.write(("photo " + f.getName()).getBytes());
        }
    }

    /** Uploads a fresh photo as that member, as the app's upload does; returns the stored name. */
    private static String upload(String email, String gid, String potName) throws Exception {
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("u_g_email", email));
        p.add(new BasicNameValuePair("pot_global_id", gid));
        p.add(new BasicNameValuePair("pot_name", potName));
        // A fresh random name per call, so each upload is a new file on the server.
        p.add(new BasicNameValuePair("filename", "m" + UUID.randomUUID().toString().substring(0, 8) + ".jpg"));
        p.add(new BasicNameValuePair("image", android.util.Base64.encodeToString("other".getBytes(), android.util.Base64.NO_WRAP)));
        // Returns the name the server stored it under, which the sync tests then look for in
        // pot2/<pot name>.
        return new JSONParser().makeHttpRequest(API + "uploadImage.php", "POST", p).getString("filename");
    }

    private static List<String> serverImages(String gid) {
        List<String> names = new ArrayList<>();
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("pot_global_id", gid));
        JSONArray images = new JSONParser().makeHttpRequest(API + "getPotImages.php", "POST", p).optJSONArray("images");
        // A missing images array is read as no images.
        for (int i = 0; images != null && i < images.length(); i++) names.add(images.optJSONObject(i).optString("filename"));
        return names;
    }

    private static View row(ListView lv, int i) {
        // Child indexes count from the first visible row; a row not laid out is built by the
        // adapter without a convert view and is not attached to the list.
        View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
        return v != null ? v : lv.getAdapter().getView(i, null, lv);
    }

    private static List<String> names(ShowPOTGroups list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.lv.getCount(); i++) {
            // Rows are built from the adapter, so rows off screen are counted too.
            names.add(((TextView) list.lv.getAdapter().getView(i, null, list.lv).findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    private static List<String> photos(ShowPOTDetails details) {
        LinearLayout layout = (LinearLayout) details.findViewById(R.id.linearLayoutPhotos);
        List<String> paths = new ArrayList<>();
        // Each photo view's tag holds its path; a null tag comes out as "null".
        for (int i = 0; i < layout.getChildCount(); i++) paths.add(String.valueOf(layout.getChildAt(i).getTag()));
        return paths;
    }

    private static void longPressYes(ShowPOTGroups list) {
        ListView lv = list.lv;
        // Calls the list's long-click listener on the first row directly, which opens the confirm
        // dialog.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is the "yes" that goes on with the delete.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
