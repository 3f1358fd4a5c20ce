/*
 * Handles incoming GCM messages in an IntentService and turns them into notifications or local
 * database changes. onHandleIntent sorts by message type and extras. Send errors and
 * deleted-message reports become plain notices, an update extra gives an update notice, and an
 * orders extra gives an order notice. Otherwise the message text is parsed as JSON to add a new
 * pot or to flag a pot for sync. Plain, update and order notices share NOTIFICATION_ID, while sync
 * notices use the pot's local id, and the wake lock is released after handling.
 */
package com.tallenex.pot;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.tallenex.pot.common.DatabaseHandler;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock held for it by {@code GcmBroadcastReceiver}.
 */
public class GCMIntentService extends IntentService {
	/**
	 * Plain, update and order notices here, and the download notices in DownloadImages, all post
	 * under this id, so each one replaces the last.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "POT";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Filter messages based on message type; unknown types are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// A message without a message extra gets no notification.
				if (intent.hasExtra("message")) {
					String mess = intent.getStringExtra("message").toString();
					// update is checked before orders, so an intent carrying both is shown as an
					// update notice.
					if (intent.hasExtra("update")) {
						String VersionNameIntent = intent.getStringExtra(
								"update").toString();
						sendNotification(mess, VersionNameIntent);
					} else if(intent.hasExtra("orders")){
						String Order_ID = intent.getStringExtra("orders").toString();
						sendNotification(mess, Order_ID, true);
					}else {
						try {
							// Text that is not valid JSON throws here and is only logged.
							JSONObject jsondata = new JSONObject(mess);
							// Text without a success key is shown as a plain notice. With any
							// success other than 1, nothing is shown.
							if (jsondata.has("success")) {
								int success = jsondata.getInt("success");
								if (success == 1) {
									String message = jsondata
											.getString("message");
									String type = jsondata.getString("type");
									// A new pot is stored only if its global id is not already
									// known, so a repeated push for the same id changes nothing.
									if (message.equals("new")
											&& type.equals("new")) {
										JSONObject pot = jsondata
												.getJSONObject("pot");
										String pot_global_id = pot
												.getString("pot_global_id");
										String pot_global_name = pot
												.getString("pot_global_name");
										String pot_admin_id = pot
												.getString("pot_admin_id");
										JSONObject potUser = pot.getJSONObject("pot_users");
										String pot_users = potUser.getString("pot_users");
										// pot_users arrives as a bracketed string: "[u1, u2]"
										// loses its brackets and splits on commas plus any spaces
										// into u1 and u2. "[]" gives one empty string.
										String potsplit = pot_users.replace("[","");
										String potsplit2 = potsplit.replace("]","");
										List<String> splitUsers = Arrays.asList(potsplit2.split(",\\s*"));
										ArrayList<String> userList = new ArrayList<String>();
										for(int i=0;i<splitUsers.size();i++){
											userList.add(splitUsers.get(i));
										}
										DatabaseHandler dbh = new DatabaseHandler(
												this);
										Boolean isExist = dbh
												.isPotExist(pot_global_id);
										if (!isExist) {
											// Only the pot name is URL-decoded as UTF-8; the ids
											// and user list are stored as received.
											dbh.addGroup(URLDecoder.decode(pot_global_name, "utf-8"),userList,pot_global_id,pot_admin_id,this);
											sendNotification("New Pot added");
										}
									}
									if (message.equals("sync")
											&& type.equals("sync")) {
										String potGID = jsondata.getString("sync_pot_id");
										// Decoded before it is used in the notification title.
										String potNAME=URLDecoder.decode(jsondata.getString("sync_pot_name"), "utf-8");
										sendSyncNotification(potGID, potNAME);
										DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext());
										// The flag is written after the notice has been posted.
										databaseHandler.addSyncFlag(potGID, 1);
									}
								}
							} else {
								sendNotification(mess);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.

	private void sendSyncNotification(String Gid,String potName) {
		// Posts a notice that opens ShowPOTDetails with pot_id set to the pot's local id and
		// sync_this set to true. That local id serves as both the notification id and the
		// PendingIntent request code, so each pot keeps its own notice, and FLAG_UPDATE_CURRENT
		// refreshes its extras.
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent;
		DatabaseHandler dbDatabaseHandler1 = new DatabaseHandler(getApplicationContext());
		notificationIntent= new Intent(getApplicationContext(), ShowPOTDetails.class);
		int LId=dbDatabaseHandler1.fetchPOTLId(Gid);
		int notifyId = LId;
		notificationIntent.putExtra("pot_id",String.valueOf(LId));
		notificationIntent.putExtra("sync_this",true);
		PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		DatabaseHandler dbDatabaseHandler = new DatabaseHandler(getApplicationContext());
		dbDatabaseHandler.fetchPOTDetails(Gid);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_check_white_24dp)
				.setContentTitle(potName.replaceAll("_", " ") + " Pot")
				.setVibrate(new long[]{100,100})
				.setLights(0xFF00FF00, 1000, 1000);
				// Starts at 0 on each call, so the number shown is 1 every time.
				int numMessages = 0;
		numMessages++;
		mBuilder.setNumber(numMessages).setStyle(new NotificationCompat.BigTextStyle()
				.bigText(potName.replaceAll("_", " ") + " has new Content"))
				.setTicker(potName.replaceAll("_", " ") + " has new content")
				.addAction(R.drawable.ic_sync_white_18dp, "Sync", contentIntent)
				.setCategory(Notification.CATEGORY_MESSAGE)
				.setColor(getResources().getColor(R.color.potAccent))
				.setContentText("New memories received from members.");
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * Plain notice that opens ShowPOTGroups.
	 */
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Used only as the PendingIntent request code; the notice posts under NOTIFICATION_ID.
		int notifyId = 1;
		PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId,
				new Intent(this, ShowPOTGroups.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_white_notification)
				.setContentTitle("POT")
				.setVibrate(new long[]{500, 500,500,500,500})
				.setLights(0xFF00FF00, 1000, 1000);
		int numMessages = 0;
		numMessages++;
		mBuilder.setNumber(numMessages).setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
				.setColor(getResources().getColor(R.color.potAccent))
				.setContentText(msg);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Update notice titled with the update extra; tapping it opens UpdateApplication.
	 */
	private void sendNotification(String msg, String version) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code only; the notice still replaces whatever is under NOTIFICATION_ID.
		int notifyId = 120987;
		PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId,
				new Intent(this, UpdateApplication.class), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_white_notification)
				.setContentTitle("POT Update " + version)
				.setVibrate(new long[]{200, 200,200,200,200})
				.setLights(0xFF00FF00, 1000, 1000)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setColor(getResources().getColor(R.color.potAccent))
				.setContentText(msg);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	/**
	 * Order notice with the order id in the title. It posts under NOTIFICATION_ID, the same slot as
	 * the other plain notices.
	 */
	private void sendNotification(String msg, String order,boolean stat) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A request code of 12 keeps this PendingIntent separate from the plain notice's, even
		// though both open ShowPOTGroups.
		int notifyId = 12;
		PendingIntent contentIntent = PendingIntent.getActivity(this, notifyId,
				new Intent(this, ShowPOTGroups.class), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_white_notification)
				.setContentTitle("POT " + order)
				.setVibrate(new long[]{500, 500,500,500,500})
				.setLights(0xFF00FF00, 1000, 1000);
		int numMessages = 0;
		numMessages++;
		mBuilder.setNumber(numMessages).setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
				.setContentText(msg);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
