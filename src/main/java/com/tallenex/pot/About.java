/*
 * Fills the about screen: the app name comes from a string resource, and the version label is
 * built from the versionName that the package manager reports for this app's own package.
 */
package com.tallenex.pot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView appName = (TextView) findViewById(R.id.textViewAppName);
        appName.setText(R.string.app_name);
        TextView version = (TextView) findViewById(R.id.textViewVersion);
        try {
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("POT", e.toString());
        }
    }
}
