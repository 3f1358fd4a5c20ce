/*
 * Acts as a launcher with no layout of its own: it picks the next screen and finishes, so Back
 * never returns here.
 */
package com.tallenex.pot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.tallenex.pot.common.DatabaseHandler;

/**
 * Launcher. A stored user whose onboarding is done goes to the pot list, anyone else to sign-in.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        Intent intent;
        // Both must hold: getRowCount reports at least one row, and firstTime has been set to
        // false. A missing firstTime counts as true, so a fresh install goes to
        // UserGoogleAPIClient.
        if (db.getRowCount() > 0 && !pref.getBoolean("firstTime", true)) {
            intent = new Intent(this, ShowPOTGroups.class);
        } else {
            intent = new Intent(this, UserGoogleAPIClient.class);
        }
        startActivity(intent);
        finish();
    }
}
