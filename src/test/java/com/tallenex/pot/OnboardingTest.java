package com.tallenex.pot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.digits.sdk.android.Digits;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.UserFunctions;
import com.tallenex.pot.user.Contacts;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and onboarding, screen by screen as the app joins them, against the pot server stand-in. */
public class OnboardingTest extends PotTestBase {

    @Test
    public void splashWithFinishedOnboardingOpensPotList() {
        signedInUser("Ann", null);
        opens(Robolectric.buildActivity(SplashActivity.class).setup().get(), ShowPOTGroups.class);
    }

    @Test
    public void newAccountIsRegisteredAndAskedForInviteCode() throws Exception {
        String email = newEmail();
        // A profile with a birthday and no cover photo.
        Plus.setTestAccount(email, new Person("g-" + email, "Ann Lee", "Ann", "Lee") {
            public boolean hasBirthday() { return true; }
            public String getBirthday() { return "1990-05-01"; }
        });
        unreachable("http"); // the account's data goes only over https
        follow(signIn(), ReferralActivity.class);
        settle();
        assertEquals(1, new UserFunctions().isUserExist(email).getInt("success"));
        assertEquals(1, new DatabaseHandler(app()).getRowCount());
        assertEquals("Ann", new DatabaseHandler(app()).fetchPOTUserFirstName(email));
        assertEquals("1990-05-01", query("SELECT u_g_birthday FROM login"));
        assertEquals(email, prefs().getString("defaultEmail", null));
    }

    @Test
    public void noReplyFromServerLeavesSignInOnScreen() {
        Plus.setTestAccount(newEmail(), new Person("g-fay", "Fay", "Fay", "Li"));
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            // A new account: the check answers, then its registration gets no reply.
            signIn();
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            unreachable("http", "https");
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, new DatabaseHandler(app()).getRowCount());

            // No reply to the first run's invite check either: the screen stays.
            UserGoogleAPIClient again = signIn();
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(again.isFinishing());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void knownAccountIsStoredOnce() {
        String email = onServer(null);
        Plus.setTestAccount(email, new Person("g-" + email, "Bo", "Bo", "Ray"));
        for (int run = 0; run < 2; run++) {
            opens(signIn(), ReferralActivity.class);
            settle();
            assertEquals(1, new DatabaseHandler(app()).getRowCount());
        }
    }

    @Test
    public void firstRunAfterRedeemedCodeOpensRegisterGCM() throws Exception {
        String email = newEmail();
        assertEquals(1, new UserFunctions().verifyReferral(email, shareCode(onServer(null))).getInt("success"));
        Plus.setTestAccount(email, new Person("g-" + email, "Cy", "Cy", "Oh"));
        opens(signIn(), RegisterGCMActivity.class);
        settle();
    }

    @Test
    public void noAccountShowsErrorAndProceedOpensRegisterGCMOnFirstRun() {
        UserGoogleAPIClient signIn = signIn();
        assertEquals(View.GONE, signIn.findViewById(R.id.plus_sign_out_button).getVisibility());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("no Google account"));
        // The account picker cancelled: sign-in is not tried again by itself.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        signIn.onActivityResult(0, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
        signIn.findViewById(R.id.btn_proceed).performClick();
        opens(signIn, RegisterGCMActivity.class);
    }

    @Test
    public void proceedOpensPotListAfterFirstRun() {
        String email = signedInUser("Di", null);
        Plus.setTestAccount(email, new Person("g-" + email, "Di", "Di", "Ng"));
        UserGoogleAPIClient signIn = signIn();
        assertTrue(signIn.findViewById(R.id.btn_proceed).isShown());
        signIn.findViewById(R.id.btn_proceed).performClick();
        opens(signIn, ShowPOTGroups.class);
        settle();
    }

    @Test
    public void noNetworkShowsInternetAlert() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn();
        waitFor(() -> "No Internet Connectivity".equals(dialogTitle()));
    }

    @Test
    public void signOutClearsEverythingAndOpensSplash() {
        String email = signedInUser("Eve", null);
        DatabaseHandler db = new DatabaseHandler(app());
        db.addContact(email, "Eve", "", "", "Eve", "", "", "", "");
        ArrayList<String> members = new ArrayList<>();
        members.add("1");
        db.addGroup("Trip", members, "77", email);
        db.addUserGlobalShareCode(email, "ABC123", "2015-01-01 00:00:00");
        String[] tables = {"login", "contacts", "pots", "potcontacts", "invitecode"};
        for (String table : tables) assertEquals(table, "1", query("SELECT COUNT(*) FROM " + table));
        Plus.setTestAccount(email, new Person("g-" + email, "Eve", "Eve", "Ho"));
        UserGoogleAPIClient signIn = signIn();
        settle();
        View signOut = signIn.findViewById(R.id.plus_sign_out_button);
        assertTrue(signOut.isShown());
        signOut.performClick();
        opens(signIn, SplashActivity.class);
        assertTrue(prefs().getAll().isEmpty());
        for (String table : tables) assertEquals(table, "0", query("SELECT COUNT(*) FROM " + table));
    }

    @Test
    public void referralWithRegisteredUsersCodeOpensRegisterGCM() {
        ReferralActivity referral = referral();
        text(referral, R.id.editTextReferralCode, shareCode(onServer(null)));
        referral.findViewById(R.id.buttonVerifyReferral).performClick();
        opens(referral, RegisterGCMActivity.class);
    }

    @Test
    public void referralWithWrongCodeShowsServersMessageAndStays() throws Exception {
        ReferralActivity referral = referral();
        text(referral, R.id.editTextReferralCode, "WRONG0");
        referral.findViewById(R.id.buttonVerifyReferral).performClick();
        String message = new UserFunctions().verifyReferral(newEmail(), "WRONG0").getString("message");
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(referral.isFinishing());
        assertNull(shadowOf(referral).getNextStartedActivity());
    }

    @Test
    public void referralRefusesEmptyCodeWithoutRequest() {
        ReferralActivity referral = referral();
        View verify = referral.findViewById(R.id.buttonVerifyReferral);
        verify.performClick();
        assertEquals("Please enter an invite code", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isEnabled());
        assertNull(shadowOf(referral).getNextStartedActivity());
    }

    @Test
    public void requestInviteShowsServersAnswer() throws Exception {
        ReferralActivity referral = referral();
        referral.findViewById(R.id.buttonRequestInvite).performClick();
        String answer = new UserFunctions().requestInvite(prefs().getString("defaultEmail", "")).getString("message");
        waitFor(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerGCMStoresShareCodeAndOpensPhoneVerify() {
        String email = me();
        opens(Robolectric.buildActivity(RegisterGCMActivity.class).setup().get(), PhoneVerify.class);
        String code = shareCode(email);
        assertEquals(code, prefs().getString("share_code", null));
        assertEquals(code, query("SELECT invite_code FROM invitecode WHERE u_g_email = ?", email));
    }

    @Test
    public void phoneVerifyStoresVerifiedNumberAndOpensContacts() throws Exception {
        me();
        String phone = "+1" + phone();
        Digits.setTestVerifiedNumber(phone);
        PhoneVerify verify = Robolectric.buildActivity(PhoneVerify.class).setup().get();
        verify.findViewById(R.id.auth_button).performClick();
        opens(verify, Contacts.class);
        assertEquals(phone, prefs().getString("VERIFIED_PHONE", null));
        assertTrue(prefs().getBoolean("PHONE_AUTHENTICATED", false));
        assertEquals(4, new UserFunctions().updatePhone(onServer(null), phone).getInt("success"));
    }

    @Test
    public void phoneVerifyWithoutVerifiedNumberFails() {
        PhoneVerify verify = Robolectric.buildActivity(PhoneVerify.class).setup().get();
        verify.findViewById(R.id.auth_button).performClick();
        assertEquals("Failed to Register", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualNumberTakesSimCountryCodeAndOpensContacts() throws Exception {
        me();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        PhoneVerifyManual manual = Robolectric.buildActivity(PhoneVerifyManual.class).setup().get();
        assertEquals("1", ((TextView) manual.findViewById(R.id.editTextCountryCode)).getText().toString());
        String phone = phone();
        text(manual, R.id.editTextPhone, phone);
        manual.findViewById(R.id.buttonPhoneVerify).performClick();
        opens(manual, Contacts.class);
        assertEquals(4, new UserFunctions().updatePhone(onServer(null), "1" + phone).getInt("success"));
    }

    @Test
    public void manualNumberOfAnotherUserIsRefused() {
        me();
        String phone = phone();
        onServer("1" + phone);
        assertEquals("Phone already exist", manualToast("1", phone));
        // Neither the refused number nor one the server never answered for is kept as verified.
        unreachable("https");
        manualToast("1", phone());
        assertFalse(prefs().getBoolean("PHONE_AUTHENTICATED", false));
        assertNull(prefs().getString("VERIFIED_PHONE", null));
    }

    @Test
    public void manualEmptyNumberIsRefused() {
        me();
        assertEquals("Please enter valid values", manualToast("1", ""));
    }

    @Test
    public void manualWithoutNetworkShowsInternetAlert() {
        me();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PhoneVerifyManual manual = Robolectric.buildActivity(PhoneVerifyManual.class).setup().get();
        text(manual, R.id.editTextPhone, phone());
        manual.findViewById(R.id.buttonPhoneVerify).performClick();
        waitFor(() -> "No Internet Connectivity".equals(dialogTitle()));
    }

    @Test
    public void contactsScreenStoresRegisteredFriendsAndOpensPotList() {
        String email = me();
        String p = phone();
        DeviceContacts.phone = "(" + p.substring(0, 3) + ") " + p.substring(3, 6) + "-" + p.substring(6);
        String friend = onServer("+1" + DeviceContacts.phone.replaceAll("\\D", "")), friend2 = onServer(null);
        DeviceContacts.email = friend2;
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
        unreachable("http"); // the contacts go only over https
        opens(Robolectric.buildActivity(Contacts.class).setup().get(), ShowPOTGroups.class);
        DatabaseHandler db = new DatabaseHandler(app());
        assertTrue(db.isUserAlreadyExist(friend));
        assertTrue(db.isUserAlreadyExist(friend2));
        assertTrue(db.isUserAlreadyExist(email));
        assertFalse(prefs().getBoolean("firstTime", true));
    }

    @Test
    public void getContactStoresRegisteredUserBeforeReturning() {
        String friend = onServer(null), stranger = newEmail();
        Contacts contacts = new Contacts(app());
        contacts.getContact(friend, app());
        contacts.getContact(stranger, app());
        DatabaseHandler db = new DatabaseHandler(app());
        assertTrue(db.isUserAlreadyExist(friend));
        assertFalse(db.isUserAlreadyExist(stranger));
    }

    /** The device's contacts: one phone number and one e-mail address. */
    public static class DeviceContacts extends ContentProvider {
        static String phone, email;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) cursor.addRow(new Object[]{phone});
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) cursor.addRow(new Object[]{email});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static UserGoogleAPIClient signIn() {
        return Robolectric.buildActivity(UserGoogleAPIClient.class).setup().get();
    }

    private static ReferralActivity referral() {
        me();
        return Robolectric.buildActivity(ReferralActivity.class).setup().get();
    }

    private static String manualToast(String countryCode, String phone) {
        PhoneVerifyManual manual = Robolectric.buildActivity(PhoneVerifyManual.class).setup().get();
        text(manual, R.id.editTextCountryCode, countryCode);
        text(manual, R.id.editTextPhone, phone);
        manual.findViewById(R.id.buttonPhoneVerify).performClick();
        waitFor(() -> manual.findViewById(R.id.buttonPhoneVerify).isEnabled());
        return ShadowToast.getTextOfLatestToast();
    }

    /** A user registered on the server, optionally with a phone; not signed in here. */
    private static String onServer(String phone) {
        String email = newEmail();
        new UserFunctions().registerUser("g-" + email, email, "Friend", null, null, null, null, "Doe", "Friend", null,
                null, 0, 0, null, null, null, null, null, null, null, null, null);
        if (phone != null) new UserFunctions().updatePhone(email, phone);
        return email;
    }

    /** A user registered on the server whose email the app holds as "defaultEmail". */
    private static String me() {
        String email = onServer(null);
        prefs().edit().putString("defaultEmail", email).commit();
        return email;
    }

    private static String shareCode(String email) {
        return new UserFunctions().getShareCode(email).optString("share_code");
    }

    private static String phone() {
        return String.format("555%07d", new Random().nextInt(10000000));
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void opens(Activity from, Class<? extends Activity> expected) {
        assertEquals(expected.getName(), nextStarted(from).getComponent().getClassName());
    }

    /** Waits until the app's background tasks have finished and their results reached the screen. */
    private static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String query(String sql, String... args) {
        SQLiteDatabase db = new DatabaseHandler(app()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }
}
