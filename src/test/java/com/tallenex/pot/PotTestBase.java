package com.tallenex.pot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.digits.sdk.android.Digits;
import com.google.android.gms.plus.Plus;
import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.UserFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the pot server stand-in once for the whole run and gives the tests the steps a user
 * takes: waiting for the app's background work, following the screens it opens, signing in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PotTestBase {

    @BeforeClass
    public static void startPotServer() throws Exception {
        if (listening()) return;
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/potserver/PotServer.java", "target/pot-server.p12")
                .redirectErrorStream(true).redirectOutput(new File("target/pot-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (!server.isAlive() || System.currentTimeMillis() > end) fail("pot server did not start, see target/pot-server.log");
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Robolectric's DownloadManager refuses the list's default-cover folder (pot2/potemp), which a
     * targetSdk 22 install may use, so the cover is in place as if an earlier run downloaded it.
     */
    @Before
    public void defaultCoverDownloaded() throws IOException {
        File cover = new File(Environment.getExternalStorageDirectory(), "pot2/potemp/bg-blrd-5-3.png");
        cover.getParentFile().mkdirs();
        cover.createNewFile();
    }

    @After
    public void signOutStandIns() {
        Plus.setTestAccount(null, null);
        Digits.setTestVerifiedNumber(null);
        unreachable();
    }

    /**
     * Requests of these schemes ("http", "https") go to a closed port, as on a network that gives
     * no reply; with none, every request goes through again.
     */
    static void unreachable(String... schemes) {
        for (String scheme : new String[]{"http", "https"}) {
            if (Arrays.asList(schemes).contains(scheme)) {
                System.setProperty(scheme + ".proxyHost", "localhost");
                System.setProperty(scheme + ".proxyPort", "9");
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** Runs the main looper (and its clock) until the condition holds, while background tasks work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another screen and returns that intent. */
    static Intent nextStarted(Activity from) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Follows the screen that the activity opens, checking which one it is. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A user registered on the server and signed in on this phone with onboarding done. */
    static String signedInUser(String givenName, String phone) {
        String email = newEmail();
        UserFunctions userFunctions = new UserFunctions();
        userFunctions.registerUser("g" + email.hashCode(), email, givenName, "0", null, null, null,
                "Tester", givenName, null, null, 0, 0, null, null, null, null, null, null, null, null, null);
        if (phone != null) userFunctions.updatePhone(email, phone);
        new DatabaseHandler(app()).addUser("g" + email.hashCode(), email, givenName, "0", null, null, null,
                "Tester", givenName, null, null, 0, 0, null, null, null, null, null, null, null, phone, null);
        prefs().edit().putString("defaultEmail", email).putBoolean("firstTime", false).commit();
        return email;
    }

    /** Appends the text of every visible TextView under view, one per line. */
    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(((TextView) view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
