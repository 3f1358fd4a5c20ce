/*
 * Builds form-style name/value lists and posts them to fixed HTTPS endpoints for user, referral,
 * drive-folder and pot operations, plus one local lookup of the SIM country's dialling code. Every
 * instance method follows one pattern: fill a NameValuePair list, call the shared JSONParser's
 * makeHttpRequest with "POST", and return its JSONObject unchanged without inspecting it. The only
 * shared state is the parser built in the constructor and the userURL endpoint reused by
 * registration, existence check and phone update. The static lookup uses only the Context passed
 * in.
 */
package com.tallenex.pot.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tallenex.pot.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Holds no per-user state, so one instance can serve any number of calls for different emails.
 */
public class UserFunctions {
	/**
	 * Shared by registerUser, isUserExist and updatePhone; those three calls differ only in which
	 * fields they send here.
	 */
	private String userURL = "https://api.example/imgUpload/v1/c_user.php";
	/**
	 * Created once in the constructor and reused by every instance method, so calls on one
	 * instance go through the same parser object.
	 */
	private JSONParser jsonParser;

 
    /**
     * Must complete before any instance method runs, since each one dereferences jsonParser.
     */
    public UserFunctions(){
        jsonParser = new JSONParser();
        
    }
    
    /**
     * Looks up the dialling code of the SIM's country in the CountryCodes
     * resource, whose entries have the form "code,ISO".
     * Returns null if the country is not listed.
     * */
    public static String GetCountryZipCode(Context context) throws Exception{
    	   String CountryID="";
    	   String CountryZipCode=null;
    	   
    	   // Needs a Context that can return the telephony service; the ISO code comes from the
    	   // SIM, not from the network or locale.
    	   TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	   // Upper-cased so it can match the upper-case ISO part of each resource entry, e.g. "us"
    	   // becomes "US".
    	   CountryID= manager.getSimCountryIso().toUpperCase();
    	   String[] countryCodes=context.getResources().getStringArray(R.array.CountryCodes);
    	   // Entries are scanned in resource order and the first match wins, so a duplicated ISO
    	   // code resolves to its earlier entry.
    	   for(int i=0;i<countryCodes.length;i++){
    	    String[] parts=countryCodes[i].split(",");
    	    // Only entries reached before a match are checked; a malformed entry after the match
    	    // is never seen, while one before it aborts the whole lookup with an exception instead
    	    // of returning null.
    	    if(parts.length!=2){
    	         throw new Exception("Resource file looks like invalid.");
    	    }
    	    // Both sides are trimmed, so "1, US" still matches "US" with parts ["1", " US"].
    	    if(parts[1].trim().equals(CountryID.trim())){
    	        // The code part is returned as written, untrimmed; for the entry "1,US" the result
    	        // is "1".
    	        CountryZipCode=parts[0];
    	        break; 
    	        }
    	   }
    	   return CountryZipCode;
    }
    
    /**
     * Registers the user with the given profile details.
     * */
    public JSONObject registerUser(String u_g_id, String u_g_email, String u_g_display_name, String u_g_object_type, String u_g_gender, String u_g_language, String u_g_places_lived,
    		String u_g_name_familyname, String u_g_name_givenname, String u_g_verified, String u_g_profile_coverphoto_url, int u_g_profile_coverphoto_width, int u_g_profile_coverphoto_height,
    		String u_g_profile_coverphoto_layout,String u_g_profile_coverphoto_topimage_offset,String u_g_profile_coverphoto_leftimage_offset, String u_g_birthday, String u_g_age_range,
    		String u_g_plus_url, String u_g_relationship_status, String u_g_phone, String u_g_profile_image_url){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Parameter names are the keys the server reads; each value is passed through as given,
        // including null strings.
        params.add(new BasicNameValuePair("u_g_id", u_g_id));
        params.add(new BasicNameValuePair("u_g_email", u_g_email));
        params.add(new BasicNameValuePair("u_g_display_name", u_g_display_name));
        params.add(new BasicNameValuePair("u_g_object_type", u_g_object_type));
        params.add(new BasicNameValuePair("u_g_gender", u_g_gender));
        params.add(new BasicNameValuePair("u_g_language", u_g_language));
        params.add(new BasicNameValuePair("u_g_places_lived", u_g_places_lived));
        params.add(new BasicNameValuePair("u_g_name_familyname", u_g_name_familyname));
        params.add(new BasicNameValuePair("u_g_name_givenname", u_g_name_givenname));
        params.add(new BasicNameValuePair("u_g_verified", u_g_verified));
        params.add(new BasicNameValuePair("u_g_profile_coverphoto_url", u_g_profile_coverphoto_url));
        // The two int dimensions are the only non-string inputs, turned into decimal text, e.g.
        // 1080 becomes "1080".
        params.add(new BasicNameValuePair("u_g_profile_coverphoto_width", String.valueOf(u_g_profile_coverphoto_width)));
        params.add(new BasicNameValuePair("u_g_profile_coverphoto_height", String.valueOf(u_g_profile_coverphoto_height)));
        params.add(new BasicNameValuePair("u_g_profile_coverphoto_layout", u_g_profile_coverphoto_layout));
        params.add(new BasicNameValuePair("u_g_profile_coverphoto_topimage_offset", u_g_profile_coverphoto_topimage_offset));
        params.add(new BasicNameValuePair("u_g_profile_coverphoto_leftimage_offset", u_g_profile_coverphoto_leftimage_offset));
        params.add(new BasicNameValuePair("u_g_birthday", u_g_birthday));
        params.add(new BasicNameValuePair("u_g_age_range", u_g_age_range));
        params.add(new BasicNameValuePair("u_g_plus_url", u_g_plus_url));
        params.add(new BasicNameValuePair("u_g_relationship_status", u_g_relationship_status));
        params.add(new BasicNameValuePair("u_g_phone", u_g_phone));
        params.add(new BasicNameValuePair("u_g_profile_image_url", u_g_profile_image_url));
        

        // getting JSON Object
        JSONObject json = jsonParser.makeHttpRequest(
                                    userURL, "POST", params);
        
        // return json
        return json;
    }


    /**
     * Sends the key "email" rather than the "u_g_email" key used by most other calls here.
     */
    public JSONObject getShareCode(String email) {
    	        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        

        // getting JSON Object
        JSONObject json = jsonParser.makeHttpRequest(
                                    "https://api.example/imgUpload/v1/getUserShareCode.php", "POST", params);
        
        // return json
        return json;
	}

    
    /**
     * Posts to the same userURL as registerUser but with the email as its only field.
     */
    public JSONObject isUserExist(String email) {
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u_g_email", email));
        

        // getting JSON Object
        JSONObject json = jsonParser.makeHttpRequest(
                                    userURL, "POST", params);
        
        // return json
        return json;
	}

	
	/**
	 * Shares its endpoint with verifyReferralEmail; this form sends the referral code alongside
	 * the email.
	 */
	public JSONObject verifyReferral(String email, String referralCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u_g_email", email));
        params.add(new BasicNameValuePair("referralCode", referralCode));

        // getting JSON Object
        JSONObject json = jsonParser.makeHttpRequest(
                                    "https://api.example/imgUpload/v1/verifyReferralCode.php", "POST", params);
        
        // return json
        return json;
	}


	/**
	 * Sends a "verify" key with an empty value in place of a referral code, to the same endpoint
	 * as verifyReferral.
	 */
	public JSONObject verifyReferralEmail(String email) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u_g_email", email));
        params.add(new BasicNameValuePair("verify", ""));

        // getting JSON Object
        JSONObject json = jsonParser.makeHttpRequest(
                                    "https://api.example/imgUpload/v1/verifyReferralCode.php", "POST", params);
        
        // return json
        return json;
	}


	/**
	 * Read counterpart of UpdateUserDriveFolderID, keyed on the email alone.
	 */
	public JSONObject GetUserDriveFolderID(String email) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u_g_email", email));
        
        // getting JSON Object
        JSONObject json = jsonParser.makeHttpRequest(
                                    "https://api.example/imgUpload/v1/getUserDriveFolderId.php", "POST", params);
        
        // return json
        return json;
	}
	
	public JSONObject UpdateUserDriveFolderID(String email, String drivefolderid2) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u_g_email", email));
        // The folder id travels under the key "potDriveFolderId2", not under the parameter's own
        // name.
        params.add(new BasicNameValuePair("potDriveFolderId2", drivefolderid2));
        // getting JSON Object
        JSONObject json = jsonParser.makeHttpRequest(
                                    "https://api.example/imgUpload/v1/updateUserDriveFolderId.php", "POST", params);
        
        // return json
        return json;
	}


	/**
	 * Keyed only on the pot's global id; no user field is sent.
	 */
	public JSONObject getPotDetails(String pot_global_id) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		
        param.add(new BasicNameValuePair("pot_global_id", pot_global_id));
        
        JSONObject json = jsonParser.makeHttpRequest(
                "https://api.example/imgUpload/v1/getPotDetails.php", "POST", param);
        
        return json;
	}


	/**
	 * Same endpoint as getUserImageDetails, adding pot_global_id to the email.
	 */
	public JSONObject getPotUserImageDetails(String pot_global_id, String u_g_email) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		
        param.add(new BasicNameValuePair("pot_global_id", pot_global_id));
        param.add(new BasicNameValuePair("u_g_email", u_g_email));
        
        JSONObject json = jsonParser.makeHttpRequest(
                "https://api.example/imgUpload/v1/getUserImagesSharedCount.php", "POST", param);
        
        return json;
	}
	
	/**
	 * Sends the email alone to the endpoint that getPotUserImageDetails also uses.
	 */
	public JSONObject getUserImageDetails(String u_g_email) {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("u_g_email", u_g_email));
        
        JSONObject json = jsonParser.makeHttpRequest(
                "https://api.example/imgUpload/v1/getUserImagesSharedCount.php", "POST", param);
        
        return json;
	}
		
	public JSONObject requestInvite(String email) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
        // The "source" field is always the literal "app"; callers cannot change it.
        params.add(new BasicNameValuePair("source", "app"));
        JSONObject json = jsonParser.makeHttpRequest("https://api.example/imgUpload/v1/requestInvite.php", "POST",params);
        return json;
	}

        
    /**
     * Reuses userURL with just email and phone, unlike registerUser's full field set.
     */
    public JSONObject updatePhone(String email, String phone) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u_g_email", email));
        params.add(new BasicNameValuePair("u_g_phone", phone));
        
        JSONObject json = jsonParser.makeHttpRequest(userURL, "POST", params);
        return json;
	}

	/**
	 * Posts the email and pot id plus one further field whose value is fixed in code, to its own
	 * endpoint.
	 */
	public JSONObject deactivatePot(String email, String GlobalPotId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("u_g_email", email));
        params.add(new BasicNameValuePair("pot_global_id", GlobalPotId));
        params.add(new BasicNameValuePair("fuckoff", "YOUR_SECRET_HERE"));


        JSONObject json = jsonParser.makeHttpRequest(
                "https://api.example/imgUpload/v1/sSsdEletEpOts.php", "POST",
                params);                

        return json;
	}


    
}
