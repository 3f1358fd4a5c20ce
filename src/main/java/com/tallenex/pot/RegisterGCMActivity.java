/*
 * Runs one background task when the screen opens. The task registers with GoogleCloudMessaging
 * under SENDER_ID and posts the email and registration id to the registerGCM endpoint. It then
 * fetches the user's share code and, if the reply has one, saves it both to the share_code
 * preference and to the local database with the current time. Whether or not those steps succeed,
 * onPostExecute opens PhoneVerify and finishes this screen.
 */
package com.tallenex.pot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.JSONParser;
import com.tallenex.pot.common.UserFunctions;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registers the device for push messages, sends the registration id to the server, stores the
 * user's share code and then opens PhoneVerify.
 */
public class RegisterGCMActivity extends ActionBarActivity {

    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_gcm);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String email = pref.getString("defaultEmail", "");
                // An IOException from registration or from the post is only logged; the share-code
                // step below still runs.
                try {
                    String regId = GoogleCloudMessaging.getInstance(getApplicationContext()).register(SENDER_ID);
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("u_g_email", email));
                    nameValuePairs.add(new BasicNameValuePair("regId", regId));
                    new JSONParser().makeHttpRequest("https://api.example/imgUpload/v1/registerGCM.php", "POST", nameValuePairs);
                } catch (IOException e) {
                    Log.e("POT", e.toString());
                }
                JSONObject json = new UserFunctions().getShareCode(email);
                // has() skips replies without the key, and a null reply is skipped too, so in
                // those cases the stored share code is left unchanged.
                if (json != null && json.has("share_code")) {
                    String shareCode = json.optString("share_code");
                    // commit writes synchronously, which blocks only this background thread.
                    pref.edit().putString("share_code", shareCode).commit();
                    // Timestamp in the yyyy-MM-dd HH:mm:ss pattern, in the device's default time
                    // zone.
                    String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    new DatabaseHandler(getApplicationContext()).addUserGlobalShareCode(email, shareCode, created);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Intent i1 = new Intent(RegisterGCMActivity.this, PhoneVerify.class);
                // Clears any activities above an existing PhoneVerify in the task; finish removes
                // this screen so Back does not return to it.
                i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i1);
                overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
