/*
 * Shows one pot, identified by the pot_id extra: its name from the local database, a comma-joined
 * member list and a thumbnail for each file in its folder under pot2 on external storage. File
 * paths passed in single_url or send_multiple are added to the database upload queue. uploadQueue
 * then posts each queued entry base64-encoded to the upload endpoint, records the returned link
 * and copies the file into the pot folder under the server's filename. The pot is downloaded from
 * the server when the sync_this extra is true or its stored sync flag is 1. Background work runs
 * as AsyncTasks on the thread pool, and every folder path goes through potFolder.
 */
package com.tallenex.pot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.JSONParser;
import com.tallenex.pot.user.ShowPOTUsers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pot: its name, members and photos (the files in pot2/<pot name>/). Shared files are queued
 * and uploaded to the pot; syncPots downloads the photos of every local pot.
 */
public class ShowPOTDetails extends ActionBarActivity {
    private static final String UPLOAD_URL = "https://api.example/imgUpload/v1/uploadImage.php";
    private static final String POT_IMAGES_URL = "https://api.example/imgUpload/v1/getPotImages.php";

    /**
     * The local row id from the pot_id extra; potName and potGlobalId are looked up from it in
     * onCreate and then drive the folder, the title and the server calls.
     */
    String potId;
    String potName = "";
    String potGlobalId = "";
    LinearLayout photosLayout;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_potdetails);
        potId = getIntent().getStringExtra("pot_id");
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        potName = db.fetchPOTDetails(potId);
        potGlobalId = db.fetchPOTGId(potId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // Underscores are shown as spaces only in the title; the folder path uses the stored name
        // unchanged.
        getSupportActionBar().setTitle(potName.replaceAll("_", " "));

        String members = "";
        ArrayList<HashMap<String, String>> users = db.fetchPOTUsers(potId);
        for (int i = 0; i < users.size(); i++) {
            // The separator goes before every name except the first, so the names A, B and C give
            // "A, B, C", and no users give an empty string.
            members = members + (i > 0 ? ", " : "") + users.get(i).get("name");
        }
        TextView textMembers = (TextView) findViewById(R.id.textViewMembers);
        textMembers.setText(members);

        photosLayout = (LinearLayout) findViewById(R.id.linearLayoutPhotos);
        // Shows what is on disk now; the upload and the sync below refresh the thumbnails again
        // when they finish.
        showPhotos();

        //Files shared into this pot go to the upload queue first
        ArrayList<String> paths = new ArrayList<String>();
        // single_url wins when both extras are present; send_multiple is read as an ArrayList of
        // path strings, hence the unchecked cast.
        if (getIntent().hasExtra("single_url")) {
            paths.add(getIntent().getStringExtra("single_url"));
        } else if (getIntent().hasExtra("send_multiple")) {
            paths = (ArrayList<String>) getIntent().getExtras().get("send_multiple");
        }
        // The list is empty when neither extra is set, so simply opening the pot queues nothing
        // and starts no upload.
        if (!paths.isEmpty()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String driveId = preferences.getString("POT_DRIVE_FOLDER_ID_2", "");
            String email = preferences.getString("defaultEmail", "");
            for (String path : paths) {
                // uploadQueue later writes "1", the server link and "1" into the same argument
                // positions that get "0", "" and "0" here.
                db.addToUploadQueue(path, driveId, email, "0", "", new File(path).getName(), "0", potName, potGlobalId);
            }
            uploadQueue();
        }

        // The extra forces a sync; otherwise the stored flag for potGlobalId decides, and
        // syncThisPot sets it back to 0 after downloading.
        if (getIntent().getBooleanExtra("sync_this", false) || db.fetchSyncFlag(potGlobalId) == 1) {
            syncThisPot();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_potdetails, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the member picker in add mode for this pot's global id; all other items go to the
        // default handling.
        if (item.getItemId() == R.id.action_add_members) {
            Intent intent = new Intent(getApplicationContext(), ShowPOTUsers.class);
            intent.putExtra("add_more_users", true);
            intent.putExtra("pot_global_id", potGlobalId);
            startActivity(intent);
            overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One thumbnail per file in the pot's folder, in name order.
     */
    void showPhotos() {
        // Cleared first so that the calls after an upload or a sync don't duplicate thumbnails.
        photosLayout.removeAllViews();
        File myDir = potFolder(potName);
        // listFiles gives null when the folder does not exist yet or cannot be listed, and the
        // layout then stays empty.
        File[] files = myDir == null ? null : myDir.listFiles();
        if (files == null) {
            return;
        }
        // File compares by path, so within one folder this sorts by file name.
        Arrays.sort(files);
        for (File file : files) {
            // Subfolders are skipped.
            if (file.isFile()) {
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setTag(file.getAbsolutePath());
                // Decoded on the UI thread one file at a time; a file that won't decode gets a
                // null bitmap and leaves an empty 300-pixel row.
                imageView.setImageBitmap(BitmapLoader.loadBitmap(file.getAbsolutePath(), 250, 250));
                photosLayout.addView(imageView);
            }
        }
    }

    /**
     * Uploads every queued file (of any pot), records the link the server gives and copies the
     * file into its pot's folder under the name the server stored it as.
     */
    void uploadQueue() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                ArrayList<HashMap<String, String>> queue = db.fetchUploadQueue();
                for (HashMap<String, String> item : queue) {
                    // picturedata holds the local file path that was given to addToUploadQueue.
                    String path = item.get("picturedata");
                    File file = new File(path);
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The whole file is read into memory and sent as a single base64 field
                        // without line breaks (NO_WRAP).
                        copy(new FileInputStream(file), bytes);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("u_g_email", item.get("u_g_email")));
                        params.add(new BasicNameValuePair("pot_global_id", item.get("pot_global_id")));
                        params.add(new BasicNameValuePair("pot_name", item.get("pot_name")));
                        params.add(new BasicNameValuePair("filename", file.getName()));
                        params.add(new BasicNameValuePair("image", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
                        JSONObject json = new JSONParser().makeHttpRequest(UPLOAD_URL, "POST", params);
                        // getInt throws JSONException when success is missing; the catch below
                        // logs that like any other failure, and the loop moves on to the next
                        // item.
                        if (json != null && json.getInt("success") == 1) {
                            db.updateUploadLinks(Integer.parseInt(item.get("id")), path, item.get("driveid"), item.get("u_g_email"), "1",
                                    json.getString("link"), file.getName(), "1", item.get("pot_name"), item.get("pot_global_id"));
                            File myDir = potFolder(item.get("pot_name"));
                            if (myDir != null) {
                                myDir.mkdirs();
                                // Only the last path segment of the server's filename is kept, so
                                // a name such as a/b.jpg is saved as b.jpg inside the pot folder.
                                copy(new FileInputStream(file), new FileOutputStream(new File(myDir, new File(json.getString("filename")).getName())));
                            }
                        } else {
                            Log.e("POT", "Upload failed: " + path);
                        }
                    } catch (IOException e) {
                        Log.e("POT", e.toString());
                    } catch (JSONException e) {
                        Log.e("POT", e.toString());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after every queued item has been tried, so newly copied
                // files appear.
                showPhotos();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads this pot's photos, then clears its sync flag.
     */
    void syncThisPot() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                downloadPotImages(potGlobalId, potName);
                // The flag is cleared even when the download failed or was partial, because
                // downloadPotImages only logs its errors.
                new DatabaseHandler(getApplicationContext()).addSyncFlag(potGlobalId, 0);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showPhotos();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the photos of every local pot, then sets "potsyncinprogress" back to false. Uses
     * only the given context, so it also works on an instance made with new ShowPOTDetails().
     */
    public void syncPots(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The gid and name of each pot row feed downloadPotImages one pot at a time, in
                // the order that fetchAllPOTGroups returns them.
                ArrayList<HashMap<String, String>> pots = new DatabaseHandler(context).fetchAllPOTGroups();
                for (HashMap<String, String> pot : pots) {
                    downloadPotImages(pot.get("gid"), pot.get("name"));
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Reset after every pot has been tried, whether or not any download worked.
                editor.putBoolean("potsyncinprogress", false);
                editor.commit();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks the server for one pot's images and saves each one missing from pot2/<pot name>/.
     * Blocking; call off the UI thread.
     */
    private static void downloadPotImages(String potGlobalId, String potName) {
        File myDir = potFolder(potName);
        if (myDir == null) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("pot_global_id", potGlobalId));
        // Only the pot's global id is sent; the reply is read as success plus an images array of
        // objects with filename and serverpath.
        JSONObject json = new JSONParser().makeHttpRequest(POT_IMAGES_URL, "POST", params);
        if (json == null) {
            Log.e("POT", "No Response Received");
            return;
        }
        try {
            if (json.getInt("success") == 1) {
                // The folder is created only on a successful reply, so a failed request creates
                // nothing on disk.
                myDir.mkdirs();
                JSONArray images = json.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    // Only the last segment of filename is kept, and files that already exist are
                    // skipped, so images are matched by name alone and a changed image with an old
                    // name is not fetched again.
                    File img = new File(myDir, new File(image.getString("filename")).getName());
                    if (!img.exists()) {
                        try {
                            HttpURLConnection connection = (HttpURLConnection) new URL(image.getString("serverpath")).openConnection();
                            // Copies the response body straight into the target file, using the
                            // connection's default settings.
                            copy(connection.getInputStream(), new FileOutputStream(img));
                        } catch (IOException e) {
                            // A partial file would count as downloaded next time
                            img.delete();
                            Log.e("POT", e.toString());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("POT", e.toString());
        }
    }

    /**
     * pot2/<pot name>/, or null when the name leads outside pot2.
     */
    private static File potFolder(String potName) {
        // For example, the name Trip gives <external storage>/pot2/Trip; a name such as ../x
        // points above pot2, and every caller treats a null result as nothing to do.
        File baseDir = new File(Environment.getExternalStorageDirectory().toString() + "/pot2");
        File myDir = new File(baseDir, potName);
        if (DownloadImages.isWithin(baseDir, myDir)) {
            return myDir;
        }
        Log.e("POT", "Invalid pot folder: " + potName);
        return null;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1 and then closes both streams, so callers
        // hand in fresh streams they don't use again.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Decodes image files scaled down to about the size asked for.
     */
    public static class BitmapLoader {

        /**
         * The file at path, sampled down by powers of two while it stays at least width x height;
         * null when it can't be read.
         */
        public static Bitmap loadBitmap(String path, int width, int height) {
            if (!new File(path).canRead()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // A bounds-only decode leaves the width or height non-positive when BitmapFactory
            // cannot read the file as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int inSampleSize = 1;
            // Doubles while one more halving still meets both limits. For 4000x3000 at 250x250: 2
            // gives 2000x1500, 4 gives 1000x750 and 8 gives 500x375, while 16 would give 250x187,
            // below 250, so 8 is used.
            while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
            // The second decode, now with the chosen sample size, returns the real bitmap.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
