/*
 * Signs the user in with a Google Play services client using the Plus API, copies the signed-in
 * person's profile into the string and int fields, and then syncs that profile with the app's
 * server and local database. The lifecycle callbacks connect the client. onConnected fills the
 * fields and starts isUserExist, which either stores the user locally or chains RegisterUser to
 * create the account on the server and then store it. On a first run, a parallel referral check
 * picks the next screen; otherwise the proceed button leads on. The "firstTime" and "defaultEmail"
 * default preferences and the profile fields are shared between the UI thread and the background
 * tasks.
 */
package com.tallenex.pot;

import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallenex.pot.common.AlertDialogManager;
import com.tallenex.pot.common.DatabaseHandler;
import com.tallenex.pot.common.FeedReaderContract;
import com.tallenex.pot.common.NetworkUtil;
import com.tallenex.pot.common.UserFunctions;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGoogleAPIClient extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, ResultCallback<People.LoadPeopleResult>, GoogleApiClient.OnConnectionFailedListener  {
	
    /**
     * Request code passed to startIntentSenderForResult in onConnectionFailed and matched in
     * onActivityResult, which ignores results carrying any other request code.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * True while a resolution intent is on screen, so a second failure callback does not launch
     * another one. It is cleared when an account is picked (onActivityResult), by the sign-in
     * button, or straight away if sending the intent throws.
     */
    private boolean mIntentInProgress;
    /**
     * Set when sign-in is started from onClick and cleared in onConnected.
     */
    private boolean mSignInClicked;
    private View mSignOutButtons;
    private GoogleApiClient mGoogleApiClient;
    private SignInButton mPlusSignInButton;
    ProgressBar progressBar;
    /**
     * Read once in onCreate from "firstTime", which defaults to true. It decides whether the
     * sign-out button is shown, where the proceed button leads and whether onConnected runs the
     * referral check.
     */
    boolean first;
    Button mSignOut,mProceed;
    /**
     * Starts true and is overwritten by the background connectivity check. On the first start,
     * onStart and onResume read it before that check has reported, so they connect anyway; a
     * failed check is then shown by the dialog in the task's onPostExecute.
     */
    boolean iactive = true;

    

	/**
	 * Acts on two view ids. Sign-in starts a connect unless one is already running. Sign-out
	 * clears the default account, then disconnects and connects again, so the client starts over
	 * without a chosen account.
	 */
	public void onClick(View v)
    {
        if (v.getId() == R.id.plus_sign_in_button && !mGoogleApiClient.isConnecting())
        {
                mSignInClicked = true;
                mGoogleApiClient.connect();

        }
        if (v.getId() == R.id.plus_sign_out_button) {
            if (mGoogleApiClient.isConnected()) 
            {
            	Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            	mGoogleApiClient.disconnect();
            	mGoogleApiClient.connect();
            }
        }
    }
	
	public boolean isConnected()
	{
		return mGoogleApiClient.isConnected();
	}
	
	/**
	 * Same steps as the sign-out branch of onClick; does nothing when the client is not connected.
	 */
	public void logoutUser()
	{
				
        if (mGoogleApiClient.isConnected()) 
        {
        	Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        	mGoogleApiClient.disconnect();
        	mGoogleApiClient.connect();
        }
        
		
	}
	/**
	 * Profile fields written by onConnected and read by isUserExist and RegisterUser on worker
	 * threads. A value missing from the profile is stored as null, and the display, family and
	 * given names are URL-encoded.
	 */
	String u_g_id,u_g_email,u_g_display_name,u_g_object_type,u_g_gender,u_g_language,
			u_g_places_lived,u_g_name_familyname,u_g_name_givenname,u_g_verified,u_g_profile_coverphoto_url,
			u_g_profile_coverphoto_layout,u_g_profile_coverphoto_topimage_offset,u_g_profile_coverphoto_leftimage_offset,
			u_g_birthday,u_g_age_range,u_g_plus_url,u_g_relationship_status,u_g_phone,u_g_profile_image_url;
	/**
	 * Both stay 0 when there is no cover, no cover photo, or the photo lacks either dimension.
	 */
	int u_g_profile_coverphoto_width,u_g_profile_coverphoto_height;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register);
		
		// The connectivity check runs on the thread pool so the network probe stays off the UI
		// thread. onPostExecute already runs on the UI thread, so runOnUiThread there only posts
		// the dialog.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(!iactive)
						{
			            	AlertDialogManager alertDialogManager = new AlertDialogManager();
							alertDialogManager.showInternetAlertDialog(UserGoogleAPIClient.this, "No Internet Connectivity",
									"Please connect to a working Internet Conncetion to proceed further.", false);
						}
					}
					
				});
						
				
			}
			@Override
			protected Void doInBackground(Void... params) {
				iactive = NetworkUtil.hasActiveInternetConnection(UserGoogleAPIClient.this);
				return null;
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// One font loaded from assets is applied to the info text, the proceed button and the
		// sign-out button.
		Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		progressBar = (ProgressBar)findViewById(R.id.login_progress);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	first = pref.getBoolean("firstTime", true);
		mPlusSignInButton = (SignInButton) findViewById(R.id.plus_sign_in_button);
		TextView infoText = (TextView)findViewById(R.id.textView7);
		infoText.setTypeface(custom_font);
		mSignOutButtons = findViewById(R.id.plus_sign_out_buttons);
		mProceed = (Button)findViewById(R.id.btn_proceed);
		mProceed.setTypeface(custom_font);
		// Both branches post the start with a 1 ms delay and then finish this screen. A first run
		// goes to RegisterGCMActivity; otherwise it goes to ShowPOTGroups.
		mProceed.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(first)
				{
					new Handler().postDelayed(new Runnable() {
						  @Override
						  public void run() 
						  {
							  Intent i1 =new Intent(UserGoogleAPIClient.this, RegisterGCMActivity.class);
							  i1.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				  			  i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						  	  startActivity(i1);
						  	  overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
						  	  finish();
						  }
					}, 1);
					
				}
				else
				{
				new Handler().postDelayed(new Runnable() {
					  @Override
					  public void run() 
					  {
						  Intent i1 =new Intent(UserGoogleAPIClient.this, ShowPOTGroups.class);
						  i1.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			  			  i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					  	  startActivity(i1);
					  	  overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
					  	  finish();
					   }
				       }, 1);
				}
			}
			
		});
		
		mSignOut = (Button)findViewById(R.id.plus_sign_out_button);
		mSignOut.setTypeface(custom_font);
		// On a first run there is no earlier sign-in to undo, so sign-out is hidden.
		if(first)
		{
			mSignOut.setVisibility(View.GONE);
		}
		else
		{
			mSignOut.setVisibility(View.VISIBLE);
		}
		// Wipes every default preference, including "firstTime" and "defaultEmail", so the next
		// launch counts as a first run. It then resets the local tables and opens SplashActivity,
		// without finishing this activity.
		mSignOut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				logoutUser();
				SharedPreferences logoutPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor logoutEditor = logoutPreferences.edit();
				
				logoutEditor.clear();
				logoutEditor.commit();
				
				DatabaseHandler db = new DatabaseHandler(getApplicationContext());
				db.resetTables();
				Intent intentlogout = new Intent(getApplicationContext(), SplashActivity.class);
			    startActivity(intentlogout);
			    overridePendingTransition(R.animator.anim_push_out_rev, R.animator.anim_push_in_rev);
			}
		});
        // The client is built only from API level 9. onStart, onStop and onResume check the same
        // level before touching it.
        if (Build.VERSION.SDK_INT >= 9) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                    .build();
        }
        // A tap while connecting or connected only shows a toast. Otherwise it clears
        // mIntentInProgress so that a failure from this connect can open the account picker again,
        // for example after the picker was cancelled.
        mPlusSignInButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected())
				{
					Toast.makeText(getApplicationContext(), "Connecting..", Toast.LENGTH_SHORT).show();
				}
				else
				{
					mIntentInProgress = false;
					mGoogleApiClient.connect();
				}
			}
            
        });
	}
	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Both onStart and onResume call connect. The progress bar stays visible until onConnected
		// hides it.
		if (Build.VERSION.SDK_INT >= 9 && iactive) {
                mGoogleApiClient.connect();
                progressBar.setVisibility(View.VISIBLE);
        }
		else
		{
        	AlertDialogManager alertDialogManager = new AlertDialogManager();
			alertDialogManager.showInternetAlertDialog(this, "No Internet Connectivity",
					"Please connect to a working Internet Conncetion to proceed further.", false);
		}
		
	}
	

	@Override
	protected void onStop() 
	{
		super.onStop();
		// The client is disconnected whatever the connectivity check found, since onStart may
		// have connected before that check finished.
		if (Build.VERSION.SDK_INT >= 9) {
            if (mGoogleApiClient.isConnected()) 
            {
                mGoogleApiClient.disconnect();
            } 
            else
            {
            	mGoogleApiClient.disconnect();
            }
		}

	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (Build.VERSION.SDK_INT >= 9 && iactive) {
            mGoogleApiClient.connect();
            progressBar.setVisibility(View.VISIBLE);
        }
		else
		{
        	AlertDialogManager alertDialogManager = new AlertDialogManager();
			alertDialogManager.showInternetAlertDialog(this, "No Internet Connectivity",
					"Please connect to a working Internet Conncetion to proceed further.", false);
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) 
	{
		mSignInClicked = false;
		progressBar.setVisibility(View.GONE);
		// Hides the sign-in button and shows the sign-out group only while connected.
		updateConnectButtonState();
        // Loads the visible people; the result is delivered to onResult.
        Plus.PeopleApi.loadVisible(mGoogleApiClient, null).setResultCallback(this);

		// Without a current person, no fields are set and no server check starts; only a toast is
		// shown.
		if(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null)
		{
			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
      
		       if (currentPerson.hasId()) 
		       {
		    	   u_g_id = currentPerson.getId().toString();
		    	  
		       }
		       else
		       {
		    	   u_g_id = null;
		       }
		       
		       u_g_email = Plus.AccountApi.getAccountName(mGoogleApiClient);
		       
	    		// The condition holds for any saved value, so a known account name always replaces
	    		// "defaultEmail". With no account name, the saved email is used if there is one;
	    		// otherwise u_g_email stays null.
	    		if(u_g_email != null)
	    		{

	    			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    		
	    		if(preferences.getString("defaultEmail", null) == null || preferences.getString("defaultEmail", null) != null)
	    			{
	    			SharedPreferences.Editor p = preferences.edit();
	    			p.putString("defaultEmail", u_g_email);
	    			p.commit();
	    			}
	    		}
	    		else
	    		{
	    			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    		
		    		if(preferences.getString("defaultEmail", null) != null)
		    		{	u_g_email = preferences.getString("defaultEmail", u_g_email);	
		    		}
	    		}
		       if (currentPerson.hasDisplayName()) 
		       {
		    	   try {
					// Encoded as UTF-8 form data, for example "Ann Lee" becomes "Ann+Lee". If the
					// catch were reached, the field would keep its previous value.
					u_g_display_name = URLEncoder.encode(currentPerson.getDisplayName(),"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
		    	  
		       }
		       else
		       {
		    	   u_g_display_name = null;
		       }
		       
		       if (currentPerson.hasObjectType()) 
		       {
		    	   u_g_object_type = String.valueOf(currentPerson.getObjectType());
		    	  

		       }
		       else
		       {
		    	   u_g_object_type = null;
		       }

		       if (currentPerson.hasGender()) 
		       {
		    	   u_g_gender = String.valueOf(currentPerson.getGender());

		       }
		       else
		       {
		    	   u_g_gender = null;
		       }

		       if (currentPerson.hasLanguage()) 
		       {
		    	   u_g_language = currentPerson.getLanguage().toString();
		    	  
		       }
		       else
		       {
		    	   u_g_language = null;
		       }

		       if (currentPerson.hasPlacesLived()) 
		       {
		    	   u_g_places_lived = currentPerson.getPlacesLived().toString();

		       }
		       else
		       {
		    	   u_g_places_lived = null;
		       }
		           
			    // Family and given names are set independently of each other; a profile with no
			    // name at all clears both.
			    if (currentPerson.hasName()) 
			    {
			      if (currentPerson.getName().hasFamilyName()) 
			      {
			    	   try {
						u_g_name_familyname = URLEncoder.encode(currentPerson.getName().getFamilyName(),"utf-8");
					} catch (UnsupportedEncodingException e2) {
						e2.printStackTrace();
					}
			    	
			      }
			      else
			      {
			    	   u_g_name_familyname = null;
			      }
			      if (currentPerson.getName().hasGivenName()) 
			      {
			    	   try {
						u_g_name_givenname = URLEncoder.encode(currentPerson.getName().getGivenName(),"utf-8");
					} catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
						Log.e("POT", "USER REGISTRATION NAME "+e.toString());
					}
			      }
			      else
			      {
			    	   u_g_name_givenname = null;
			      }
			          }
			          else
			        	  
			          {u_g_name_familyname = null;
				u_g_name_givenname = null;
			          }
			if (currentPerson.hasVerified()) 
			{
				u_g_verified = String.valueOf(currentPerson.isVerified());
		    	
			}
			else
			{
		    	   u_g_verified = null;
			}
			  // The cover is examined in three separate passes: the photo URL, then the size and
			  // layout, then the image offsets.
			  if (currentPerson.hasCover()) 
			  {
			      if (currentPerson.getCover().hasCoverPhoto()) {
			        if (currentPerson.getCover().getCoverPhoto().hasUrl()) 
			        {
			        	u_g_profile_coverphoto_url = currentPerson.getCover().getCoverPhoto().getUrl();
			        } 
			        else
			        {
				    	   u_g_profile_coverphoto_url = null;
			        }
			      }
			      else 
			      {
			    	   u_g_profile_coverphoto_url = null;
			      }
			  }
			  else 
			  {
			    	   u_g_profile_coverphoto_url = null;
			  }

			  if (currentPerson.hasCover()) 
			  {
			      if (currentPerson.getCover().hasCoverPhoto()) {
			        // Width and height are stored only as a pair. For example, a photo with width
			        // 940 but no height gives 0 and 0, while the layout is still recorded.
			        if (currentPerson.getCover().getCoverPhoto().hasHeight() && currentPerson.getCover().getCoverPhoto().hasWidth()) 
			        {
				    	   u_g_profile_coverphoto_width =  currentPerson.getCover().getCoverPhoto().getWidth();
				    	   u_g_profile_coverphoto_height = currentPerson.getCover().getCoverPhoto().getHeight(); 
				    	   u_g_profile_coverphoto_layout = String.valueOf(currentPerson.getCover().getLayout());
				    	  
			        } 
			        else
			        {
				    	   // The cover layout is recorded whenever there is a cover photo, and is
				    	   // null otherwise.
				    	   u_g_profile_coverphoto_layout = String.valueOf(currentPerson.getCover().getLayout());
				    	   u_g_profile_coverphoto_height = 0;
				    	   u_g_profile_coverphoto_width = 0;
				    	   
			        }
			      }
			      else 
			      {
		    	   u_g_profile_coverphoto_height = 0;
		    	   u_g_profile_coverphoto_width = 0;
			    	   u_g_profile_coverphoto_layout = null;
			    	   
			      }
			  }
			  else 
			  {
	    	   u_g_profile_coverphoto_height = 0;
	    	   u_g_profile_coverphoto_width = 0;
		    	   u_g_profile_coverphoto_layout = null;
		    	   
			  }

			  if (currentPerson.hasCover()) 
			  {
			      if (currentPerson.getCover().hasCoverInfo()) 
			      {
			        // The offsets are also all or nothing: either both are stored as strings or
			        // both are null.
			        if (currentPerson.getCover().getCoverInfo().hasLeftImageOffset() && currentPerson.getCover().getCoverInfo().hasTopImageOffset()) 
			        {
				    	   u_g_profile_coverphoto_topimage_offset = String.valueOf(currentPerson.getCover().getCoverInfo().getTopImageOffset());
				    	   u_g_profile_coverphoto_leftimage_offset  = String.valueOf(currentPerson.getCover().getCoverInfo().getLeftImageOffset());
				    	   						} 
			        else
			        {
				    	   u_g_profile_coverphoto_topimage_offset = null;
				    	   u_g_profile_coverphoto_leftimage_offset = null;
				    	   }
			      }
			      else
			      {
			    	   u_g_profile_coverphoto_topimage_offset = null;
			    	   u_g_profile_coverphoto_leftimage_offset = null;
			      }
			  }
			  else 
			  {
			    	   u_g_profile_coverphoto_topimage_offset = null;
			    	   u_g_profile_coverphoto_leftimage_offset = null;
			  }
			      
			       if (currentPerson.hasBirthday()) 
			       {
			    	   u_g_birthday =currentPerson.getBirthday().toString();
			    	  
			       }
			       else
			       {
			    	   u_g_birthday = null;
			       }
			       

			  
			  if (currentPerson.hasAgeRange()) 
			       {
			    	   // Only the lower bound is kept. For example, a range from 21 to 29 is
			    	   // stored as "21".
			    	   u_g_age_range = String.valueOf(currentPerson.getAgeRange().getMin());
			    	  
			       }
			       else
			       {
			    	   u_g_age_range = null;
			       }

			  if (currentPerson.hasUrl()) 
		       {
		    	   u_g_plus_url = currentPerson.getUrl();

		       }
		       else
		       {
		    	   u_g_plus_url = null;
		       }
			  
			  if (currentPerson.hasRelationshipStatus()) 
		       {
		    	   u_g_relationship_status = String.valueOf(currentPerson.getRelationshipStatus());
		    	  
		       }
		       else
		       {
		    	   u_g_relationship_status = null;
		       }
			  
			  // The phone is never read from the profile, so it is always sent and stored as null.
			  u_g_phone = null;
			   
			  if (currentPerson.hasImage()) {
			      if (currentPerson.getImage().hasUrl()) 
			      {
			    	  u_g_profile_image_url = currentPerson.getImage().getUrl();
			      }
			      else 
			      {
			    	  u_g_profile_image_url = null;
			      }
			    }
			  else
			  {
			    	  u_g_profile_image_url = null;
			  }
			  // Started only after every field above has been set, because the task reads these
			  // fields from a worker thread.
			  new isUserExist().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            
		}
		else
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Failed to connect", Toast.LENGTH_LONG).show();
					
				}
				
			});
		}
		// Runs on the first run only, in parallel with isUserExist, so neither is guaranteed to
		// finish first. It reads "defaultEmail", which falls back to "" when nothing was saved. A
		// success of 1 opens ReferralActivity, 0 opens RegisterGCMActivity, and any other value
		// stays on this screen, as does no reply.
		if(first)
		{
			new AsyncTask<Void, Void, JSONObject>(){

				@Override
				protected void onPostExecute(JSONObject json) {
					super.onPostExecute(json);
					try {
						
						// getString throws JSONException when "success" is absent, and a null
						// reply throws NullPointerException. Both are caught below, and this
						// screen stays as it is.
						if(json.getString(KEY_SUCCESS) != null)
						{

							String res = json.getString(KEY_SUCCESS);
							// The message is read so that a reply lacking it goes to the
							// JSONException catch before any screen is opened.
							json.getString(FeedReaderContract.FeedEntry.KEY_JSON_MESSAGE);
							if(Integer.parseInt(res) == 1)
							{
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										// onPostExecute already runs on the UI thread, so wrapping
										// the start in runOnUiThread only posts it. The same holds
										// for the status 0 branch.
										Intent i1 =new Intent(UserGoogleAPIClient.this, ReferralActivity.class);
										i1.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
											 i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i1);
										overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
										finish();
									}
									
								});
							}

							else if(Integer.parseInt(res) == 0)
							{
								 runOnUiThread(new Runnable(){

									@Override
									public void run() {
										Intent i1 =new Intent(UserGoogleAPIClient.this, RegisterGCMActivity.class);
										i1.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i1);
										overridePendingTransition(R.animator.anim_push_in, R.animator.anim_push_out);
										finish();
									}
									
								});
							}
						
							
						}
						 
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException npe) {
						Log.e("POT", "No reply to the invite check "+npe.toString());
						Crashlytics.logException(npe);
					}
				}

				@Override
				protected JSONObject doInBackground(Void... params) {
					
					SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String defaultemail = prefer.getString("defaultEmail", "");
					UserFunctions userFunction = new UserFunctions();
					JSONObject json = userFunction.verifyReferralEmail(defaultemail);
					return json;
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Key of the numeric status string in each server reply parsed here.
	 */
	static final String KEY_SUCCESS = "success";
	/**
	 * Runs on every successful connect. The sign-in button is hidden whatever the state, and the
	 * sign-out group follows isConnected.
	 */
	protected  void updateConnectButtonState() 
	{
	        boolean connected = mGoogleApiClient.isConnected();
	        mSignOutButtons.setVisibility(connected ? View.VISIBLE : View.GONE);
	        mPlusSignInButton.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// Reconnects as soon as the connection is suspended. The next onConnected repeats the
		// profile read and the server checks.
		mGoogleApiClient.connect();
	}

		/**
		 * Asks the server whether u_g_email is registered. Status 1 stores the profile locally
		 * unless a row for that email already exists. Status 2 chains RegisterUser. Status 0 shows
		 * two toasts and sends the server message to Crashlytics. Any other status does nothing.
		 */
		class isUserExist extends AsyncTask<String, String, JSONObject> 
		{
			@Override
			protected JSONObject doInBackground(String... params) 
			{
				UserFunctions userFunction = new UserFunctions();
				// u_g_email is the account name, the saved "defaultEmail", or null when neither
				// was available.
				JSONObject json = userFunction.isUserExist(u_g_email);
				return json;
			}
			@Override
			protected void onPostExecute(JSONObject json)
			{
				super.onPostExecute(json);
				try 
				{
					
					if(json.getString(KEY_SUCCESS) != null)
					{

						String res = json.getString(KEY_SUCCESS);
						// Read before the status is checked, so a reply without a message goes to
						// the JSONException catch and nothing is stored.
						String msg = json.getString(FeedReaderContract.FeedEntry.KEY_JSON_MESSAGE);
						if(Integer.parseInt(res) == 1)
						{
					        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
					        boolean alredyIn  = db.isUserAlreadyIn(u_g_email);
					        if(!alredyIn)
					        {
						        db.addUser(u_g_id, u_g_email, u_g_display_name, u_g_object_type, u_g_gender, u_g_language, u_g_places_lived, u_g_name_familyname, u_g_name_givenname, u_g_verified, u_g_profile_coverphoto_url, u_g_profile_coverphoto_width, u_g_profile_coverphoto_height, u_g_profile_coverphoto_layout, u_g_profile_coverphoto_topimage_offset, u_g_profile_coverphoto_leftimage_offset, u_g_birthday, u_g_age_range, u_g_plus_url, u_g_relationship_status, u_g_phone, u_g_profile_image_url);
					        }
						}
						else if(Integer.parseInt(res) == 2)
						{
							//user not already registered
							new RegisterUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else if(Integer.parseInt(res) == 0)
						{
							 // Both toasts are queued, so they appear one after the other.
							 runOnUiThread(new Runnable(){

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Error Occurred : Registration Failed", Toast.LENGTH_SHORT).show();
									Toast.makeText(getApplicationContext(), "Error Report Sent", Toast.LENGTH_SHORT).show();
								}
								
								
								
							});
							Crashlytics.log(msg);
						}
					
						
					}
					 
				}
				catch (JSONException e) {
					e.printStackTrace();
					Log.e("POT", e.toString());
					Crashlytics.logException(e);
				}catch (NullPointerException npe) {
					Log.e("POT", "NULL POINTER EXCEPTION 797"+npe.toString());
					Crashlytics.logException(npe);
				}
			}
		}

		/**
		 * Creates the server account from the profile fields. It is started only by isUserExist
		 * after status 2, which is why a status 1 reply stores the user locally without checking
		 * for an existing row. Status 0 shows toasts and logs the server message.
		 */
		class RegisterUser extends AsyncTask<String, String, JSONObject> 
		{
			@Override
			protected JSONObject doInBackground(String... params) 
			{
				UserFunctions userFunction = new UserFunctions();
				// Sends the same fields, in the same order, that addUser stores.
				JSONObject json = userFunction.registerUser(u_g_id, u_g_email, u_g_display_name, u_g_object_type, u_g_gender, u_g_language, u_g_places_lived, u_g_name_familyname, u_g_name_givenname, u_g_verified, u_g_profile_coverphoto_url, u_g_profile_coverphoto_width, u_g_profile_coverphoto_height, u_g_profile_coverphoto_layout, u_g_profile_coverphoto_topimage_offset, u_g_profile_coverphoto_leftimage_offset, u_g_birthday, u_g_age_range, u_g_plus_url, u_g_relationship_status, u_g_phone, u_g_profile_image_url);
				return json;
			}
			@Override
			protected void onPostExecute(JSONObject json)
			{
				super.onPostExecute(json);
				try 
				{
					
					if(json.getString(KEY_SUCCESS) != null)
					{

						String res = json.getString(KEY_SUCCESS);
						String msg = json.getString(FeedReaderContract.FeedEntry.KEY_JSON_MESSAGE);
						if(Integer.parseInt(res) == 1)
						{
							
							// Store user details in SQLite Database
					        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
					        db.addUser(u_g_id, u_g_email, u_g_display_name, u_g_object_type, u_g_gender, u_g_language, u_g_places_lived, u_g_name_familyname, u_g_name_givenname, u_g_verified, u_g_profile_coverphoto_url, u_g_profile_coverphoto_width, u_g_profile_coverphoto_height, u_g_profile_coverphoto_layout, u_g_profile_coverphoto_topimage_offset, u_g_profile_coverphoto_leftimage_offset, u_g_birthday, u_g_age_range, u_g_plus_url, u_g_relationship_status, u_g_phone, u_g_profile_image_url);
							
						}
						else if(Integer.parseInt(res) == 0)
						{
							 runOnUiThread(new Runnable(){

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Error Occurred", Toast.LENGTH_SHORT).show();
									Toast.makeText(getApplicationContext(), "Error Report Sent", Toast.LENGTH_SHORT).show();
								}
								
								
								
							});
							Crashlytics.log(msg);
						}
					
						
					}
					 
				}
				catch (JSONException e) {
					e.printStackTrace();
					Log.e("POT", e.toString());
					Crashlytics.logException(e);
				}catch (NullPointerException npe) {
					Log.e("POT", "No reply to the registration "+npe.toString());
					Crashlytics.logException(npe);
				}
			}
		}
		@Override
	    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
	        // Handles only an account picked in the resolution started in onConnectionFailed. Clearing
	        // the flag first lets a later failure start a new resolution. After a cancel the flag
	        // stays set, so the picker does not reopen by itself until the sign-in button is tapped.
	        if (requestCode == RC_SIGN_IN && responseCode == RESULT_OK) {
	                mIntentInProgress = false;

	                // connect is skipped if a connect is already running. reconnect is then called
	                // whenever the client is not yet connected.
	                if (!mGoogleApiClient.isConnecting()) {
	                   mGoogleApiClient.connect();
	                }
	                if(!mGoogleApiClient.isConnected())
	                {
	                	mGoogleApiClient.reconnect();
	                }
	        }
	}
		@Override
	public void onConnectionFailed(ConnectionResult connectionResult) 
	{
		// With no resolution available, or a picker already on screen, the error dialog is shown
		// instead of launching another intent.
		if (!mIntentInProgress && connectionResult.hasResolution())
		{
	        try 
	        {
	                mIntentInProgress = true;
	                // The resolution intent is started for a result with no fill-in intent and no
	                // flags; its answer arrives in onActivityResult under RC_SIGN_IN.
	                startIntentSenderForResult(connectionResult.getResolution().getIntentSender(),
	                    RC_SIGN_IN, null, 0, 0, 0);
	        } catch (IntentSender.SendIntentException e) {
	                // The intent was canceled before it was sent.  Return to the default
	                // state and attempt to connect to get an updated ConnectionResult.
	                mIntentInProgress = false;
	                mGoogleApiClient.connect();
	        }
			}
		else
		{
	        // Show the dialog explaining to the user why Google+ is required.
	        GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();

		}
	}

	@Override
	public void onResult(People.LoadPeopleResult peopleData) {
		
	}

		
}
