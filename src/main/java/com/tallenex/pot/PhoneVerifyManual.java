/*
 * Lets the user type a country code and phone number and saves them to the server without any SMS
 * step. onCreate pre-fills the country code from UserFunctions. The phone field is pre-filled from
 * the SIM when it reports its number, and a number verified earlier takes precedence. Pressing the
 * button disables it and starts a background connectivity check. Its result leads either to a "no
 * internet" dialog or to a second background task that calls updatePhone with the stored
 * "defaultEmail". The server's "success" code then decides between saving the number and moving to
 * Contacts, or showing an error toast. The phoneNumber field is built in that second task and read
 * when the task finishes.
 */
package com.tallenex.pot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tallenex.pot.common.AlertDialogManager;
import com.tallenex.pot.common.FeedReaderContract;
import com.tallenex.pot.common.NetworkUtil;
import com.tallenex.pot.common.UserFunctions;
import com.tallenex.pot.user.Contacts;
import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerifyManual extends ActionBarActivity {

    Button phoneButton;
    /**
     * Full number sent to the server: written in the update task's doInBackground and stored as
     * "VERIFIED_PHONE" when the server accepts it.
     */
    String phoneNumber = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify_manual);
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        final TextView tvInfo = (TextView) findViewById(R.id.textViewHeadPhoneVErifyManual);
        tvInfo.setTypeface(custom_font);
        final EditText countryCode = (EditText) findViewById(R.id.editTextCountryCode);
        countryCode.setTypeface(custom_font);
        countryCode.setEnabled(true);
        // Re-enables the country code field if it was disabled; it starts enabled above.
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!countryCode.isEnabled()) {
                    countryCode.setEnabled(true);
                }
            }
        });
        final EditText userPhone = (EditText) findViewById(R.id.editTextPhone);
        userPhone.setTypeface(custom_font);
        userPhone.setSelected(true);
        userPhone.setFocusable(true);
        try {
            // If the lookup throws, the error is logged and the field keeps its layout text.
            String UserCountryCode = UserFunctions.GetCountryZipCode(PhoneVerifyManual.this);
            countryCode.setText(UserCountryCode);
        } catch (Exception ex) {
            Log.e("POT", ex.toString());
        }

        // Only a SIM in the ready state is asked for its number; in any other state the field is
        // left as is.
        TelephonyManager telemamanger = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telemamanger.getSimState();
        switch (simState) {
            case (TelephonyManager.SIM_STATE_READY):
                String simSerial = telemamanger.getLine1Number();
                // the SIM may not store its own number
                if (simSerial != null) {
                    userPhone.setText(simSerial.toString());
                }
                break;
        }
        SharedPreferences prefPH = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String editCCcode = countryCode.getText().toString();
        String oldNum = prefPH.getString("VERIFIED_PHONE", "");
        editCCcode = editCCcode.replace("+", "");
        // Strips "+" and the country code digits from a saved number so only the local part lands
        // in the phone field. Example: code "+91" and saved "+919876543210" become "91" and
        // "919876543210"; replaceFirst then removes the first "91", leaving "9876543210".
        // editCCcode is used as a regular expression.
        oldNum = oldNum.replace("+","").replaceFirst(editCCcode, "");
        // A previously verified number overrides the SIM number set above.
        if (!oldNum.isEmpty()) userPhone.setText(oldNum);
        phoneButton = (Button) findViewById(R.id.buttonPhoneVerify);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A one-element array lets the anonymous task write the connectivity result in
                // doInBackground and read it in onPostExecute.
                final boolean []active=new boolean[1];
                new AsyncTask<Void,Void,Void>()
                {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // active[0] holds the connectivity result; false leads to the alert dialog
                        // branch.
                        if (active[0]) {
                            // Both fields must be non-empty before the update is sent; otherwise a
                            // toast asks for valid values and the button is re-enabled.
                            if(!countryCode.getText().toString().isEmpty() && !userPhone.getText().toString().isEmpty()) {
                            new AsyncTask<String, String, JSONObject>() {
                                JSONObject jsonResult;

                                protected void onPostExecute(JSONObject jsonObject) {
                                    super.onPostExecute(jsonObject);
                                    try {
                                        // A null result or a missing "success" key throws and ends
                                        // in the catch below, which re-enables the button.
                                        if (jsonObject.getString("success") != null) {
                                            String success = jsonObject.getString("success");
                                            final String message = jsonObject.getString(FeedReaderContract.FeedEntry.KEY_JSON_MESSAGE);
                                            // Codes 1 and 3 count as accepted: the number is saved
                                            // locally with commit(), and the activity opens
                                            // Contacts with this screen's push animation, then
                                            // finishes.
                                            if (Integer.parseInt(success) == 1 || Integer.parseInt(success) == 3) {
                                                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                                        .putBoolean("PHONE_AUTHENTICATED", true).putString("VERIFIED_PHONE", phoneNumber).commit();
                                                showMessage("Successfully updated to POT");
                                                Intent in = new Intent(PhoneVerifyManual.this, Contacts.class);
                                                in.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(in);
                                                overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                                                finish();
                                                phoneButton.setEnabled(true);


                                            } else if (Integer.parseInt(success) == 2) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), "Error Occurred", Toast.LENGTH_SHORT).show();
                                                        Toast.makeText(getApplicationContext(), "Error Report Sent", Toast.LENGTH_SHORT).show();

                                                    }
                                                });

                                                phoneButton.setEnabled(true);
                                                Crashlytics.log(message);
                                            } else if (Integer.parseInt(success) == 4) {
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), "Phone already exist", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                phoneButton.setEnabled(true);
                                            }
                                        }
                                    } catch (JSONException | NullPointerException ex) {
                                        ex.printStackTrace();
                                        Log.e("POT", ex.toString());
                                        phoneButton.setEnabled(true);
                                    }
                                }

                                @Override
                                protected JSONObject doInBackground(String... params) {
                                    // Concatenates the two fields as typed. Example: "+91" and
                                    // "9876543210" give "+919876543210", or "919876543210" if the
                                    // "+" was removed.
                                    phoneNumber = countryCode.getText().toString() + userPhone.getText().toString();
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    UserFunctions userFunctions = new UserFunctions();
                                    // If the number were empty, jsonResult would stay null and
                                    // onPostExecute would end in its catch.
                                    if (!phoneNumber.isEmpty()) {
                                        jsonResult = userFunctions.updatePhone(settings.getString("defaultEmail", null), phoneNumber);
                                    }
                                    return jsonResult;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                        {
                            PhoneVerifyManual.this.showMessage("Please enter valid values");
                            phoneButton.setEnabled(true);
                        }

                    }else
                        {
                            // Shows the "no internet" dialog and re-enables the button so the user
                            // can try again.
                            PhoneVerifyManual.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                                    alertDialogManager.showInternetAlertDialog(PhoneVerifyManual.this, "No Internet Connectivity", "Please connect to a working Internet Conncetion to proceed further.", false);
                                    phoneButton.setEnabled(true);
                                }
                            });

                        }
                    }
                    @Override
                    protected Void doInBackground(Void... params) {

                        // Runs on the thread pool; its boolean is read back in onPostExecute on
                        // the main thread.
                        active[0] = NetworkUtil.hasActiveInternetConnection(PhoneVerifyManual.this);

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Disabled right after both tasks are queued, so repeated taps cannot start
                // parallel updates. The handlers above re-enable it on codes 2 and 4, on errors,
                // on empty fields and when there is no connection.
                phoneButton.setEnabled(false);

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
        getMenuInflater().inflate(R.menu.menu_phone_verify_manual, menu);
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
