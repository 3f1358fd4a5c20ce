/*
 * Lists the stored contacts, each with a checkbox, lets the user pick several, and passes their
 * emails on as a pot's members. onCreate syncs contacts, wires the invite, floating and plain
 * buttons, and fills the multiple-choice list through UserAdapter with the rows from readContacts.
 * Both select handlers read the checked positions and print each row's HashMap with toString. They
 * parse the email back out of that text into uid or uemail, then append the stored signed-in
 * email. The result is either assigned to an existing pot through unstartedGroups or sent to
 * Groups in an intent, and the activity then finishes; the refresh menu item re-syncs and reloads
 * the list after a delay.
 */
package com.tallenex.pot.user;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tallenex.pot.Groups;
import com.tallenex.pot.R;
import com.tallenex.pot.common.DatabaseHandler;
import com.crashlytics.android.Crashlytics;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.pkmmte.view.CircularImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowPOTUsers extends ListActivity {

    /**
     * Emails from rows where email is not the printed map's first entry; replaced with a new list
     * on every select click.
     */
    ArrayList<String> uid;
    /**
     * Emails from rows whose printed map begins with email; these reach the map only when uid ends
     * up empty.
     */
    ArrayList<String> uemail;
    /**
     * The adapter the list displays; the refresh menu item clears and refills its items in place.
     */
    UserAdapter userAdapter;

    ListView lv;
    SimpleAdapter adapter1;

    FloatingActionButton fab_select_user;


    /**
     * Downloads one image off the main thread through getImageBitmap, taking the URL as its first
     * parameter.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap imageDP = getImageBitmap(params[0]);
            return imageDP;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

        }
    }


    /**
     * Turns each "\/" into "/", opens an HTTP connection and decodes the response stream. Returns
     * null on any IOException, a malformed URL included, and also when BitmapFactory cannot decode
     * the stream. A null src throws NullPointerException, which this catch does not handle.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap;
        try {

            src = src.replace("\\/", "/");
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Flips the row's checkbox starting from the checkbox's own state. The list's checked state
     * for the position is only cleared here, when both the checkbox and the list show it checked;
     * the other branch sets true only on a position that is already checked.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);
        // The checkbox is found in the clicked row's view; rows are simple_list_item_1 layouts
        // inflated by UserAdapter.
        CheckBox cb = (CheckBox) v.findViewById(R.id.checkBoxUser);

        if (cb.isChecked()) {
            cb.setChecked(false);
            if (lv.isItemChecked(position))
                lv.setItemChecked(position, false);
        } else {
            cb.setChecked(true);
            if (lv.isItemChecked(position))
                lv.setItemChecked(position, true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_potusers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle("Add Members");

        //sync user contacts
        Contacts contacts = new Contacts(this);
        // The sync runs before readContacts fills the list near the end of onCreate; the refresh
        // menu item repeats it and reloads the rows 5000 ms later.
        contacts.syncContacts(this);


        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        //Set Typefaces
        Button invite = (Button) findViewById(R.id.buttonInvite);
        invite.setTypeface(custom_font);

        TextView textAwe = (TextView) findViewById(R.id.textViewawesometext);
        textAwe.setTypeface(custom_font);


        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //send invitation
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // This default code goes into the invite when no share_code is stored.
                String share_code = settings.getString("share_code", "pc4u");
                String text = "The simplest way to collect photos among friends - Pot app at https://goo.gl/JerGcG .\n" +
                        "Exclusive invite code: " + share_code;

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pot app exclusive invite.");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                // The chooser lets the user pick which app sends the plain-text invite.
                startActivity(Intent.createChooser(sharingIntent, "Invite Friends & Family to POT"));
            }
        });


        // lv is read by both select handlers, by onListItemClick and by UserAdapter.getView for
        // checked state.
        lv = getListView();

        DatabaseHandler dh = new DatabaseHandler(this);

        fab_select_user = (FloatingActionButton) findViewById(R.id.fab_select_user);
        fab_select_user.attachToListView(lv);
        // The first call binds the button to the list; this second call binds it again, with
        // listeners that only log scroll events.
        fab_select_user.attachToListView(lv, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
                Log.d("ListViewFragment", "onScrollDown()");
            }

            @Override
            public void onScrollUp() {
                Log.d("ListViewFragment", "onScrollUp()");
            }
        }, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("ListViewFragment", "onScrollStateChanged()");
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.d("ListViewFragment", "onScroll()");
            }
        });

        // The plain select button; its handler further down repeats the floating button's parsing
        // with fewer branches.
        Button buttonSelectedUsers = (Button) findViewById(R.id.buttonGet);


        fab_select_user.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both lists are replaced on each click, so no emails carry over from an earlier
                // attempt.
                uid = new ArrayList<String>();
                uemail = new ArrayList<String>();

                String selected = "";
                //Positions checked in the list view
                SparseBooleanArray sp = lv.getCheckedItemPositions();
                // The array can hold positions set to false after being unchecked, so a non-zero
                // size does not prove a selection; the empty test on selected below catches that
                // case.
                if (sp != null && sp.size() != 0) {
                    // Every position below getCount is tested; sp.get returns false for a position
                    // with no entry.
                    int cntChoice = lv.getCount();

                    //Hashmap with arraylist to save users of selected items
                    HashMap<String, ArrayList<String>> usersHM = new HashMap<String, ArrayList<String>>();

                    for (int i = 0; i < cntChoice; i++) {
                        if (sp.get(i)) {
                            selected += lv.getItemAtPosition(i).toString() + ";";
                        }
                    }


                    // Empty when every entry in sp was false.
                    if (selected.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Please select atleast one user", Toast.LENGTH_LONG).show();
                    } else {

                        try {
                            List<String> userdetails = new ArrayList<String>(Arrays.asList(selected.split(";")));
                            String user;

                            // Each row's text is split into "key=value" entries at every "," that
                            // starts the next ", key=". The first entry's key carries the "{" and
                            // the others carry a leading space. A "," inside a value, as in a name
                            // "Ray, Bob", stays in it; a ";" or a "key=" inside a value shifts this
                            // split.
                            for (int k = 0; k < userdetails.size(); k++) {
                                user = userdetails.get(k);
                                List<String> entries = new ArrayList<String>(Arrays.asList(user.split(",(?= \\w+=)")));
                                for (int q = 0; q < entries.size(); q++) {
                                    String entry = entries.get(q);

                                    // The -1 limit keeps an empty value after "=" as an empty
                                    // string instead of dropping it.
                                    String[] parts = entry.split("=", -1);
                                    String part1 = parts[0];
                                    // An entry with no "=" (only a value holding ";" makes one) has
                                    // no parts[1] and throws ArrayIndexOutOfBoundsException, handled
                                    // by the first catch below.
                                    String part2 = parts[1];
                                    // A value holding ", " is cut there, so "Ray, Bob" yields
                                    // "Ray".
                                    String[] part3 = part2.split(", ");
                                    String value = part3[0].replaceAll("[}]*", "");

                                    // The email value goes to uid when it is not the map's first
                                    // printed entry. It goes to uemail when it is first. "[}]*"
                                    // strips the brace left when email is the last entry.
                                    if (part1.contentEquals(" email")) {
                                        uid.add(value);
                                    }
                                    if (part1.contentEquals("{email")) {
                                        uemail.add(value);
                                    }
                                }
                            }

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String useradmin = settings.getString("defaultEmail", "");
                            // The stored email is appended to uid when uid has entries, otherwise
                            // to uemail; with no row parsed, the list sent on holds only this
                            // email.
                            if (!useradmin.equals("") && !useradmin.isEmpty() && useradmin.length() != 0) {
                                if (uid.size() != 0)
                                    uid.add(useradmin);
                                else
                                    uemail.add(useradmin);
                            }


                            // Only one list goes into the map, under the key "user": uid whenever
                            // it has any entry, in which case uemail's entries are left out.
                            if (uid.size() != 0)
                                usersHM.put("user", uid);
                            else
                                usersHM.put("user", uemail);

                            Bundle extras;


                            // When add_more_users is true, the selection is assigned to the pot
                            // named by pot_global_id instead of being handed to Groups.
                            if (getIntent().hasExtra("add_more_users")) {
                                boolean status = getIntent().getExtras().getBoolean("add_more_users", false);
                                String potId = getIntent().getExtras().getString("pot_global_id");
                                if (status) {
                                    Groups groups = unstartedGroups();

                                    ArrayList<String> value = new ArrayList<String>();
                                    // usersHM holds only the "user" key, so the loop leaves value
                                    // set to that one list.
                                    for (Map.Entry<String, ArrayList<String>> mapentry : usersHM.entrySet()) {
                                        value = mapentry.getValue();
                                    }
                                    // The call runs on a Groups made by unstartedGroups, and this
                                    // activity then finishes.
                                    groups.assignUsersToPots(potId, value);


                                    finish();
                                } else {
                                    // add_more_users present but false takes the same handoff to
                                    // Groups as a start without the extra.
                                    Intent intent = new Intent(getApplicationContext(), Groups.class);
                                    if (usersHM.isEmpty())
                                        Toast.makeText(getApplicationContext(), "Select atleast one user", Toast.LENGTH_LONG).show();
                                    else {
                                        intent.putExtra("POT_USERS_SELECTION", usersHM);
                                        extras = getIntent().getExtras();
                                        // Forwards a single shared item as single_url, or else a
                                        // list as send_multiple; when both extras are present only
                                        // single_url goes on.
                                        if (getIntent().hasExtra("single_url")) {
                                            intent.putExtra("single_url", extras.get("single_url").toString());
                                        } else if (getIntent().hasExtra("send_multiple")) {
                                            ArrayList<String> send_multiple = (ArrayList<String>) extras.get("send_multiple");
                                            intent.putExtra("send_multiple", send_multiple);
                                        }
                                        startActivity(intent);
                                        // The push animation applies to the switch into Groups.
                                        overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                                        finish();
                                    }
                                }
                            } else {
                                Intent intent = new Intent(getApplicationContext(), Groups.class);
                                if (usersHM.isEmpty())
                                    Toast.makeText(getApplicationContext(), "Select atleast one user", Toast.LENGTH_LONG).show();
                                else {
                                    intent.putExtra("POT_USERS_SELECTION", usersHM);
                                    extras = getIntent().getExtras();
                                    if (getIntent().hasExtra("single_url")) {
                                        intent.putExtra("single_url", extras.get("single_url").toString());
                                    } else if (getIntent().hasExtra("send_multiple")) {
                                        ArrayList<String> send_multiple = (ArrayList<String>) extras.get("send_multiple");
                                        intent.putExtra("send_multiple", send_multiple);
                                    }
                                    startActivity(intent);
                                    overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                                    finish();
                                }
                            }

                        } catch (ArrayIndexOutOfBoundsException e) {
                            Log.e("POT", e.toString());
                            Crashlytics.logException(e);
                            // Called from the click handler on the UI thread, so the toast runs at
                            // once.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Please select atleast one user", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (Exception e) {
                            Log.e("POT", e.toString());
                            Crashlytics.logException(e);
                        }
                    }
                } else {
                    // Reached when no position has been checked since the list was built.
                    Toast.makeText(getApplicationContext(), "please select users", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Same parsing as the floating button, but with no try block. Started with add_more_users it
        // also assigns the selection to that pot; it ignores single_url and send_multiple.
        buttonSelectedUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hashmap to save the details of users and send the hashmap to Groups class on intent
                uid = new ArrayList<String>();
                uemail = new ArrayList<String>();

                String selected = "";
                //Positions checked in the list view
                SparseBooleanArray sp = lv.getCheckedItemPositions();
                if (sp != null && sp.size() != 0) {
                    int cntChoice = lv.getCount();

                    //Hashmap with arraylist to save users of selected items
                    HashMap<String, ArrayList<String>> usersHM = new HashMap<String, ArrayList<String>>();

                    for (int i = 0; i < cntChoice; i++) {
                        if (sp.get(i)) {
                            selected += lv.getItemAtPosition(i).toString() + ";";
                        }
                    }

                    if (selected.isEmpty()) {
                        Toast.makeText(getApplicationContext(), "Select atleast one user", Toast.LENGTH_LONG).show();
                    } else {
                        // With no try here, an entry lacking "=" throws
                        // ArrayIndexOutOfBoundsException out of onClick.
                        List<String> userdetails = new ArrayList<String>(Arrays.asList(selected.split(";")));
                        String user;

                        for (int k = 0; k < userdetails.size(); k++) {
                            user = userdetails.get(k);
                            List<String> entries = new ArrayList<String>(Arrays.asList(user.split(",(?= \\w+=)")));
                            for (int q = 0; q < entries.size(); q++) {
                                String entry = entries.get(q);

                                String[] parts = entry.split("=", -1);
                                String part1 = parts[0];
                                String part2 = parts[1];
                                String[] part3 = part2.split(", ");
                                String value = part3[0].replaceAll("[}]*", "");

                                if (part1.contentEquals(" email")) {
                                    uid.add(value);
                                }

                                if (part1.contentEquals("{email")) {
                                    uemail.add(value);
                                }

                            }
                        }

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String useradmin = settings.getString("defaultEmail", "");
                        if (!useradmin.equals("") && !useradmin.isEmpty() && useradmin.length() != 0) {
                            if (uid.size() != 0)
                                uid.add(useradmin);
                            else
                                uemail.add(useradmin);
                        }


                        if (uid.size() != 0)
                            usersHM.put("user", uid);
                        else
                            usersHM.put("user", uemail);


                        Intent intent = new Intent(getApplicationContext(), Groups.class);
                        if (usersHM.isEmpty())
                            Toast.makeText(getApplicationContext(), "Select atleast one user", Toast.LENGTH_LONG).show();
                        else if (getIntent().getBooleanExtra("add_more_users", false)) {
                            unstartedGroups().assignUsersToPots(getIntent().getStringExtra("pot_global_id"), usersHM.get("user"));
                            finish();
                        } else {
                            // Unlike the floating button, this handoff sets no transition
                            // animation.
                            intent.putExtra("POT_USERS_SELECTION", usersHM);
                            startActivity(intent);
                            finish();
                        }
                    }
                } else {
                    // Reached when no position has been checked since the list was built.
                    Toast.makeText(getApplicationContext(), "No selection info available", Toast.LENGTH_LONG).show();
                }

            }
        });
        // The same list object becomes userAdapter's items, which the refresh menu item later
        // clears and refills.
        ArrayList<HashMap<String, String>> myPotUsersList = readContacts(dh);


        String[] from = {"id", "name", "email"}; //HashMap values to display

        // The from keys map in order onto the three text view ids.
        adapter1 = new SimpleAdapter(this, myPotUsersList, R.layout.simple_list_item_1, from, new int[]{R.id.textViewID, R.id.textViewName, R.id.textViewEmail});
        userAdapter = new UserAdapter(this, myPotUsersList);

        // userAdapter, not adapter1, is the adapter the list shows.
        setListAdapter(userAdapter);

        View empty = findViewById(R.id.emptyView1);
        Typeface custom_font_sean = Typeface.createFromAsset(getAssets(), "fonts/Hand_Of_Sean_Demo.ttf");

        TextView helpText = (TextView) empty.findViewById(R.id.textViewECreateHelp);
        helpText.setTypeface(custom_font_sean);

        // The empty view with its help text shows while the adapter has no rows.
        lv.setEmptyView(empty);

        //set list view choice mode
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setItemsCanFocus(false);


    }

    /**
     * The stored contacts. With no stored email every contact is listed. Otherwise the signed-in
     * user is left out, because submission appends that user anyway.
     */
    private ArrayList<HashMap<String, String>> readContacts(DatabaseHandler dh) {
        String AdminEmail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defaultEmail", "");
        ArrayList<HashMap<String, String>> myPotUsersList;

        if (AdminEmail.isEmpty() || AdminEmail.equals("")) {
            //fetch all user
            myPotUsersList = dh.fetchAllPOTContacts();
        } else {
            myPotUsersList = dh.fetchAllPOTContactsExceptAdmin(AdminEmail);
        }
        return myPotUsersList;
    }

    /**
     * A Groups that is never started, only used to assign users to a pot. Its toasts on the
     * server's answer use this app's context, which an unstarted activity lacks.
     */
    private Groups unstartedGroups() {
        return new Groups() {
            @Override
            public Context getApplicationContext() {
                return ShowPOTUsers.this.getApplicationContext();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_potusers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            // Starts another contact sync; the delayed task below reloads the rows from the
            // database afterwards.
            Contacts contactsRefresh = new Contacts(this);
            contactsRefresh.syncContacts(this);
            // Runs 5000 ms after the sync starts and re-reads the stored contacts into the list's
            // adapter, as onCreate reads them.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing and refilling the existing list keeps it the same object
                    // userAdapter holds, so notifyDataSetChanged redraws the new rows.
                    userAdapter.items.clear();
                    userAdapter.items.addAll(readContacts(new DatabaseHandler(getApplicationContext())));
                    userAdapter.notifyDataSetChanged();
                }
            }, 5000);

            return true;
        }

        // Any other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the URL with URL.getContent and decodes the returned stream after turning each "\/"
     * into "/". Any exception, including content that is not an InputStream or a malformed URL, is
     * logged and yields null.
     */
    private Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            /*Requires permission
            <uses-permission android:name="android.permission.INTERNET"/>*/
            url = url.replace("\\/", "/");   /*The URL may come with an escaping backslash
                                            before each forward slash*/
            URL aURL = new URL(url);

            bm = BitmapFactory.decodeStream((InputStream) aURL.getContent());
        } catch (Exception e) {
            Log.e("POT", "Error getting bitmap " + e, e);
        }
        return bm;
    }


    /**
     * Keeps a row's views in the row's tag so a recycled row skips the lookups; the checkbox is
     * not kept and is looked up on every getView.
     */
    static class ViewHolder {
        TextView Name;
        TextView Email;
        TextView Id;
        CircularImageView pic;
    }

    /**
     * Serves the contact maps to the list; each item is the HashMap whose printed text the select
     * handlers parse.
     */
    private class UserAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        public UserAdapter(Context context, ArrayList<HashMap<String, String>> items) {
            this.mInflater = LayoutInflater.from(context);
            // The caller's list itself is kept, which lets the refresh menu item update rows by
            // changing that list.
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        /**
         * Ids are positions, so they shift whenever items is refilled.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new PotUser is built from the row's map on every call, so its pdpImage starts
            // null.
            PotUser thisItem = new PotUser(items.get(position).get("name"), items.get(position).get("dp"), items.get(position).get("id"), items.get(position).get("email"));
            ViewHolder holder;
            // A null convertView means a new row is inflated and its holder stored; otherwise the
            // recycled row's holder is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.simple_list_item_1, null);
                holder = new ViewHolder();
                holder.Name = (TextView) convertView.findViewById(R.id.textViewName);
                holder.Email = (TextView) convertView.findViewById(R.id.textViewEmail);
                holder.Id = (TextView) convertView.findViewById(R.id.textViewID);
                holder.pic = (CircularImageView) convertView.findViewById(R.id.imageViewDPc);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.Name.setText(thisItem.getpName());
            holder.Id.setText(thisItem.getpID());
            holder.Email.setText(thisItem.getpEmail());
            ((CheckBox) convertView.findViewById(R.id.checkBoxUser)).setChecked(lv.isItemChecked(position));
            if (thisItem.getPdpImage() != null)
                (holder.pic).setImageBitmap(thisItem.getPdpImage());

            return convertView;
        }
    }


    /**
     * One contact row's name, id, email and picture URL, plus the decoded picture once loadImage's
     * task delivers it.
     */
    public class PotUser {
        private String pName;
        private Bitmap pdpImage;
        private String pdpUrl;
        private String pID;
        private String pEmail;
        /**
         * Set by loadImage and notified when the picture arrives, so the list redraws with it.
         */
        private UserAdapter userAdapter;

        public PotUser(String name, String pDPurl, String pID, String pEmail) {
            this.pName = name;
            this.pdpUrl = pDPurl;
            this.pID = pID;
            this.pEmail = pEmail;
            pdpImage = null;
        }

        public String getpID() {
            return pID;
        }

        public void setpID(String pID) {
            this.pID = pID;
        }

        public String getpEmail() {
            return pEmail;
        }

        public void setpEmail(String pEmail) {
            this.pEmail = pEmail;
        }

        public String getpName() {
            return pName;
        }

        public void setpName(String pName) {
            this.pName = pName;
        }

        public String getPdpUrl() {
            return pdpUrl;
        }

        public void setPdpUrl(String pdpUrl) {
            this.pdpUrl = pdpUrl;
        }

        public Bitmap getPdpImage() {
            return pdpImage;
        }

        public void setPdpImage(Bitmap pdpImage) {
            this.pdpImage = pdpImage;
        }

        public UserAdapter getUserAdapter() {
            return userAdapter;
        }

        public void setUserAdapter(UserAdapter userAdapter) {
            this.userAdapter = userAdapter;
        }

        /**
         * Stores the adapter to notify, then starts the download on the thread pool executor so
         * several rows can load at once; a null or empty URL starts nothing.
         */
        public void loadImage(UserAdapter muserAdapter) {
            userAdapter = muserAdapter;
            if (pdpUrl != null && !pdpUrl.equals(""))
                new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pdpUrl});
        }

        private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

            @Override
            protected Bitmap doInBackground(String... args) {
                // Stays null if the download fails, and onPostExecute then only logs the failure.
                Bitmap b = null;
                try {
                    Log.i("POT", "Attempting to load image URL: " + args[0]);
                    b = getImageBitmap(args[0]);
                } catch (Exception e) {
                    Log.e("POT", e.toString());
                    Crashlytics.logException(e);
                }

                return b;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.i("POT", "Loading image...");
            }

            /**
             * Runs on the main thread: stores the bitmap and asks the adapter to redraw; a null
             * result leaves pdpImage unchanged.
             */
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    Log.i("POT", "Successfully loaded " + pName + " image");
                    pdpImage = bitmap;
                    if (userAdapter != null) {
                        userAdapter.notifyDataSetChanged();
                        Log.i("POT", "Notified Adapter");
                    } else
                        Log.i("POT", "failed to Notify Adapter");
                } else
                    Log.e("POT", "Failed to load " + pName + " image");
            }
        }
    }
}
