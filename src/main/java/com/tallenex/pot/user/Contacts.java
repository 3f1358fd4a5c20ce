package com.tallenex.pot.user;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.tallenex.pot.R;
import com.tallenex.pot.ShowPOTGroups;
import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the registered users among the device's contacts and keeps them in the contacts table.
 * As a screen (after phone verification) it syncs once, ends onboarding and opens ShowPOTGroups.
 * Also made with new Contacts(context) to sync or to look up one user.
 */
public class Contacts extends Activity {

    private static final String API_URL = "https://api.example/imgUpload/v1/";
    Context context;

    public Contacts() {
        this(null);
    }

    public Contacts(Context context) {
        this(context, prepareLooper());
    }

    private Contacts(Context context, Looper looper) {
        this.context = context;
    }

    /**
     * Activity's fields make a Handler, which needs a Looper on the creating thread, and
     * DatabaseHandler.addGroup makes Contacts on pool threads. Runs before the Activity fields.
     */
    private static Looper prepareLooper() {
        if (Looper.myLooper() == null)
            Looper.prepare();
        return Looper.myLooper();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        syncContacts(this);
    }

    /**
     * Off the UI thread: posts the phone numbers and e-mail addresses of the device's contacts with
     * the user's email and stores every registered user the server returns. Called on the Contacts
     * screen itself, it then ends onboarding and opens ShowPOTGroups.
     */
    public void syncContacts(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver cr = context.getContentResolver();
                JSONArray phones = new JSONArray();
                JSONArray emails = new JSONArray();
                Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (c != null) {
                    while (c.moveToNext())
                        phones.put(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    c.close();
                }
                c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
                if (c != null) {
                    while (c.moveToNext())
                        emails.put(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)));
                    c.close();
                }
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("u_g_email",
                        PreferenceManager.getDefaultSharedPreferences(context).getString("defaultEmail", "")));
                nameValuePairs.add(new BasicNameValuePair("phones", phones.toString()));
                nameValuePairs.add(new BasicNameValuePair("emails", emails.toString()));
                JSONObject json = new JSONParser().makeHttpRequest(API_URL + "syncContacts.php", "POST", nameValuePairs);
                if (json != null && json.optInt("success") == 1) {
                    JSONArray users = json.optJSONArray("users");
                    for (int i = 0; users != null && i < users.length(); i++)
                        storeContact(users.optJSONObject(i), context);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (context == Contacts.this) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("firstTime", false).commit();
                    Intent in = new Intent(Contacts.this, ShowPOTGroups.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(in);
                    overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                    finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocking: asks the server for one registered user and stores it before returning. An unknown
     * email stores nothing. Run it off the UI thread.
     */
    public void getContact(String email, Context context) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("u_g_email", email));
        JSONObject json = new JSONParser().makeHttpRequest(API_URL + "getContact.php", "POST", nameValuePairs);
        if (json != null && json.optInt("success") == 1)
            storeContact(json.optJSONObject("user"), context);
    }

    public void getContact(String email) {
        getContact(email, context);
    }

    private void storeContact(JSONObject user, Context context) {
        DatabaseHandler db = new DatabaseHandler(context);
        String email = user.optString("u_g_email");
        if (!db.isUserAlreadyExist(email)) {
            db.addContact(email, user.optString("u_g_display_name"), user.optString("u_g_gender"),
                    user.optString("u_g_name_familyname"), user.optString("u_g_name_givenname"),
                    user.optString("u_g_birthday"), user.optString("u_g_phone"),
                    user.optString("u_g_profile_image_url"), user.optString("u_created"));
        }
    }
}
