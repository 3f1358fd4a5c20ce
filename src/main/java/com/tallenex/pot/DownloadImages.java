/*
 * Fetches a list of image records from a server as JSON and saves each image under a pot2 folder
 * on external storage, then asks the media scanner to index it. On start the activity reads the
 * server host from the default shared preferences and runs downloadImage. That method works
 * through the whole list one file at a time on an AsyncTask thread, updating a status TextView and
 * posting a notification after the last entry. downloadImages instead POSTs a pot's id, name and
 * user to a given URL and starts one thread per file, saving into a per-pot subfolder that
 * isWithin checks. The loop index i is an activity field that the posted UI-thread runnables also
 * read.
 */
package com.tallenex.pot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.tallenex.pot.common.JSONParser;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadImages extends Activity {
    private static String urlPath = "/imgUpload/list_files.php";

    /**
     * JSON keys: the response's array of entries, then each entry's file name and server path.
     */
    private static String TAG_IMAGES = "images";
    private static String TAG_FILE = "filename";
    private static String TAG_PATH = "serverpath";
    /**
     * Loop index for both download loops. Runnables posted to the UI thread read this field when
     * they run, not the value it had when they were posted.
     */
    int i;
    TextView textStatus;
    String ipPath;
    /**
     * Set from the response's "pot" key in downloadImages. The download threads and the completion
     * toast read this field at run time, not a copy.
     */
    String potFolder = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_image);
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification posted under id 76543210 when this screen opens.
        notificationManager.cancel(76543210);
        textStatus = (TextView) findViewById(R.id.textViewDownload);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        ipPath = sharedPref.getString("potServerPref", "127.0.0.1:8787");
        // The fetch runs on the thread pool, so onCreate returns without waiting for it.
        downloadImage();
    }

    /**
     * Requests the image list for one pot by POSTing g_pot_id, g_pot_name and g_pot_user to
     * SyncURL, then downloads each listed file into pot2/<pot>/. Each file gets its own new
     * Thread, so the last-entry notification is posted once the last thread has been started, not
     * once the downloads end.
     */
    public void downloadImages(final String GlobalPotId, final String GlobalPotName, final String SyncURL, final String PotUser) {

        new AsyncTask<Void, Void, JSONObject>() {

            protected JSONObject doInBackground(Void... params) {

                List<NameValuePair> parmeters = new ArrayList<NameValuePair>();
                parmeters.add(new BasicNameValuePair("g_pot_id", GlobalPotId));
                parmeters.add(new BasicNameValuePair("g_pot_name", GlobalPotName));
                parmeters.add(new BasicNameValuePair("g_pot_user", PotUser));
                JSONParser jparser = new JSONParser();
                // A null result leads to the No Response Received toast.
                JSONObject json = jparser.makeHttpRequest(SyncURL, "POST", parmeters);
                if(json==null)
                {runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No Response Received", Toast.LENGTH_LONG).show();
                    }
                });
                }else {
                    // Entries are handled only when this test passes; otherwise the same No
                    // Response Received toast is shown.
                    try {if (json.get("success") == Integer.valueOf(1)) {

                        JSONArray images = json.getJSONArray(TAG_IMAGES);
                        for (i = 0; i < images.length();) {

                            JSONObject file = images.getJSONObject(i);
                            final String fileName = file.getString(TAG_FILE);
                            final String path = file.getString(TAG_PATH);
                            // Read again for every entry, so all files from one response go to the
                            // same folder.
                            potFolder = json.getString("pot");
                            // Each file gets its own thread, so downloads run in parallel and
                            // finish in no fixed order. The media scan follows each download.
                            final String stringPath = Environment.getExternalStorageDirectory() + "/pot2/" + potFolder + "/" + new File(fileName).getName();
                            // The thread downloads before it scans, so the scanner sees the saved
                            // file. getImage returns without writing when the folder fails
                            // isWithin or the file already exists.
                            Runnable r = new Runnable() {
                                public void run() {
                                    getImage(fileName, path, potFolder);
                                    new MyMediaScannerConnectionClient(getApplicationContext(), new File(stringPath), null);
                                }
                            };
                            Thread t = new Thread(r);
                            t.start();
                            Log.e("POT", "I value = " + i + "/" + images.length());
                            // True for the last entry; with 3 images this is i == 2. An empty
                            // array skips the loop, so no toast or notification is posted.
                            if (i == images.length() - 1) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "" + potFolder + " Loaded", Toast.LENGTH_LONG).show();
                                        NotificationManager mNotificationManager;
                                        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(getApplicationContext())
                                                        .setSmallIcon(R.drawable.ic_launcher)
                                                        .setContentTitle("POT")
                                                        .setVibrate(new long[]{0, 100, 200, 300, 400, 500})
                                                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound))
                                                        .setContentText("" + potFolder + " loaded with fresh memories");
                                        mBuilder.setAutoCancel(true);
                                        // Uses the id the push notifications use, so it replaces
                                        // whichever of those is showing.
                                        mNotificationManager.notify(GCMIntentService.NOTIFICATION_ID, mBuilder.build());
                                    }
                                });
                            }
                            // The for header has no update clause, so i advances here, after the
                            // last-entry test.
                            i = i + 1;
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "No Response Received", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A missing key or wrong type in any entry ends the loop. Threads that have
                    // already started keep running.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DownloadImages.this)
                                    .setTitle("JSON Error")
                                    .setMessage("Image download failed");
                            alertDialogBuilder.show();
                        }
                    });
                }}
                // All results are reported from inside doInBackground through runOnUiThread, so
                // the return value goes unused.
                return null;
            }

            ;
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }



    public void downloadImage() {

        new AsyncTask<Void, Void, JSONObject>() {

            protected JSONObject doInBackground(Void... params) {

                JSONParser jparser = new JSONParser();
                String fullPath = "http://" + ipPath + urlPath;
                List<NameValuePair> params1 = new ArrayList<>();

                // Sent with an empty parameter list.
                JSONObject json = jparser.makeHttpRequest(fullPath, "GET", params1);
                if(json==null)
                {runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "No Response Received", Toast.LENGTH_LONG).show();
                    }
                });
                }else {
                    try {
                        // No success key is checked on this path; a response without an images
                        // array leads to the JSON Error dialog.
                        JSONArray images = json.getJSONArray(TAG_IMAGES);
                        for (i = 0; i < images.length(); ) {

                            JSONObject file = images.getJSONObject(i);
                            String fileName = file.getString(TAG_FILE);
                            String path = file.getString(TAG_PATH);
                            // Blocks until this file is saved or has failed, and only then is
                            // progress posted.
                            getImage(fileName, path);
                            Log.e("POT", "I value = " + i + "/" + images.length());
                            final int Total = images.length();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Runs later on the UI thread and reads the field i at that
                                    // time, so the count shown depends on how far the loop has
                                    // moved since posting.
                                    int k = i - 1;
                                    textStatus.setText("Syncing ... " + k + "/" + Total + ".");
                                }
                            });

                            // Tested after the last file's getImage call has returned, so this
                            // notice follows the actual downloads.
                            if (i == images.length() - 1) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Sync Complete", Toast.LENGTH_LONG).show();
                                        NotificationManager mNotificationManager;
                                        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(getApplicationContext())
                                                        .setSmallIcon(R.drawable.ic_launcher)
                                                        .setContentTitle("POT")
                                                        .setVibrate(new long[]{0, 100, 200, 300, 400, 500})
                                                        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound))
                                                        .setContentText("Pot Sync Complete");
                                        mBuilder.setAutoCancel(true);
                                        // Uses the same id as GCMIntentService notices, replacing
                                        // whichever one is showing.
                                        mNotificationManager.notify(GCMIntentService.NOTIFICATION_ID, mBuilder.build());
                                        textStatus.append("\n Sync Completed. \n Total = " + Total + " Images Synced");
                                    }
                                });
                            }
                            // The same path getImage(String, String) writes to: pot2 plus the last
                            // name segment of filename.
                            String stringPath = Environment.getExternalStorageDirectory() + "/pot2/" + new File(fileName).getName();
                            File setfile;
                            setfile = new File(stringPath);
                            // The scan runs asynchronously, and the client disconnects itself once
                            // the scan completes.
                            new MyMediaScannerConnectionClient(getApplicationContext(), setfile, null);
                            i = i + 1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DownloadImages.this)
                                        .setTitle("JSON Error")
                                        .setMessage("Image download failed");
                                alertDialogBuilder.show();
                            }
                        });
                    }
                }
                return null;
            }

            ;
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Saves one image as pot2/<last segment of filename> unless a file of that name already
     * exists. A serverpath that does not start with http is not used as the URL; the file is
     * fetched from uploadedImages on the preferred host instead. Otherwise serverpath is the URL.
     * The copy reads and writes one byte per call.
     */
    private void getImage(String filename, String path) {
        String filename1 = new File(filename).getName();
        File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/pot2");
        // The mkdirs result is unchecked. If the folder can't be made, opening the output stream
        // throws and the error is logged.
        myDir.mkdirs();

        File img = new File(myDir, filename1);
        // Any existing file, even one left incomplete, is not fetched again.
        if (!img.exists()) {
            try {
                URL imageUrl;
                HttpURLConnection URLconnection;
                InputStream in;
                FileOutputStream out;
                int buf;

                // Read fresh from preferences here, not taken from ipPath.
                String ip = PreferenceManager.getDefaultSharedPreferences(this).getString("potServerPref", "127.0.0.1:8787");
                if (!path.startsWith("http")) {
                    try {
                        // Uses filename as given, while the saved file keeps only the last
                        // segment: a/b.jpg is fetched from .../uploadedImages/a/b.jpg and saved as
                        // pot2/b.jpg.
                        imageUrl = new URL("http://" + ip + "/imgUpload/uploadedImages/" + filename);
                        URLconnection = (HttpURLConnection) imageUrl.openConnection();
                        URLconnection.setDoInput(true);
                        // This connection is only opened; the bytes come from a separate stream
                        // opened by openStream.
                        URLconnection.connect();
                        int ContentLength = URLconnection.getContentLength();
                        in = imageUrl.openStream();
                        out = new FileOutputStream(img);

                        while ((buf = in.read()) != -1) {
                            out.write(buf);
                        }

                        out.flush();
                        out.close();
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("POT", e.toString());
                        // Deleting the partial file lets a later call retry, since the exists
                        // check would otherwise skip it.
                        img.delete();
                    }
                }
                else {
                    // An absolute serverpath is fetched as given. Errors here reach the outer
                    // catches, which log them and remove a partly written file.
                    imageUrl = new URL(path);
                    URLconnection = (HttpURLConnection) imageUrl.openConnection();
                    URLconnection.setDoInput(true);
                    URLconnection.connect();
                    int ContentLength = URLconnection.getContentLength();
                    in = imageUrl.openStream();
                    out = new FileOutputStream(img);

                    while ((buf = in.read()) != -1) {
                        out.write(buf);
                    }

                    out.flush();
                    out.close();
                    in.close();
                }

            } catch (MalformedURLException e1) {
                // new URL fails before the output file is opened, so there is nothing to remove.
                Log.e("POT", e1.toString());
            } catch (IOException e) {
                Log.e("POT", e.toString());
                img.delete();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("POT", e.toString());
            }
        }
    }

    /**
     * Per-pot variant used by downloadImages. It saves to pot2/<PotName>/<name> and refuses a
     * PotName whose canonical path leaves pot2, such as ../x. Only a serverpath starting with http
     * is fetched; any other value returns without writing. IO and other failures are also sent to
     * Crashlytics.
     */
    private void getImage(String filename, String path,String PotName) {
        String filename1 = new File(filename).getName();
        File baseDir = new File(Environment.getExternalStorageDirectory().toString() + "/pot2");
        File myDir = new File(baseDir, PotName);
        if (!isWithin(baseDir, myDir)) {
            Log.e("POT", "Invalid pot folder: " + PotName);
            return;
        }
        myDir.mkdirs();
        // Create a name for the saved image
        File img = new File(myDir, filename1);
        if (!img.exists()) {
            try {
                URL imageUrl;
                HttpURLConnection URLconnection;
                InputStream in;
                FileOutputStream out;
                int buf;

                if (path.startsWith("http")) {
                    imageUrl = new URL(path);
                    URLconnection = (HttpURLConnection) imageUrl.openConnection();
                    URLconnection.setDoInput(true);
                    URLconnection.connect();
                    int ContentLength = URLconnection.getContentLength();
                    in = imageUrl.openStream();
                    out = new FileOutputStream(img);

                    while ((buf = in.read()) != -1) {
                        out.write(buf);
                    }

                    out.flush();
                    out.close();
                    in.close();
                }


            } catch (MalformedURLException e1) {
                Log.e("POT", e1.toString());
            } catch (IOException e) {
                Log.e("POT", e.toString());
                Crashlytics.logException(e);
                // Deleting the partial file lets the exists check allow a retry later.
                img.delete();
            } catch (Exception e) {
                Log.e("POT", e.toString());
                Crashlytics.logException(e);
            }
        }

    }


    /**
     * Returns true when dir, once resolved by getCanonicalPath, is base itself or lies beneath it.
     * Adding the separator to the prefix test keeps a sibling such as pot2x from matching a base
     * of pot2. If either path can't be resolved, the result is false.
     */
    static boolean isWithin(File base, File dir) {
        try {
            String basePath = base.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            return dirPath.equals(basePath) || dirPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Connects to the media scanner when constructed, scans one file once connected, and
     * disconnects after that scan completes. Callers keep no reference to it.
     */
    final class MyMediaScannerConnectionClient implements
            MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConn;
        private String mFilename;
        /**
         * Never assigned, so scanFile receives null as the MIME type.
         */
        private String mMimetype;

        public MyMediaScannerConnectionClient(Context ctx, File file,
                                              String mimetype) {
            mFilename = file.getAbsolutePath();
            mConn = new MediaScannerConnection(ctx, this);
            mConn.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // Runs once the connection is up, so the scan can't start earlier.
            mConn.scanFile(mFilename, mMimetype);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mConn.disconnect();
        }
    }

}
