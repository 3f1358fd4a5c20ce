/*
 * Shows the user's pots as a list read from the local database, newest first, and passes a chosen
 * pot, plus any images shared in from another app, on to the next screen. onCreate sets up
 * analytics, the toolbar, the navigation drawer, the list fragment and the floating action button,
 * then starts a background fetch of the user's Drive folder id into preferences. The fragment's
 * onActivityCreated fills the shared list field from DatabaseHandler, binds it through
 * CustomAdapter, and reposts a Handler task that reloads that same list every 5 seconds. Taps open
 * ShowPOTDetails, long presses offer deletion both locally and on the server, and the FAB opens
 * ShowPOTUsers. Taps and long presses read the pot id back out of the row map's string form.
 * Preferences carry values between the parts: defaultEmail, defaultCover, potsyncinprogress and
 * POT_DRIVE_FOLDER_ID_2.
 */
package com.tallenex.pot;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.NetworkUtil;
import com.tallenex.pot.common.UserFunctions;
import com.tallenex.pot.user.ShowPOTUsers;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPOTGroups extends ActionBarActivity {

    /**
     * List view of the fragment, assigned in MyFragment.onActivityCreated; the fragment's onResume
     * and its click handlers read it through the enclosing activity.
     */
    ListView lv;
    /**
     * Rows of pots as key/value maps with at least "id", "name", "cover" and "cdate". The same
     * object is handed to CustomAdapter and later cleared and refilled in place by the refresh
     * task, so the adapter always sees the current rows.
     */
    ArrayList<HashMap<String, String>> list;
    ArrayList<String> uid;
    /**
     * Pot id taken from the last long-pressed row; the delete task reads this field when it runs,
     * not when the dialog was built.
     */
    String userGID;
    /**
     * Created in MyFragment.onActivityCreated, so it is null until the fragment reaches that
     * callback; the fragment's onResume relies on that callback having run first.
     */
    CustomAdapter customAdapter;
    FloatingActionButton fab;
    /**
     * Static and reassigned on every onCreate; onOptionsItemSelected sends its "about" event
     * through the tracker created last.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Asks the server for the Drive folder id tied to the stored defaultEmail and, on a success
     * flag of 1, saves it under POT_DRIVE_FOLDER_ID_2. No value is returned; later readers must
     * fetch it from preferences.
     */
    public void getDriveID() {
        // Runs on the shared thread pool rather than the default serial executor, so this request
        // does not wait behind other AsyncTasks queued by the app.
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                // doInBackground returns null when there is no connection, so an offline start
                // leaves the stored folder id unchanged.
                if (json != null) {
                    try {
                        if (json.has("success")) {
                            if (json.getString("success") != null) {
                                String response = json.getString("success");

                                // The success flag arrives as a string; only the value 1 counts,
                                // and any other number is logged as a missing folder id.
                                if (Integer.parseInt(response) == 1) {

                                    String userdriveFolderId = json.getString("driveID");

                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("POT_DRIVE_FOLDER_ID_2", userdriveFolderId);
                                    // commit writes synchronously and returns only after the value
                                    // is stored, so other readers get the new id right after this
                                    // line.
                                    editor.commit();
                                    Log.d("POT", "Using the Drive Id found in our DB first: " + userdriveFolderId);
                                } else {
                                    Log.e("POT", "POT FOLDER ID NOT FOUND");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // JSON Error
                        e.printStackTrace();
                        Log.e("POT", e.toString());
                    }
                }
            }

            // Runs off the UI thread because both the connectivity check and the UserFunctions
            // call do network work; with an empty defaultEmail the request is still sent with an
            // empty address.
            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject json = null;
                boolean b = NetworkUtil.hasActiveInternetConnection(getApplicationContext());
                if (b) {
                    UserFunctions userFunctions = new UserFunctions();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String defaultemail = preferences.getString("defaultEmail", "");
                    json = userFunctions.GetUserDriveFolderID(defaultemail);
                }
                return json;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the screen: analytics first, then the toolbar that the drawer setup needs, then the
     * list fragment, the FAB it attaches to, and finally the Drive id request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved list fragment is not restored (it has no no-argument constructor); a new one
        // is put in place below.
        super.onCreate(null);
        setContentView(R.layout.activity_show_potgroups);
        //Start tracker
        analytics = GoogleAnalytics.getInstance(this);
        // The local dispatch period is in seconds, so queued hits are sent in batches about every
        // 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        // Exception reporting, advertising id collection and automatic screen tracking are all
        // switched on for this tracker.
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        //Setting Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle("My Pots");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setting navigation drawer fragment
        NavigationFragment drawerFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.nav_fragment);
        // The drawer fragment comes from the layout, so it exists once setContentView has run;
        // setup ties it to the drawer layout and to the toolbar's home button.
        drawerFragment.setup(R.id.nav_fragment, (DrawerLayout) findViewById(R.id.dr), toolbar);

        //calling the MyFragment
        MyFragment fragment = new StaticMyFragment(this);
        // Replaces whatever sits in the list container with a fresh StaticMyFragment bound to this
        // activity; commit is asynchronous, so the fragment's callbacks run after onCreate
        // returns, by which time fab has been assigned.
        getSupportFragmentManager().beginTransaction().replace(R.id.linearlistlayout, fragment).commit();

        //Getting the FAB
        fab = (FloatingActionButton) findViewById(R.id.fab);
        //Getting POT User Folder ID
        getDriveID();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_potgroups, menu);
        return true;
    }

    /**
     * Every case breaks to the call to super at the end, so the return value always comes from the
     * base class, even for items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_about:
                Intent intent1 = new Intent(getApplicationContext(), About.class);
                startActivity(intent1);
                overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                // Sent after the About screen is started, with category "Action" and action
                // "about".
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("about")
                        .build());
                break;
            case R.id.action_share:
                SharedPreferences preferencesSG = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Falls back to the code "pc4u" when no share_code has been stored.
                String shareableCode = preferencesSG.getString("share_code", "pc4u");
                String sharedContent = "The simplest way to collect photos among friends - Pot app at https://share.example/app .\nExclusive invite code: " + shareableCode;
                Intent i1 = new Intent(Intent.ACTION_SEND);
                i1.setType("text/plain");
                i1.putExtra(Intent.EXTRA_SUBJECT, "Pot app exclusive invite.");
                i1.putExtra(Intent.EXTRA_TEXT, sharedContent);
                startActivity(Intent.createChooser(i1, "Invite Friends & Family to POT"));
                break;
            case R.id.logout:
                // Logging out returns to UserGoogleAPIClient and finishes this screen, so back
                // does not return to the pot list.
                Intent intentlogout = new Intent(getApplicationContext(), UserGoogleAPIClient.class);
                startActivity(intentlogout);
                overridePendingTransition(R.animator.anim_push_out_rev, R.animator.anim_push_in_rev);
                finish();
                break;
            case R.id.refresh_view:
                // Called from the menu callback, which already runs on the UI thread, so the
                // runnable runs at once rather than being queued.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences preferencesSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        boolean syncSP = preferencesSP.getBoolean("potsyncinprogress", false);

                        // The potsyncinprogress flag guards the sync: it is set to true before
                        // syncPots starts, so a second refresh while it is still true skips the
                        // sync and only reloads the screen. Nothing here sets it back to false.
                        if (!syncSP) {
                            SharedPreferences.Editor editSP = preferencesSP.edit();
                            editSP.putBoolean("potsyncinprogress", true);
                            editSP.commit();
                            //Call Sync Code
                            ShowPOTDetails s = new ShowPOTDetails();
                            // syncPots is called on a newly made ShowPOTDetails object with the
                            // application context rather than on a running screen.
                            s.syncPots(getApplicationContext());
                        }

                        // Restarting with the same intent reloads the list from the database and
                        // keeps any share action and extras the screen was opened with.
                        Intent intentrefrsh = getIntent();
                        finish();
                        startActivity(intentrefrsh);
                    }
                });
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the children of root and returns a file Uri for one picked by Random.
     */
    private Uri getRandomFile(File root) {
        File[] files = root.listFiles();
        Random randomizer = new Random();
        File f = files[randomizer.nextInt(files.length - 1)];
        return Uri.fromFile(f);
    }

    /**
     * Binds each row map to a pot_list_item view: the decoded name, the raw id and a cover image
     * loaded by Picasso at 300 by 120.
     */
    public class CustomAdapter extends BaseAdapter {
        /**
         * The initial empty list is replaced by the constructor's argument, so the adapter shares
         * the activity's list object rather than copying it.
         */
        private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
        Context mContext;
        /**
         * Overwritten by every getView call, so it refers to the cover view of the row bound most
         * recently, not to any fixed row.
         */
        ImageView imageViewPOTCover;

        public CustomAdapter(Context c, ArrayList<HashMap<String, String>> d) {
            mData = d;
            mContext = c;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers work from the row's map instead of this
            // id.
            return 0;
        }

        /**
         * Reuses convertView when the list offers one and inflates pot_list_item only otherwise; a
         * reused view keeps nothing from its last row because every field is set again below.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.pot_list_item, null);

            }
            TextView textViewName = (TextView) view.findViewById(R.id.textViewName);
            TextView textViewID = (TextView) view.findViewById(R.id.textViewID);
            imageViewPOTCover = (ImageView) view.findViewById(R.id.imageViewPotBackgroundImage);
            // The font is loaded from assets on every getView call, recycled rows included.
            Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            // Underscores become spaces before URL decoding, so "Beach_Trip%21" shows as "Beach
            // Trip!"; the decoder also turns any "+" into a space.
            String FinalName = mData.get(position).get("name").replaceAll("_", " "); //Replace underscore by space
            textViewName.setText(URLDecoder.decode(FinalName));
            textViewName.setTypeface(custom_font);
            textViewID.setText(mData.get(position).get("id"));

            String filepath = mData.get(position).get("cover");

            // A cover of "" or the text "null" counts as having no cover and falls back to the
            // default image saved by getDefaultImage.
            if (filepath.isEmpty() || filepath.equals("") || filepath.equals("null")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String imgURI = preferences.getString("defaultCover", "").replaceAll("\\\\", "");
                Picasso.with(mContext).load("file:///" + imgURI).centerCrop().resize(300, 120).into(imageViewPOTCover);
            } else {
                try {
                    // Removes backslash escapes left in the cover string, so "a\/b.jpg" becomes
                    // "a/b.jpg", before Picasso loads it as given.
                    String mfilePath = filepath.replaceAll("\\\\","");

                    Picasso.with(mContext).load(mfilePath).centerCrop().resize(300, 120).into(imageViewPOTCover);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("POT", "***" + e.toString());
                }
            }
            return view;
        }

        /**
         * Loads a row image off the UI thread: it takes the path part of the given URL and decodes
         * it at 250 by 120 through ShowPOTDetails.BitmapLoader.
         */
        class ImageLoader extends AsyncTask<String, Void, Bitmap> {
            ImageView bmImage;

            public ImageLoader(ImageView bmImage) {
                this.bmImage = bmImage;
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                String urldisplay = strings[0];
                Bitmap bitmap = null;
                try {
                    // Backslashes are removed first, so an escaped string still parses as a URL;
                    // only its path part reaches the loader.
                    strings[0] = strings[0].replaceAll("\\\\","");
                    // A malformed URL or a failed load lands in the catch and leaves bitmap null.
                    bitmap = ShowPOTDetails.BitmapLoader.loadBitmap(new URL(strings[0]).getPath(),250,120);
                } catch (Exception e) {
                    Log.e("POT","BITMAP"+e.getMessage());
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result clears the image view instead of leaving an earlier picture in
                // place.
                bmImage.setImageBitmap(result);
            }
        }
    }


    /**
     * The support library accepts only public static fragment classes; this one lets MyFragment
     * keep its access to the activity.
     */
    public static class StaticMyFragment extends MyFragment {
        public StaticMyFragment(ShowPOTGroups activity) {
            // A qualified superclass constructor call: it makes the given activity the enclosing
            // instance of this inner MyFragment, so its fields and methods resolve against that
            // activity.
            activity.super();
        }
    }

    /**
     * An inner, non-static class, so it reads the activity's lv, list, customAdapter and fab
     * directly and calls the activity's findViewById, getIntent, finish and getContentResolver.
     */
    @SuppressLint("ValidFragment")
    public class MyFragment extends ListFragment {

        /**
         * Shadows the activity's field of the same name; onActivityCreated sets it to a new empty
         * list.
         */
        ArrayList<String> uid;

        /**
         * Runs after onActivityCreated in the fragment lifecycle, so customAdapter and lv are
         * already set; the refresh redraws rows from the shared list without reloading it.
         */
        @Override
        public void onResume() {
            super.onResume();
            customAdapter.notifyDataSetChanged();
            lv.invalidate();
        }

        /**
         * Makes sure the default cover file sits under pot2/potemp on external storage and stores
         * its full path under defaultCover, which CustomAdapter reads for pots without a cover.
         */
        public void getDefaultImage() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = preferences.edit();

                    String filename = "bg-blrd-5-3.png";
                    // getName leaves a plain file name unchanged, so localFilename equals filename
                    // here.
                    String localFilename = new File(filename).getName();

                    // mkdirs also creates the pot2 parent when it is missing and does nothing when
                    // the folder already exists.
                    File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/pot2/potemp");
                    myDir.mkdirs();

                    File img = new File(myDir, localFilename);
                    // A .nomedia file makes the media scanner skip this folder, keeping the
                    // support image out of gallery apps.
                    File nomedia = new File(myDir, ".nomedia");
                    if (!nomedia.exists()) {
                        try {
                            nomedia.createNewFile();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // The download is queued only when the file is missing; DownloadManager writes
                    // it to the same pot2/potemp folder in public external storage.
                    if (!img.exists()) {


                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse("http://cdn.example/img/" + filename);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setTitle("Pot Support Files");
                        request.setDescription("Downloading Pot Support files...");
                        request.setDestinationInExternalPublicDir("pot2/potemp", filename);
                        downloadManager.enqueue(request);

                        // The path is saved as soon as the download is queued, before the file has
                        // arrived, so early rows may point at a file that does not exist yet.
                        editor.putString("defaultCover", Environment.getExternalStorageDirectory().toString() + "/pot2/potemp/" + filename);
                        editor.commit();
                        Log.e("POT", "Cover File NOT Exist.\nDownloaded");
                    } else {
                        // Same path as in the download branch; both branches leave defaultCover
                        // set to the file's final location.
                        editor.putString("defaultCover", Environment.getExternalStorageDirectory().toString() + "/pot2/potemp/" + filename);
                        editor.commit();
                        Log.e("POT", "Cover File Alreay Exist.");
                    }

                    return null;
                }
            }.execute();
        }

        /**
         * Wires the whole screen once the activity exists: folders and default cover, empty view,
         * FAB, adapter with sorted data, the 5 second refresh, and the long-press delete.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            //Create POT Folder
            File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/pot2");
            // Creates the pot2 folder on external storage before getDefaultImage creates potemp
            // inside it.
            myDir.mkdirs();

            //Get the default cover image path into the preferences
            getDefaultImage();

            // getListView needs the fragment's view, which exists by now; lv must be set before
            // the empty view, FAB and long-press handler below use it.
            lv = getListView();

            //Attaching the Empty View to ListView
            View empty = findViewById(R.id.emptyView);
            Typeface custom_font_sean = Typeface.createFromAsset(getAssets(), "fonts/Hand_Of_Sean_Demo.ttf");
            Typeface custom_font_roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
            TextView hello = (TextView) empty.findViewById(R.id.textViewEHello);
            hello.setTypeface(custom_font_roboto);
            TextView EUName = (TextView) empty.findViewById(R.id.textViewEName);
            EUName.setTypeface(custom_font_sean);
            // The empty view greets the user by the first name that DatabaseHandler stores for the
            // defaultEmail address.
            DatabaseHandler db = new DatabaseHandler(ShowPOTGroups.this);
            SharedPreferences perf = PreferenceManager.getDefaultSharedPreferences(ShowPOTGroups.this);
            String userDefaulteMAIL = perf.getString("defaultEmail", "");
            String FName;
            FName = db.fetchPOTUserFirstName(userDefaulteMAIL);
            EUName.setText(FName);
            TextView help = (TextView) empty.findViewById(R.id.textViewECreateHelp);
            help.setTypeface(custom_font_sean);
            // The list shows this view whenever the adapter has no rows.
            lv.setEmptyView(empty);

            //Setting FAB
            fab.attachToListView(lv);
            //Setting FAB
            fab.attachToListView(lv, new ScrollDirectionListener() {
                                      @Override
                                      public void onScrollDown() {
                                      }
                                      @Override
                                      public void onScrollUp() {
                                      }
                                  },new AbsListView.OnScrollListener() {
                                      @Override
                                      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                      }
                                      @Override
                                      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                      }
                                  }
            );
            // Opens ShowPOTUsers. When this screen was reached from a share from another app, the
            // shared file paths ride along and this screen finishes, so the share flow does not
            // return here.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), ShowPOTUsers.class);
                    // getIntent is the activity's launching intent, reached through the enclosing
                    // instance.
                    Intent receivedDataIntent = getIntent();
                    //Check if the request is an external share from Gallery, etc
                    String receivedAction = receivedDataIntent.getAction();
                    // A null action means a plain launch, so ShowPOTUsers opens with no file
                    // extras.
                    if (receivedAction != null) {
                        if (receivedAction.equals(Intent.ACTION_SEND)) {
                            //Getting the picture from external share..
                            Uri receivedUri = receivedDataIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                            // With ACTION_SEND but no EXTRA_STREAM Uri, nothing is started and the
                            // screen stays as it is.
                            if (receivedUri != null) {
                                //To get the file to upload after the use has chosen the pot groups..
                                String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                                // The query resolves the shared content Uri to a row of MediaStore
                                // columns; moveToFirst places the cursor on that single row before
                                // the column is read.
                                Cursor cursor = getContentResolver().query(receivedUri,
                                        filePathColumn, null, null, null);
                                cursor.moveToFirst();
                                // Only the DATA column, filePathColumn[1], is read; it holds the
                                // file path sent on as "single_url". A provider without that column
                                // gives no path.
                                int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                if (columnIndex >= 0) i.putExtra("single_url", cursor.getString(columnIndex));
                                cursor.close();

                                // Opens with the push down and push up animations, then finishes
                                // so the completed share does not return to this list.
                                startActivity(i);
                                overridePendingTransition(R.animator.anim_push_down,R.animator.anim_push_up);

                                //finish the share complete activity
                                finish();
                            }
                        } else if (receivedAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                            //Getting the picture from external share..
                            ArrayList<String> arrayList = new ArrayList<String>();
                            // Each ClipData item holds one shared Uri; its DATA path is appended
                            // in order, and items whose provider lacks that column are left out of
                            // the list.
                            ClipData clipData = receivedDataIntent.getClipData();
                            for(int iq=0;iq<clipData.getItemCount();iq++) {
                                ClipData.Item item = clipData.getItemAt(iq);
                                Uri selectedimages = item.getUri();

                                //To get the file to upload after the use has chosen the pot groups..
                                String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                                Cursor cursor = getContentResolver().query(selectedimages,
                                        filePathColumn, null, null, null);
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                if (columnIndex >= 0) arrayList.add(cursor.getString(columnIndex));
                                cursor.close();
                            }
                            // The whole path list travels as the "send_multiple" extra, possibly
                            // empty when no item had a DATA column.
                            i.putExtra("send_multiple",arrayList);
                            startActivity(i);
                            overridePendingTransition(R.animator.anim_push_up,R.animator.anim_push_down);
                            //finish the share complete activity
                            finish();
                        } else {
                            // Any other action, a launcher start included, opens ShowPOTUsers
                            // without extras and keeps this screen.
                            startActivity(i);
                            overridePendingTransition(R.animator.anim_push_up,R.animator.anim_push_down);
                        }
                    }
                    else {
                        startActivity(i);
                        overridePendingTransition(R.animator.anim_push_up,R.animator.anim_push_down);
                    }
                }
            });

            uid = new ArrayList<String>();
            // The database is read once here to fill the list; the refresh task below reads it
            // again every cycle.
            DatabaseHandler potDBHandler = new DatabaseHandler(getApplicationContext());

            //set data to List
            list = potDBHandler.fetchAllPOTGroups();

            //Sorting the list by creation date, newest first
            final Comparator<HashMap<String, String>> newestFirst = new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> pot2, HashMap<String, String> pot1) {
                    // The parameter names are swapped, so compare(a, b) returns b.cdate compared
                    // to a.cdate and the order is descending as text: for cdate "B" and "A", "B"
                    // sorts first. The result is newest first only when cdate text order matches
                    // time order.
                    return pot1.get("cdate").compareToIgnoreCase(pot2.get("cdate"));
                }
            };
            // The sort runs in place on the list the adapter will share, before the adapter is
            // created.
            Collections.sort(list, newestFirst);
            customAdapter = new CustomAdapter(ShowPOTGroups.this, list);
            setListAdapter(customAdapter);
            customAdapter.notifyDataSetChanged();
            lv.invalidate();


            //Timer handler for the onscreen pots refresh
            final Handler ghandler = new Handler();
            // The runnable reposts itself, so it runs every 5000 ms from the first run on, until the
            // screen is finishing or destroyed.
            ghandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops the cycle: returning here skips the repost below, so no further runs
                    // happen once the activity is finishing or destroyed.
                    if (isFinishing() || isDestroyed()) return;
                    DatabaseHandler Dbhandler = new DatabaseHandler(getApplicationContext());
                    //set data to List
                    list.clear();
                    // Clearing and refilling keeps the same list object that the adapter holds;
                    // assigning a new list would leave the adapter showing old rows.
                    list.addAll(Dbhandler.fetchAllPOTGroups());
                    Collections.sort(list, newestFirst);
                    customAdapter.notifyDataSetChanged();
                    // Reposting from inside run is what makes the refresh repeat; each run then
                    // takes place 5000 ms after the previous one.
                    ghandler.postDelayed(this, 5000);
                }
            }, 5000);

            //-----------Handling Long Press on Pot List -------------//
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // Reads the pot id from the pressed row and, in the " id" form, asks whether to
                // delete the pot locally and on the server. It returns false, so the event is not
                // consumed.
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // getItemAtPosition returns the row map, whose toString has the form
                    // "{name=Trip, id=12, cover=x}"; the id is parsed back out of that text.
                    String selected = lv.getItemAtPosition(position).toString();
                    // Splitting on ";" yields the whole string as one element unless a value
                    // contains a semicolon, so the loop normally runs once.
                    List<String> userdetails = new ArrayList<String>(Arrays.asList(selected.split(";")));
                    if (userdetails.size() > 0) {
                        for (int k = 0; k < userdetails.size(); k++) {
                            String user = userdetails.get(k);
                            // Splitting "{name=Trip, id=12, cover=x}" on "," gives "{name=Trip", "
                            // id=12" and " cover=x}", and each piece is split on "=" into key and
                            // value.
                            List<String> entries = new ArrayList<String>(Arrays.asList(user.split(",")));
                            for (int j = 0; j < entries.size(); j++) {
                                String entry = entries.get(j);
                                String[] parts = entry.split("=");
                                String part1 = parts[0];
                                String part2 = parts[1];
                                // The entries were already split on commas, so part2 has no ", "
                                // and idValue is just part2.
                                String idValue = part2.split(", ")[0];
                                String finalUserGID;
                                // When id is the map's first key, its key text is "{id"; this case
                                // only sets userGID and shows a toast, without any delete dialog.
                                if (part1.contentEquals("{id")) {
                                    userGID = idValue;
                                    Toast.makeText(ShowPOTGroups.this, "Long Pressed " + userGID, Toast.LENGTH_SHORT).show();
                                }
                                // For id in any later place the key text is " id" with a leading
                                // space, and when id is the last key its value ends with "}".
                                if (part1.contentEquals(" id")) {
                                    // The regex removes every "}", so "12}" becomes "12";
                                    // finalUserGID is captured by the delete task while userGID is
                                    // read when that task runs.
                                    finalUserGID = idValue.replaceAll("[}]*", "");
                                    userGID = idValue.replaceAll("[}]*", "");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Delete Pot")
                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        // Yes runs the delete in the background because it touches
                                        // both the database and the network; No only closes the
                                        // dialog.
                                        public void onClick(DialogInterface dialog, int id) {
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void... voids) {
                                                    DatabaseHandler databaseHandler = new DatabaseHandler(ShowPOTGroups.this);
                                                    UserFunctions userFunctions = new UserFunctions();
                                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                    String defaultEmail = preferences.getString("defaultEmail", "");
                                                    // The server-side gid is looked up from the local
                                                    // pot id first; the local delete follows, and the
                                                    // server call uses that looked-up gid.
                                                    String gid = databaseHandler.fetchPOTGId(userGID);
                                                    //Delete in the DB
                                                    databaseHandler.deletePot(finalUserGID);
                                                    //Delete in the Server
                                                    JSONObject json = userFunctions.deactivatePot(defaultEmail, gid);
                                                    // A success flag of 1 shows "Deleted" and any other
                                                    // number shows "Delete Failed"; either way the toast
                                                    // is posted to the UI thread since this runs in the
                                                    // background.
                                                    try {
                                                        if (json.getString("success") != null) {
                                                            String response = json.getString("success");
                                                            if (Integer.parseInt(response) == 1) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });

                                                            } else {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(getApplicationContext(), "Delete Failed", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        // JSON Error
                                                        e.printStackTrace();
                                                        Log.e("POT", e.toString());
                                                    }

                                                    // Runs whatever the server answered, so "Pot
                                                    // Deleted" appears even after a failed server call,
                                                    // and the screen is reopened to show the updated
                                                    // list.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(ShowPOTGroups.this, "Pot Deleted", Toast.LENGTH_SHORT).show();
                                                            //Update the Pots shown in the UI
                                                            Intent newIntent = new Intent(getApplicationContext(),ShowPOTGroups.class);
                                                            // CLEAR_TOP brings the existing pot list to the top
                                                            // of the task instead of stacking another copy over
                                                            // the screens above it.
                                                            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(newIntent);
                                                            overridePendingTransition(R.animator.anim_push_out,R.animator.anim_push_in);
                                                        }
                                                    });
                                                    return null;
                                                }
                                            }.execute();
                                        }
                                    }).setIcon(R.drawable.ic_launcher);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Opens ShowPOTDetails for the tapped pot with its id under "pot_id", adding any paths
         * shared in from another app, and finishes this screen whenever the launching intent
         * carries an action.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            // Shadows the activity field of the same name, so taps never change the id that the
            // long-press delete reads.
            String userGID = "";
            // Parses the same "{key=value, ...}" text of the row map as the long-press handler,
            // one comma-separated entry at a time.
            String selected = lv.getItemAtPosition(position).toString();
            List<String> userdetails = new ArrayList<String>(Arrays.asList(selected.split(";")));
            if (userdetails.size() > 0) {
                for (int k = 0; k < userdetails.size(); k++) {
                    String user = userdetails.get(k);
                    List<String> entries = new ArrayList<String>(Arrays.asList(user.split(",")));
                    for (int j = 0; j < entries.size(); j++) {
                        String entry = entries.get(j);
                        String[] parts = entry.split("=");
                        String part1 = parts[0];
                        String part2 = parts[1];
                        String idValue = part2.split(", ")[0];
                        // The "{id" form is the id as the map's first key, whose value carries no
                        // brace and is used as it stands.
                        if (part1.contentEquals("{id")) {
                            userGID = idValue;
                            // Built first with pot_id; a single shared file adds "single_url" to
                            // it, while a multiple share replaces it with a fresh intent below.
                            Intent i = new Intent(getApplicationContext(), ShowPOTDetails.class);
                            i.putExtra("pot_id", userGID);
                            Intent receivedIntent = getIntent();
                            //Check if the request is an external share from Gallery, etc
                            String receivedAction = receivedIntent.getAction();
                            // A null action is a plain start, so only pot_id is sent and the
                            // screen stays open.
                            if (receivedAction != null) {
                                if (receivedAction.equals(Intent.ACTION_SEND)) {
                                    //Getting the picture from external share..
                                    Uri receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                                    if (receivedUri != null) {
                                        //Got the picture from external share
                                        //To get the file to upload after the use has chosen the pot groups..
                                        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                                        Cursor cursor = getContentResolver().query(receivedUri,
                                                filePathColumn, null, null, null);
                                        cursor.moveToFirst();
                                        int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                        if (columnIndex >= 0) i.putExtra("single_url", cursor.getString(columnIndex));
                                        cursor.close();
                                    }
                                }
                                // Tested separately rather than as else-if; the two actions cannot
                                // both match, so at most one branch adds extras.
                                if (receivedAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                                    //Getting the picture from external share..
                                    ArrayList<String> arrayList = new ArrayList<String>();
                                    // The intent is rebuilt with only pot_id before the
                                    // "send_multiple" list is added.
                                    i = new Intent(getApplicationContext(), ShowPOTDetails.class);
                                    i.putExtra("pot_id", userGID);
                                    ClipData clipData = receivedIntent.getClipData();
                                    for (int iq = 0; iq < clipData.getItemCount(); iq++) {
                                        ClipData.Item item = clipData.getItemAt(iq);
                                        Uri selectedimages = item.getUri();

                                        //To get the file to upload after the use has chosen the pot groups..
                                        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                                        Cursor cursor = getContentResolver().query(selectedimages,
                                                filePathColumn, null, null, null);
                                        cursor.moveToFirst();
                                        int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                        if (columnIndex >= 0) arrayList.add(cursor.getString(columnIndex));
                                        cursor.close();

                                    }
                                    //Extract the strings for the potpics
                                    i.putExtra("send_multiple", arrayList);
                                }
                            }
                            // Started for every tap that found an id; the animation and the finish
                            // below follow the start.
                            startActivity(i);
                            overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                            // Any non-null action finishes this screen, a launcher MAIN action
                            // included, not only share actions.
                            if (receivedAction != null) {
                                finish();
                            }
                        }

                        // The " id" form is the id in a later place, where its value may end with
                        // the map's closing brace.
                        if (part1.contentEquals(" id")) {
                            // Removing "}" turns "12}" into "12" before it is passed on as pot_id.
                            userGID = idValue.replaceAll("[}]*", "");
                            Intent i = new Intent(getApplicationContext(), ShowPOTDetails.class);
                            i.putExtra("pot_id", userGID);
                            Intent receivedIntent = getIntent();
                            //Check if the request is an external share from Gallery, etc
                            String receivedAction = receivedIntent.getAction();
                            if (receivedAction != null) {
                                if (receivedAction.equals(Intent.ACTION_SEND)) {
                                    //Getting the picture from external share..
                                    Uri receivedUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                                    if (receivedUri != null) {
                                        //To get the file to upload after the use has chosen the pot groups..
                                        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                                        Cursor cursor = getContentResolver().query(receivedUri,
                                                filePathColumn, null, null, null);
                                        cursor.moveToFirst();
                                        int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                        if (columnIndex >= 0) i.putExtra("single_url", cursor.getString(columnIndex));
                                        cursor.close();
                                    }
                                }
                                // Same as the first form: the intent is rebuilt with pot_id and
                                // every ClipData item with a DATA column adds its path to
                                // "send_multiple".
                                if (receivedAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                                    //Getting the picture from external share..
                                    ArrayList<String> arrayList = new ArrayList<String>();
                                    i = new Intent(getApplicationContext(), ShowPOTDetails.class);
                                    i.putExtra("pot_id", userGID);
                                    ClipData clipData = receivedIntent.getClipData();
                                    for (int iq = 0; iq < clipData.getItemCount(); iq++) {
                                        ClipData.Item item = clipData.getItemAt(iq);
                                        Uri selectedimages = item.getUri();
                                        //To get the file to upload after the use has chosen the pot groups..
                                        String[] filePathColumn = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
                                        Cursor cursor = getContentResolver().query(selectedimages,
                                                filePathColumn, null, null, null);
                                        cursor.moveToFirst();
                                        int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                        if (columnIndex >= 0) arrayList.add(cursor.getString(columnIndex));
                                        cursor.close();
                                    }
                                    //Extract the strings for the potpics
                                    i.putExtra("send_multiple", arrayList);
                                }
                            }
                            // Same start, animation and finish rules as in the "{id" case above.
                            startActivity(i);
                            overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
                            if (receivedAction != null) {
                                finish();
                            }
                        }
                    }
                }
            } else {
                // Runs only when the split on ";" yields no elements.
                Toast.makeText(ShowPOTGroups.this, "Invalid Pot", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
