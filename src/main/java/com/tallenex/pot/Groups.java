/*
 * Lets the user name a new POT for a set of selected users, registers it with the server, stores
 * it locally and opens its detail screen. The member list arrives as a serialized map in the
 * launching intent. Either of two buttons reads the name field and starts a background task that
 * checks connectivity, calls getGlobalPotId for a server id, saves the group through
 * DatabaseHandler and starts ShowPOTDetails with the local id. On success getGlobalPotId also
 * fires assignUsersToPots, which posts the members on its own task and is not awaited. Handlers
 * and tasks share the POTName, db and request fields, and tasks touch the UI only through
 * runOnUiThread.
 */
package com.tallenex.pot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallenex.pot.common.AlertDialogManager;
import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.JSONParser;
import com.tallenex.pot.common.NetworkUtil;
import com.crashlytics.android.Crashlytics;
import com.melnykov.fab.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Groups extends Activity {
    /**
     * Created anew in each click handler before its task starts; the task then uses it for
     * addGroup and fetchPOTLId.
     */
    DatabaseHandler db;
    /**
     * Form fields for the id request, rebuilt on every getGlobalPotId call.
     */
    ArrayList<NameValuePair> nameValuePairs;
    /**
     * Form fields for the member request, rebuilt inside each assignUsersToPots task.
     */
    ArrayList<NameValuePair> nameValuePairs1;
    /**
     * Written on the UI thread by the click handlers and read later by their background tasks and
     * UI runnables, so it holds the name from the latest click.
     */
    String POTName = "";
    /**
     * Built by assignUsersToPots and read afterwards by its task, in the shape {"pot_g_id": id,
     * "users": {"pot_users": [...]}}.
     */
    JSONObject JsonObjectPot;
    FloatingActionButton fab_pot_create;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        final Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        fab_pot_create = (FloatingActionButton) findViewById(R.id.fab_create_pot);
        Intent intent = getIntent();

        // Maps a selection key to a list of users; the cast is unchecked because
        // getSerializableExtra returns a plain Serializable.
        final HashMap<String, ArrayList<String>> groupdata = (HashMap<String, ArrayList<String>>) intent.getSerializableExtra("POT_USERS_SELECTION");
        final TextView specialInfoText = (TextView) findViewById(R.id.textViewSpecialInfo);
        specialInfoText.setTypeface(custom_font);

        final TextView testText = (TextView) findViewById(R.id.textViewTest);
        testText.setTypeface(custom_font);
        final EditText potName = (EditText) findViewById(R.id.editTextGroupName);
        potName.setTypeface(custom_font);
        final Button btnFinish = (Button) findViewById(R.id.buttonFinish);
        btnFinish.setTypeface(custom_font);
        final ProgressBar progressBarWait = (ProgressBar) findViewById(R.id.progressBarWait);
        ArrayList<String> value = new ArrayList<>();

        // Only the list of the last entry visited is kept, and HashMap order is unspecified; with
        // exactly one entry that is its list, and with none the list stays empty.
        for (Map.Entry<String, ArrayList<String>> entry : groupdata.entrySet()) {
            value = entry.getValue();
        }

        // Copied into a final local so the anonymous listeners and tasks below can capture it.
        final ArrayList<String> finalValue = value;
        potName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The pattern also accepts empty text, so the create button is enabled on an empty
                // field. Blank names are rejected on click instead. While a request runs (progress
                // shown) the button stays disabled.
                if (!editable.toString().matches("[a-zA-Z0-9-_ ]*")) {
                    specialInfoText.setVisibility(View.VISIBLE);
                    fab_pot_create.setEnabled(false);
                } else {
                    specialInfoText.setVisibility(View.GONE);
                    fab_pot_create.setEnabled(progressBarWait.getVisibility() != View.VISIBLE);
                }
            }
        });
        // Add new POT: create a new POT and get global_id from the Server and then add the same to assignUsersToPots api.

        fab_pot_create.setOnClickListener(new View.OnClickListener() {   // On clicking the Create button by user

            @Override
            public void onClick(View v) {
                // The button is disabled and progress shown before validation, and
                // afterTextChanged keeps it disabled while progress is visible, so edits cannot
                // re-enable it mid-request.
                fab_pot_create.setEnabled(false);
                progressBarWait.setVisibility(View.VISIBLE);
                POTName = potName.getText().toString().trim();
                // Example: "  my pot! " trims to "my pot!", becomes "my_pot!" here and "my_pot" on
                // the next line; in Java's default mode \w already covers ASCII letters, digits
                // and underscore.
                POTName = POTName.replaceAll("\\s+", "_");           // pot name with underscore instead of space
                POTName = POTName.replaceAll("[^_\\-\\d\\w]", "");  // Replace all special character except underscore
                // A name made only of removed characters, such as "!!!", ends empty and takes the
                // blank branch.
                if (!POTName.trim().isEmpty()) {
                    db = new DatabaseHandler(getApplicationContext());
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // The account e-mail is sent as admin_id; with no stored preference an
                            // empty string is sent.
                            String accountname = mpref.getString("defaultEmail", "");
                            // Runs on the worker thread, which is why every UI change in this task
                            // is posted through runOnUiThread.
                            boolean networkCheck = NetworkUtil.hasActiveInternetConnection(getApplicationContext());

                            if (networkCheck == false) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialogManager alertDialogManager = new AlertDialogManager();
                                        alertDialogManager.showInternetAlertDialog(Groups.this, "No Internet Connectivity",
                                                "Please connect to a working Internet Conncetion to proceed further.", false);
                                        progressBarWait.setVisibility(View.GONE);
                                        fab_pot_create.setEnabled(true);
                                    }
                                });
                            } else {
                                // Blocks this worker on the HTTP call; on success the member
                                // assignment has already been started asynchronously inside
                                // getGlobalPotId.
                                String finalGlobalPotId = getGlobalPotId(POTName.trim(), accountname, finalValue);     // Create a new global POT in DB and get global id
                                // null covers no response, a success code other than 1 and a JSON
                                // error; progress is hidden and the button re-enabled so the user
                                // can retry.
                                if (finalGlobalPotId == null || finalGlobalPotId.isEmpty() || finalGlobalPotId.equals("")) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), POTName.trim() + " POT couldn't be created.Please RETRY!", Toast.LENGTH_LONG).show();
                                            progressBarWait.setVisibility(View.GONE);
                                            fab_pot_create.setEnabled(true);
                                        }
                                    });

                                } else {
                                    // Saved under the same cleaned name with the member list and
                                    // server id, possibly while the member request is still in
                                    // flight.
                                    db.addGroup(POTName.trim(), finalValue, finalGlobalPotId, accountname, getApplicationContext());
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), POTName.trim() + " POT Created", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    // The local row id, looked up by the server id just stored, is
                                    // what ShowPOTDetails receives as a string extra.
                                    String lid = String.valueOf(db.fetchPOTLId(finalGlobalPotId));
                                    Intent i = new Intent(getApplicationContext(), ShowPOTDetails.class);
                                    i.putExtra("pot_id", lid);
                                    // Carries a pending share from the launching intent, either
                                    // one URL or a list, on to the detail screen; at most one of
                                    // the two is forwarded.
                                    if (getIntent().hasExtra("single_url")) {
                                        i.putExtra("single_url", getIntent().getExtras().get("single_url").toString());
                                    } else if (getIntent().hasExtra("send_multiple")) {
                                        ArrayList<String> send_multiple = (ArrayList<String>) getIntent().getExtras().get("send_multiple");
                                        i.putExtra("send_multiple", send_multiple);
                                    }
                                    startActivity(i);
                                    overridePendingTransition(R.animator.anim_push_out, R.animator.anim_push_in);
                                    // Finishing removes this screen from the back stack, so Back
                                    // from the details does not return here.
                                    finish();

                                }
                            }

                            return null;

                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Progress was already shown above; only the button is restored here before
                    // the blank-name toast.
                    fab_pot_create.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "POT name can not be left blank", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Second way to create a POT: same flow as the floating button, but the name is not
        // cleaned and no share extras are forwarded.
        btnFinish.setOnClickListener(new View.OnClickListener() {   // On clicking the Create button by user

            @Override
            public void onClick(View v) {

                // Unlike the create button, this path sends the raw text: it is not trimmed or
                // cleaned, only checked for blank. getGlobalPotId still URL-encodes it.
                POTName = potName.getText().toString();
                if (POTName.trim().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "POT name can not be left blank", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled only after the blank check, so a blank name never locks the button.
                btnFinish.setEnabled(false);
                progressBarWait.setVisibility(View.VISIBLE);
                db = new DatabaseHandler(getApplicationContext());

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String accountname = mpref.getString("defaultEmail", "");
                        boolean networkCheck = NetworkUtil.hasActiveInternetConnection(getApplicationContext());

                        if (networkCheck == false) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialogManager alertDialogManager = new AlertDialogManager();
                                    // This path uses showAlertDialog, where the floating-button
                                    // path uses showInternetAlertDialog.
                                    alertDialogManager.showAlertDialog(Groups.this, "No Internet Connectivity",
                                            "Please connect to a working Internet Conncetion to proceed further.", false);
                                    progressBarWait.setVisibility(View.GONE);
                                    btnFinish.setEnabled(true);
                                }
                            });
                        } else {
                            String finalGlobalPotId = getGlobalPotId(POTName, accountname, finalValue);     // Create a new global POT in DB and get global id
                            if (finalGlobalPotId == null || finalGlobalPotId.isEmpty() || finalGlobalPotId.equals("")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), POTName.trim() + " POT couldn't be created.Please RETRY!", Toast.LENGTH_LONG).show();
                                        progressBarWait.setVisibility(View.GONE);
                                        btnFinish.setEnabled(true);
                                    }
                                });

                            } else {
                                // Stored under the raw text as typed, so surrounding spaces and
                                // special characters are kept in the local name.
                                db.addGroup(POTName, finalValue, finalGlobalPotId, accountname, getApplicationContext());
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), POTName + " POT Created", Toast.LENGTH_LONG).show();
                                    }
                                });
                                String lid = String.valueOf(db.fetchPOTLId(finalGlobalPotId));
                                Intent i = new Intent(getApplicationContext(), ShowPOTDetails.class);
                                i.putExtra("pot_id", lid);
                                // Only pot_id is passed on this path.
                                startActivity(i);
                                overridePendingTransition(R.animator.anim_push_out, R.animator.anim_push_in);
                                finish();
                            }
                        }

                        return null;

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

    }

    /**
     * Posts the member list for a server POT id on its own background task and reports only
     * failures by toast; callers do not wait for it. Example: id "g1" with users a and b sends
     * pot_user_json as {"pot_g_id":"g1","users":{"pot_users":["a","b"]}}.
     */
    public void assignUsersToPots(String pot_global_id, ArrayList<String> finalValue) {
        final JSONObject JsonObjectUser = new JSONObject();
        JsonObjectPot = new JSONObject();
        ArrayList<String> al = new ArrayList<>();
        // Copies the given list element by element into a new list that backs the JSONArray.
        for (int i = 0; i < finalValue.size(); i++) {
            try {
                al.add(finalValue.get(i));
            } catch (Exception e) {
                Log.e("POT",e.toString());
                Crashlytics.logException(e);
            }
        }

        try {
            JsonObjectUser.put("pot_users", new JSONArray(al));
        } catch (JSONException e) {
            Log.e("POT",e.toString());
            Crashlytics.logException(e);
        }
        try {
            JsonObjectPot.put("pot_g_id", pot_global_id);
            JsonObjectPot.put("users", JsonObjectUser);

            // The task reads the JsonObjectPot field rather than a local, so it sends whatever
            // that field holds when the task runs.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    JSONParser jparser = new JSONParser();
                    // Same endpoint as getGlobalPotId; the two requests differ only in their form
                    // fields.
                    String api_url = "https://pot.example/imgUpload/v1/UniqueGroupId.php";

                    nameValuePairs1 = new ArrayList<>();

                    // The whole JSON payload travels as one form field string.
                    nameValuePairs1.add(new BasicNameValuePair("pot_user_json", String.valueOf(JsonObjectPot)));

                    JSONObject json = jparser.makeHttpRequest(api_url, "POST", nameValuePairs1);

                    // A null result from JSONParser is treated as no response at all.
                    if (json == null) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "No Response Received",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {

                        try {
                            // Throws JSONException if the reply has no success key, which the
                            // catch below prints.
                            int success = json.getInt("success");

                            // A success of 1 shows nothing; reading the pot object only matters in
                            // that a missing one throws into the catch below.
                            if (success == 1) {
                                json.getJSONObject("pot");
                            } else if (success == 0) {

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Failed",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {

                                // Any success code other than 0 or 1 is reported like a missing
                                // response.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "No Response Received",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    return null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (JSONException e) {
            Log.e("POT",e.toString());
            Crashlytics.logException(e);
        }


    }

    /**
     * Sends a blocking POST on the calling thread, and is called here only from background tasks.
     * It returns the server's pot_global_id, or null on no response, a success other than 1, or a
     * JSON error; toasts cover the first two. Example: a reply
     * {"success":1,"pot":{"pot_global_id":"g1"}} returns "g1" after starting
     * assignUsersToPots("g1", finalValue).
     */
    public String getGlobalPotId(String POTName, String admin_id, ArrayList<String> finalValue) {
        JSONParser jparser = new JSONParser();
        String api_url = "https://pot.example/imgUpload/v1/UniqueGroupId.php";

        try {
             // Example: "my pot" is sent as "my+pot". The parameter shadows the field, so the
             // field keeps the unencoded name used for toasts and the database.
             POTName = URLEncoder.encode(POTName, "utf-8");  // URL-encode the POT name
        } catch (UnsupportedEncodingException e) {
            // If encoding fails the name is sent unencoded.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error in converting pot name", Toast.LENGTH_SHORT).show();
        }

        nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("pot_name", POTName));
        nameValuePairs.add(new BasicNameValuePair("admin_id", admin_id));
        JSONObject json = jparser.makeHttpRequest(api_url, "POST", nameValuePairs);

        // Stays null unless the success branch below returns early.
        String finalGlobalPotId = null;

        if (json == null) {

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "No Response Received",
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {

            try {
                int success = json.getInt("success");
                String pot_global_id;

                JSONObject json_user_pot_details;
                if (success == 1) {
                    json_user_pot_details = json.getJSONObject("pot");
                    pot_global_id = json_user_pot_details.getString("pot_global_id");
                    finalGlobalPotId = pot_global_id;
                    assignUsersToPots(finalGlobalPotId, finalValue);
                    return finalGlobalPotId;
                }

                // A success of 0 is the server's explicit refusal, shown as "Failed".
                if (success == 0) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Failed",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "No Response Received",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (JSONException e) {
                // A missing success, pot or pot_global_id key ends here, and null is returned.
                e.printStackTrace();
            }

        }

        return finalGlobalPotId;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_groups, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
