package com.tallenex.pot;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches the app as its launcher does and prints the screen it reaches. */
public class LaunchTest extends PotTestBase {

    @Test
    public void freshInstallReachesGoogleSignIn() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        UserGoogleAPIClient signIn = follow(splash, UserGoogleAPIClient.class);
        assertTrue(splash.isFinishing());

        // No Google account is signed in, so the sign-in stand-in's error dialog is shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        StringBuilder screen = new StringBuilder("Screen reached: " + signIn.getClass().getSimpleName() + "\n");
        texts(signIn.getWindow().getDecorView(), screen);
        screen.append("Dialog: ").append(shadowOf(dialog).getMessage());
        System.out.println(screen);
    }
}
