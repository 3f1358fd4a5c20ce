/*
 * Drives the invite-code screen. Both buttons send the email stored under defaultEmail (empty if
 * none) to the server through UserFunctions on a background AsyncTask, and report the JSON reply
 * as a toast. Verify checks the entered code: a reply whose success field is 1 opens
 * RegisterGCMActivity and closes this screen, and any other reply shows the server's message.
 * Request asks for an invite and only shows the reply.
 */
package com.tallenex.pot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tallenex.pot.common.FeedReaderContract;
import com.tallenex.pot.common.UserFunctions;

import org.json.JSONObject;

/**
 * Asks for an invite code when the server wants one. A valid code leads to RegisterGCMActivity;
 * the user can also ask for an invite.
 */
public class ReferralActivity extends ActionBarActivity {

    EditText referralCode;
    Button verifyButton, requestButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        referralCode = (EditText) findViewById(R.id.editTextReferralCode);
        verifyButton = (Button) findViewById(R.id.buttonVerifyReferral);
        requestButton = (Button) findViewById(R.id.buttonRequestInvite);
        // Read once when the screen is created, so both listeners send the same email; it is final
        // so the anonymous classes can capture it.
        final String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defaultEmail", "");

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String code = referralCode.getText().toString().trim();
                // The code is trimmed first, so a code made only of spaces counts as empty and
                // never reaches the server.
                if (code.isEmpty()) {
                    showMessage("Please enter an invite code");
                    return;
                }
                // Stays disabled until the reply arrives, so repeated taps can't start parallel
                // verifications; onPostExecute re-enables it on every outcome.
                verifyButton.setEnabled(false);
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return new UserFunctions().verifyReferral(email, code);
                    }

                    @Override
                    protected void onPostExecute(JSONObject json) {
                        verifyButton.setEnabled(true);
                        // A null from verifyReferral is reported as no response.
                        if (json == null) {
                            showMessage("No Response Received");
                        } else if (json.optInt("success") == 1) {
                            Intent i1 = new Intent(ReferralActivity.this, RegisterGCMActivity.class);
                            // If a RegisterGCMActivity is already in the task, the activities
                            // above it are cleared; finish then removes this screen so Back does
                            // not return to it.
                            i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i1);
                            overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                            finish();
                        } else {
                            // optString gives an empty string when the reply has no message field,
                            // so the toast can be blank.
                            showMessage(json.optString(FeedReaderContract.FeedEntry.KEY_JSON_MESSAGE));
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the thread pool rather than the default serial executor, so it does not
                // queue behind a verify request still in flight.
                new AsyncTask<Void, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(Void... params) {
                        return new UserFunctions().requestInvite(email);
                    }

                    @Override
                    protected void onPostExecute(JSONObject json) {
                        if (json == null)
                            showMessage("No Response Received");
                        else
                            showMessage(json.optString(FeedReaderContract.FeedEntry.KEY_JSON_MESSAGE));
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Shows s as a long toast on the application context; it is called on the UI thread from the
     * listeners and from onPostExecute.
     */
    public void showMessage(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }
}
