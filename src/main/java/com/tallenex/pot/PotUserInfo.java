/*
 * Shows the signed-in user's profile, read once in onCreate. The name and email come from the
 * user-details map of the local DatabaseHandler, and the phone comes from the VERIFIED_PHONE
 * preference. The change button opens PhoneVerifyManual.
 */
package com.tallenex.pot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallenex.pot.common.DatabaseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * The signed-in user's name, email and verified phone, with a way to change the number.
 */
public class PotUserInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_potuserinfo);
        HashMap<String, String> user = new DatabaseHandler(getApplicationContext()).getUserDetails();
        TextView name = (TextView) findViewById(R.id.textViewUserName);
        // If decoding fails, the name view keeps its layout text and the failure is only logged.
        try {
            // The display name is stored URL-encoded.
            name.setText(URLDecoder.decode(user.get("u_g_display_name"), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("POT", e.toString());
        }
        TextView email = (TextView) findViewById(R.id.textViewUserEmail);
        email.setText(user.get("u_g_email"));
        TextView phone = (TextView) findViewById(R.id.textViewUserPhone);
        // Shows an empty string until a number has been stored under VERIFIED_PHONE.
        phone.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("VERIFIED_PHONE", ""));
        Button changePhone = (Button) findViewById(R.id.buttonChangePhone);
        changePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PotUserInfo.this, PhoneVerifyManual.class));
                // Replaces the default transition with the push-in and push-out animations used
                // across the app's screens.
                overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
            }
        });
    }
}
