/*
 * Verifies the user's phone number through a Digits sign-in button. onCreate first initialises
 * Fabric with TwitterCore and Digits, then styles the button and attaches a callback. On success,
 * the callback marks the phone as authenticated and stores the number in the default
 * SharedPreferences. It then sends the number to the server with the stored "defaultEmail", shows
 * a toast, and after a short delay replaces this screen with Contacts. On failure, a toast
 * separates error code -1 from other errors.
 */
package com.tallenex.pot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tallenex.pot.common.UserFunctions;
import com.tallenex.pot.user.Contacts;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

public class PhoneVerify extends ActionBarActivity {


        private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
        private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_phone_verify);
            TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
            // Fabric is set up with both kits before the DigitsAuthButton below is looked up and
            // given its callback.
            Fabric.with(this, new TwitterCore(authConfig), new Digits());

            final DigitsAuthButton digitsButton = (DigitsAuthButton) findViewById(R.id.auth_button);
            digitsButton.setBackgroundColor(getResources().getColor(R.color.primaryColor));
            digitsButton.setAuthTheme(R.style.CustomDigitsTheme);
            digitsButton.setCallback(new AuthCallback() {
                @Override
                public void success(DigitsSession session, String phoneNumber) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("PHONE_AUTHENTICATED", true);
                    editor.putString("VERIFIED_PHONE", phoneNumber);
                    // commit() writes synchronously, so "PHONE_AUTHENTICATED" and "VERIFIED_PHONE"
                    // are saved before the server update and the screen change.
                    editor.commit();
                    UserFunctions userFunctions=new UserFunctions();
                     // The server update is skipped for an empty number; the local flags above are
                     // still saved.
                     if( !phoneNumber.isEmpty()){
                      // If no "defaultEmail" was ever stored, null is passed as the email.
                      userFunctions.updatePhone(settings.getString("defaultEmail", null), phoneNumber);
                     }
                    showMessage("Successfully verified to POT");
                    // The Handler posts to this thread's looper; after 300 ms, Contacts is started
                    // and this activity finishes, so Back does not return to verification.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent in = new Intent(PhoneVerify.this, Contacts.class);
                            in.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(in);
                            finish();
                        }
                    }, 300);


                }

                @Override
                public void failure(DigitsException exception) {

                    // Error code -1 is reported as an existing registration; any other code gets
                    // the generic failure message.
                    if(exception.getErrorCode() == -1)
                    showMessage("Already Register");
                    else
                        showMessage("Failed to Register");
                }
            });

        }
        /**
         * Shows s as a long toast, using the application context.
         */
        public void showMessage(String s)
        {
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();

        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_phone_verify, menu);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle action bar item clicks here.
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }
