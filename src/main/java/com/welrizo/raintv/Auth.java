/*
 * Manages the app's sign-in state for Twitter, Facebook and VK, and exchanges a social identity
 * for a user id on the broadcaster's own server. Login methods either open WebViewActivity on a
 * provider's OAuth page or start an AsyncTask. Those tasks call the provider APIs over the
 * network, write tokens into the shared preferences and set the authorized flags. On the UI
 * thread, handleAuth copies a valid server id into the public authenticated, userId and login
 * fields, and the activity is told through authPostExecute. Callers must set RainTVActivity.prefs
 * before constructing Auth, and call setActivity before any login, dialog or task that touches
 * mActivity.
 */
package com.welrizo.raintv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

/* Authentication class. Everything that has authentication/autorization 
 * TVRain, Twitter, Facebook 
 */
class Auth 
{
	/**
	 * Request code used with startActivityForResult, so the activity can tell the sign-in
	 * WebView's result apart from other activity results.
	 */
	private static final int WEB_VIEW_REQUEST_CODE = 1;
	/**
	 * Gates every message sent through log(); Log.d calls made directly are not affected.
	 */
	private static boolean TRACE_AUTH = true;

	static String TAG = "RainTV";

	/**
	 * These are set to true only by handleAuth, when a server reply is a non-empty, all-digit id;
	 * facebookError is reset at the start of each Facebook token task.
	 */
	public boolean authenticated = false; public boolean facebookError = false;
	public String userId = null;
	public String login = null;
	/* These are login data for Facebook */
	private String facebookUserID = null;
	private String facebookToken = null;
	private boolean isFacebookAuthorized = false;
	/**
	 * Static flags shared by every Auth instance; the logout tasks reset them to false.
	 */
	public static boolean fbAchieved = false;
	private String facebookName = null;
 	private String facebookTown = null;
 	private String facebookFirstName = null;
 	private String facebookLastName = null;
	/* These are login data for Vkontakte */
	private String vkID = null;
	private String vkToken = null;
	public static boolean vkAchieved = false;
	private boolean isVkAuthorized = false;
	private String vkName = null;
	private String vkTown = null;
	
	/**
	 * Reference copied from RainTVActivity.prefs at construction time, so that static field must
	 * already be set or later reads and edits will throw.
	 */
	private SharedPreferences prefs;
	
	Auth() 
	{
		Log.d(TAG, "Auth created");
		prefs = RainTVActivity.prefs;
	}
  
	/**
	 * Facebook returns an authorization code to FACEBOOK_SUCCESS_URL, and facebookAuthViaToken
	 * later exchanges that code for a token.
	 */
	public void facebookLogin()
   	{
		Log.d(TAG, "facebook login");
		openSignInPage("https://www.facebook.com/dialog/oauth?client_id=" + FACEBOOK_CLIENT_ID
				+ "&redirect_uri=" + FACEBOOK_SUCCESS_URL);
	}
	 
	/**
	 * The string is sent as the code parameter of the Graph access_token exchange, not used
	 * directly as a token.
	 */
	public void facebookAuthViaToken(String authToken)
	{
		new FacebookRetrieveAccessTokenTask().execute(authToken);
	}

	public void facebookLogout()
	{
		new FacebookLogoutTask().execute();
	}
	
	/**
	 * response_type=token asks VK to put the access token itself in the redirect, so
	 * vkAuthViaToken gets a token without an exchange step.
	 */
	public void vkLogin()
   	{
		Log.d(TAG, "vk login");
		openSignInPage("https://oauth.vk.com/authorize?client_id=" + VK_CLIENT_ID
				+ "&redirect_uri=" + VK_SUCCESS_URL + "&response_type=token");
	}

	/**
	 * The WebView result comes back to mActivity's activity-result callback under
	 * WEB_VIEW_REQUEST_CODE; mActivity must be set first.
	 */
	private void openSignInPage(String url)
	{
		Intent intent = new Intent(mActivity, WebViewActivity.class);
		intent.putExtra("url", url);
		mActivity.startActivityForResult(intent, WEB_VIEW_REQUEST_CODE);
	}
	 
	/**
	 * The task reads the id already held in vkID, so setVkID must be called before this.
	 */
	public void vkAuthViaToken(String authToken)
	{
		new VKRetrieveAccessTokenTask().execute(authToken);
	}

	public void vkLogout()
	{
		new VKLogoutTask().execute();
	}
	
	public void logoutEverywhere()
	{
		new LogoutTask().execute();
	}
	
	private static final String VK_CLIENT_ID = "YOUR_VK_CLIENT_ID";
	private static final String FACEBOOK_CLIENT_ID = "YOUR_FACEBOOK_CLIENT_ID";

	/* Filled in by Keys.initialize() */
	private static String TWITTER_OAUTH_KEY;
	private static String TWITTER_OAUTH_SECRET;
	private static String FACEBOOK_CLIENT_SECRET;
	private static String VK_CLIENT_SECRET;

	static {
		Keys.initialize();
	}
	
	/**
	 * Created only after a successful Twitter access-token exchange, from that exchange's token
	 * pair.
	 */
	private Twitter twitter;
	private OAuthSignpostClient oauthClient;

    /**
     * userId holds the raw reply of the user API call, which is untrimmed and may be a non-numeric
     * message. error holds the message of the exception that stopped a task.
     */
    public static class User {
		String userId; String login; String error;
		
		public String toString() {
			return "userId:[" + userId + "], login:[" + login + "], error:[" + error + "]";
		}
	}
	
	private RainTVActivity mActivity;
	/**
	 * The same consumer carries the request token from TwitterAuthorizeTask into the verifier
	 * exchange in TwitterRetrieveAccessTokenTask, so both tasks must use this one instance.
	 */
	private OAuthConsumer mConsumer;
	private OAuthProvider mProvider;
	
	public void twitterLogin()
	{
		new TwitterAuthorizeTask().execute();
	}
	 
	public void setFacebookToken(String accessToken)
	{
		facebookToken = accessToken;
	}
	
	public void setFacebookUserID(String id)
	{
	    facebookUserID = id;
	}
	
	public String getFacebookUserID()
	{
		return facebookUserID;
	}
	
	public String getFacebookToken()
	{
		return facebookToken;
	}
	
	public void setActivity(RainTVActivity activity)
	{
		mActivity = activity;
	}
	
	public void setVkToken(String accessToken)
	{
		vkToken = accessToken;
	}
	
	public void setVkID(String id)
	{
	    vkID = id;
	}
	
	public String getVkID()
	{
		return vkID;
	}
	
	public String getVkToken()
	{
		return vkToken;
	}
	public void retrieveAccessToken(String verifier)
	{
		new TwitterRetrieveAccessTokenTask().execute(verifier);
	}

	/**
	 * Does network I/O on the calling thread. It returns true after loading the name and, if
	 * present, the city. It returns false if any request or JSON step throws, and also returns
	 * false when both arguments are empty.
	 */
	public boolean isVkAvailable(String vkId, String vkToken)
	{
		boolean vkAvailable = false;
		
        Log.d(TAG, " Trying to access vk");
		// Continues when at least one of id or token is non-empty.
		if (!TextUtils.isEmpty(vkId) || !TextUtils.isEmpty(vkToken))
		{
			try {
				String url = "https://api.vk.com/method/users.get?uid=" + vkId + "&fields=city&access_token=" + vkToken;
				String responseBody = WebUtil.load(url, "UTF-8");
				JSONObject jsonData = new JSONObject(responseBody);

				JSONArray jsonArray = jsonData.getJSONArray("response");
				JSONObject jsonObject = jsonArray.getJSONObject(0);

				// The name is stored before the city lookup, so it stays set even if that lookup
				// throws and the method returns false.
				setVkName(jsonObject.getString("first_name") + " " + jsonObject.getString("last_name"));
				Log.d(TAG, "Name +");
				// A city value of "0" means no city, so the second request is skipped; a
				// non-numeric value throws and makes the result false.
				if (Integer.parseInt(jsonObject.getString("city")) != 0)
				{
					// The signature is the lowercase hex MD5 of the id, the sorted parameters and
					// the app secret, sent as sig together with the same parameters.
					url = "https://api.vk.com/method/getCities?api_id=" + VK_CLIENT_ID + "&sig=" + toHex(md5(vkId + "api_id=" + VK_CLIENT_ID + "method=getCitiesv=2.0" + VK_CLIENT_SECRET)) + "&v=2.0&cids=" 
						+ jsonObject.getString("city");
					responseBody = WebUtil.load(url, "UTF-8");
				
					jsonData = new JSONObject(responseBody);

					jsonArray = jsonData.getJSONArray("response");
					jsonObject = jsonArray.getJSONObject(0);
					setVkTown(jsonObject.getString("name"));
					Log.d(TAG, "Town+");
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "vk is unavailable: " + e.getMessage());
				return vkAvailable; 
			}
			
			Log.d(TAG, "vk is available");
			
			vkAuthorized(true);
			// Token and id are reloaded from the stored vk_token and vk_id keys, not from the
			// arguments. The two setters that follow only reassign the values just loaded.
			setVkToken(prefs.getString("vk_token", ""));
			setVkID(prefs.getString("vk_id", ""));
			setVkName(vkName);
			setVkTown(vkTown);
			
			vkAvailable = true;
			return vkAvailable;
		}
		return vkAvailable;
	}
	
	/**
	 * Does the Graph /me call on the calling thread. It returns false for an empty token or on any
	 * failure, and facebookName may already be updated when a later step fails.
	 */
	public boolean isFacebookAvailable(String fbToken)
	{
		boolean fbAvailable = false;

		Log.d(TAG, "Trying to access fb");
		if (!TextUtils.isEmpty(fbToken))
		{
			try {
				String url = "https://graph.facebook.com/me?access_token=" + fbToken;
				String responseBody = WebUtil.load(url, "UTF-8");
				
				JSONObject jsonObject = new JSONObject(responseBody);

				facebookName = jsonObject.getString("name");
				Log.d(TAG, "Name +");
				// hometown is optional in the reply; when it is absent, facebookTown keeps
				// whatever value it had.
				if (jsonObject.has("hometown"))
				{
				   facebookTown = jsonObject.getJSONObject("hometown").getString("name");
				   Log.d(TAG, "Town +");
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "fb is unavailable: " + e.getMessage());
				return fbAvailable; 
			}
			
			Log.d(TAG, "fb is available");
			
			// As with VK, token and id are then reloaded from the fb_token and fb_id keys rather
			// than taken from the argument.
			facebookAuthorized(true);
			setFacebookToken(prefs.getString("fb_token", ""));
			setFacebookUserID(prefs.getString("fb_id", ""));
			setFacebookName(facebookName);
			setFacebookTown(facebookTown);

			fbAvailable = true;
			return fbAvailable;
		}
		return fbAvailable;
	}

	/**
	 * Builds the provider-choice dialog; mActivity must be set, and the OAuthTypeAdapter field
	 * initializer also reads it.
	 */
	public Dialog createSelectAuthDialog()
	{
		OAuthTypeAdapter adapt = new OAuthTypeAdapter(mActivity, R.layout.oauth_row, items);
		
    	Resources res = mActivity.getResources();
    	// The icons are written into the static array before the dialog shows, and getView reads
    	// them by the same index as items, so both arrays must keep the VK, Facebook order.
    	itemIcons[0] = res.getDrawable(R.drawable.profile_icon_vk);
    	itemIcons[1] = res.getDrawable(R.drawable.facebook_auth);
    	
		AlertDialog	selectAuthDialog = new AlertDialog.Builder(mActivity)
                .setTitle("Комментировать через..")
                .setAdapter(adapt, new DialogInterface.OnClickListener() {

	                public void onClick(DialogInterface dialog, int which)
	                {
                		// The dialog is dismissed by the id the activity registered it under,
                		// before the next dialog opens. Both choices currently lead to the same
                		// post-comment dialog.
                		mActivity.dismissDialog(RainTVActivity.OAUTH_SELECT_DIALOG_ID);
	                    switch (which)
	                    {
	                    case 0: // vk
	                    	mActivity.showPostCommentDialog();
	                    	break;
	                    case 1:
	                    	mActivity.showPostCommentDialog();
	                    	break;
	                    default:
	                        break;
	                    }

	                }
        }).create();
        
        return selectAuthDialog;
	}
	private static String items[] = { "ВКонтакте", "Facebook" };
	private static Drawable itemIcons[] = new Drawable[items.length];
	
	static final String IP_URL = "http://broadcaster.example/api/ip/";
	static final String USER_URL = "http://broadcaster.example/api/user/";
	static final String POST_COMMENT_URL = "http://broadcaster.example/api/addcomment/";
	static final String FACEBOOK_SUCCESS_URL = "https://www.facebook.com/connect/login_success.html";
	static final String VK_SUCCESS_URL = "https://oauth.vk.com/blank.html";

	/**
	 * A null result shows an error toast. A non-null result whose userId is empty or not all
	 * digits leaves the fields unchanged without telling the user. For example "42" is accepted,
	 * while "42\n" or "error" is not.
	 */
	private void handleAuth(User authResult)
	{
		if (authResult==null) {
			showAuthError();
			return;
		}
		String tvRainId = authResult.userId;
		if (!TextUtils.isEmpty(tvRainId) && TextUtils.isDigitsOnly(tvRainId)) {
			authenticated = true;
			userId = authResult.userId;
			login = authResult.login;
		}
	}
	
	private void showAuthError() {
		Toast.makeText(mActivity, "Ошибка авторизации на сервере ТВ Дождь.", Toast.LENGTH_LONG).show();
	}

	public User authTVRain(String login) throws IOException {
		return authTVRain(login, null, null);
	}
	
	/**
	 * Makes two blocking HTTP calls, so it must run off the UI thread. It returns a User whose
	 * userId is the server's raw reply, and does not check that reply.
	 */
	public User authTVRain(final String login, final String name, final String lastname) throws IOException 
	{
		Log.d(TAG, "Auth TV RAIN");
		
		// The device's public IP as seen by the server is part of the signed token; trimming drops
		// a trailing newline that would change the hash.
		String IP = WebUtil.load(IP_URL, "UTF-8").trim();	
		log("IP:[" + IP + "]");
				
		// Unix time in seconds, e.g. 1234567 ms gives "1234", sent as t so the server can rebuild
		// the same token.
		String TIME = String.valueOf(System.currentTimeMillis() / 1000);
		log("TIME:[" + TIME + "]");
		
		String SECRET = "123";
		
		// The token is the secret, the time and the IP joined as strings, in that order.
		String TOKEN = (SECRET + TIME + IP);
		
		byte[] MD5 = md5(TOKEN);		        
		String MD5HEX = toHex(MD5);
		log("MD5:[" + MD5HEX + "]");
				
		// The hex digest is 32 ASCII bytes, whose standard Base64 form is 44 characters ending in
		// one '='. NO_PADDING drops that '=', leaving 43 characters.
		String BASE64 = base64(MD5HEX.getBytes());
		log("BASE64:[" + BASE64 + "]");
		
		log("LOGIN:[" + login + "]");
		
		// "%3D" is a URL-encoded '=' and puts back the single padding character that base64()
		// removed.
		String url = USER_URL + "?t=" + TIME + "&s=" + BASE64 + "%3D" + "&login=" + login;
		
		// lastname is only added when name is present; both are URL-encoded as UTF-8.
		if (!TextUtils.isEmpty(name))
		{
			String nameUtf = URLEncoder.encode(name, "UTF-8");
			url += "&name=" + nameUtf;
		
			if (!TextUtils.isEmpty(lastname)) 
			{
				String lastnameUtf = URLEncoder.encode(lastname, "UTF-8");
				url += "&lastname=" + lastnameUtf;
			}
		}
		
		log("URL:[" + url + "]");
		
		String RAINID = WebUtil.load(url, "UTF-8");
		log("RAINID:[" + RAINID + "]");
		Log.d("QWER","rainid: " + RAINID);
		
		User result = new User();
		result.login = login;
		result.userId = RAINID;

		return result;
	}
	
	/**
	 * Calls logoutEverywhere when neither VK nor Facebook is authorized.
	 */
	private void checkAuthStatus() {
		if (!isVkAuthorized && !isFacebookAuthorized)  
		{
			logoutEverywhere();
			Log.d(TAG, "Logout everywhere");
		}
	}
	
	private static void log(String message) {
		if (TRACE_AUTH) {
			Log.d(TAG, message);
		}
	}

	/** 
	 * @param b - Any string
	 * MD5 Hash
	 * */
	public static byte[] md5(String b)
	{		
		MessageDigest md;
		
		try {
			md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input hashes differently
			// across charsets; the digest is always 16 bytes.
			md.update(b.getBytes());
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		
		return md.digest();
	}

	/** 
	 * @param b - Any byte array
	 * Lowercase hex string of the bytes
	 * */
	public String toHex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
				
		for (int i = 0; i < b.length; i++)
		{
			// Masking with 0xFF turns a signed byte such as -1 into 255 ("ff"). One-digit results
			// are zero-padded, e.g. 0x0a gives "0a", so each byte gives exactly two characters.
			String t = Integer.toHexString(b[i] & 0xFF);	
			if (t.length() == 1)
				sb.append(0);	
			sb.append(t);
		}
		
		return sb.toString();
	}

	/**
	 * URL-safe Base64 without padding and line breaks
	 * */
	public static String base64(byte[] b) {
		try {
			// URL_SAFE uses '-' and '_' instead of '+' and '/'; NO_WRAP keeps the output on one
			// line for use in a query string.
			return Base64.encodeToString(b, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE );
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public boolean isVkAuthorized() {
		return isVkAuthorized;
	}
	
	public boolean isFacebookAuthorized() {
		return isFacebookAuthorized;
	}
	
	public void vkAuthorized(boolean state) {
		isVkAuthorized = state;
	}
	
	public void facebookAuthorized(boolean state)
	{
		isFacebookAuthorized = state;
	}
	
    public String getFacebookUserName()
    {
    	return facebookName;
    }
    
    public String getFacebookUserTown()
    {
    	return facebookTown;
    }
    
    public void setFacebookName(String name)
    {
    	facebookName = name;
    }
    
    public void setFacebookTown(String town)
    {
    	facebookTown = town;
    }  
    
    public String getVkUserName()
    {
    	return vkName;
    }
    
    public String getVkUserTown()
    {
    	return vkTown;
    }
    
    public void setVkName(String name)
    {
    	vkName = name;
    }
    
    public void setVkTown(String town)
    {
    	vkTown = town;
    }
	
	 /**
	  * Runs after the user approves in the browser. It exchanges the verifier, reads the Twitter
	  * profile, then registers the user on the broadcaster server using that profile.
	  */
	 class TwitterRetrieveAccessTokenTask extends AsyncTask<String, Void, User>
	 {
        @Override
        protected User doInBackground(String... params)
        {
            String verifier = params[0];
        	Log.d(TAG, "verifier: " + verifier);
        	        	
    		User u = new User();
    		try {
    			mProvider.retrieveAccessToken(mConsumer, verifier);
    			String token = mConsumer.getToken();
    			String tokenSecret = mConsumer.getTokenSecret();
    			
    	        oauthClient = new OAuthSignpostClient(TWITTER_OAUTH_KEY, TWITTER_OAUTH_SECRET, token, tokenSecret);
    	        twitter =  new Twitter(null, oauthClient); 

    	        log("userId: " + twitter.getSelf().getId());
    	        // The numeric Twitter id plus ".twitter.com" forms the login sent to the server,
    	        // e.g. 12345 gives "12345.twitter.com".
    	        String login = twitter.getSelf().getId() + ".twitter.com";
    	        String name = twitter.getSelf().name;
    	        log("name: " + name);
    	        u = authTVRain(login, name, null);

    	        log("userId: " + u.userId);
    		} 
    		catch (Exception e) {
    			// On failure a User with null userId and the error message is returned; handleAuth
    			// then leaves authentication unchanged, and no toast is shown because the result
    			// is not null.
    			u.error = e.getMessage();
    	        handleException(e);
    	        Log.d(TAG,"AUTH ERROR",e);
    		}
    		return u;
        }

        @Override
        protected void onPostExecute(User authResult)
        {
            super.onPostExecute(authResult);
        	handleAuth(authResult);
        }
    }
	 
	 /**
	  * Exchanges the Facebook code for a token, loads the profile, stores the name parts, token
	  * and id in the preferences, then marks Facebook authorized.
	  */
	 class FacebookRetrieveAccessTokenTask extends AsyncTask<String, Void, User>
	 {
        @Override
        protected User doInBackground(String... params)
        {
            User u = new User();
            facebookError = false;
    		try {
	            String code = params[0];
	            Log.d(TAG,"Facebook get access token");
	            String url = "https://graph.facebook.com/oauth/access_token?client_id=" + FACEBOOK_CLIENT_ID + "&redirect_uri=" +
	            			  FACEBOOK_SUCCESS_URL + "&client_secret=" + FACEBOOK_CLIENT_SECRET  + "&code=" + code;
	          
	            String text = WebUtil.load(url, "UTF-8");

    			String ACCESS_TOKEN_PREFIX="access_token=";
    			// A reply that does not begin with "access_token=" sets facebookError, which makes
    			// onPostExecute skip handleAuth.
    			if (!text.startsWith(ACCESS_TOKEN_PREFIX)) 
    			{
    				facebookError = true;
    				throw new RuntimeException("Facebook OAuth. Неправильный ответ сервера ");
    			}
    			
    			// Everything after the prefix is kept as the token.
    			String accessToken = text.substring(ACCESS_TOKEN_PREFIX.length());
    			//After this, you can use the Graph API.
                String responseBody = WebUtil.load("https://graph.facebook.com/me?access_token=" + accessToken, "UTF-8");
               
                Log.d(TAG, "json: " + responseBody);
                
    			JSONObject jsonObject = new JSONObject(responseBody);
    			
    			String id = jsonObject.getString("id");
    			facebookFirstName = jsonObject.getString("first_name");
    			facebookLastName = jsonObject.getString("last_name");
                // Preferences are written only after the profile JSON has been read, so a failed
                // profile call leaves the stored token and id unchanged.
                SharedPreferences.Editor editor = RainTVActivity.prefs.edit();
                editor.putString("fb_first", facebookFirstName);
                editor.putString("fb_last", facebookLastName);
                editor.putString("fb_token", accessToken);
                editor.putString("fb_id", id);
                editor.commit();
                
    			facebookName = jsonObject.getString("name");
				if (jsonObject.has("hometown")) 
					facebookTown = jsonObject.getJSONObject("hometown").getString("name");
				
    			setFacebookUserID(id);
    			setFacebookToken(accessToken);
    			facebookAuthorized(true);
    			
    			Log.d(TAG, "Start posting achievement");
    			// u.userId is never filled by this task, so handleAuth receives a User with a null
    			// id and does not set authenticated.
    			Log.d(TAG, "userId: " + u.userId);
    		} 
    		catch (Exception e) {
    	        handleException(e);
    	        Log.d(TAG,"AUTH ERROR", e);
    	        if (u!=null) u.error = e.getMessage();
    		}
    		return u;
        }

        @Override
        protected void onPostExecute(User u)
        {
            super.onPostExecute(u);
            
            if (!facebookError)
            	handleAuth(u);
            
            // authPostExecute is called after success and after failure alike, so the activity
            // must check the flags itself.
            if (mActivity!=null) {
				mActivity.authPostExecute();
			}
			Log.d(TAG, "auth on post execute");
        }
    }
	 
	 /**
	  * Uses the token from the VK redirect to load the profile and city, then marks VK authorized
	  * and stores token and id.
	  */
	 class VKRetrieveAccessTokenTask extends AsyncTask<String, Void, User>
	 {
        @Override
        protected User doInBackground(String... params)
        {
    		User u = new User();
    		try {
	            String code = params[0];
	            Log.d(TAG,"Get vk data task");
	            // The token is kept in memory before any request, so it stays set even when the
	            // profile call fails.
	            setVkToken(code);
              
	        	String url = "https://api.vk.com/method/users.get?uid=" + getVkID() + "&fields=city&access_token=" + code;
				String responseBody = WebUtil.load(url, "UTF-8");
				JSONObject jsonData = new JSONObject(responseBody);

				JSONArray jsonArray = jsonData.getJSONArray("response");
				JSONObject jsonObject = jsonArray.getJSONObject(0);

				vkName = jsonObject.getString("first_name") + " " + jsonObject.getString("last_name");
				
				// As in isVkAvailable, a city of "0" skips the signed getCities call.
				if (Integer.parseInt(jsonObject.getString("city")) != 0)
				{
					url = "https://api.vk.com/method/getCities?api_id=" + VK_CLIENT_ID + "&sig=" +
							toHex(md5(getVkID() + "api_id=" + VK_CLIENT_ID + "method=getCitiesv=2.0" + VK_CLIENT_SECRET)) + "&v=2.0&cids=" + jsonObject.getString("city");
					String responseCity = WebUtil.load(url, "UTF-8");
					JSONObject jsonCityObject = new JSONObject(responseCity);
					vkTown = jsonCityObject.getJSONArray("response").getJSONObject(0).getString("name");
				}
				
				// The flag is set before the preferences are written; the write happens only when
				// all requests above succeeded.
				vkAuthorized(true);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("vk_token", code);
				editor.putString("vk_id", getVkID());
				editor.commit();

				Log.d(TAG,"userId: " + u.userId);
			} 
			catch (Exception e) {
				Log.d(TAG,"AUTH ERROR",e);
				handleException(e);
				if (u!=null) u.error = e.getMessage();
			}
			return u;
        }

        @Override
        protected void onPostExecute(User u)
        {
            super.onPostExecute(u);
        	handleAuth(u);
            if (mActivity!=null) {
				mActivity.authPostExecute();
			}
			Log.d(TAG, "auth on post execute");
        }
    }
	    
    static void handleException(Exception e) 
    {
    }
    
    /**
     * Gets a request token bound to the app's custom-scheme callback and opens the returned
     * authorization URL in a browser. Any failure is only logged.
     */
    class TwitterAuthorizeTask extends AsyncTask<Void, Void, String> 
    {
        @Override
        protected String doInBackground(Void... params)
        {
        	try {
				final String callbackUrl = "raintvapp://callback"; 
				
		        String	authUrl = mProvider.retrieveRequestToken(mConsumer, callbackUrl);
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
		        mActivity.startActivity(intent);
			}
			catch (Exception e) {
				Log.e(TAG, "OAuth error", e);
			}
        	
    		return null;
        }

        @Override
        protected void onPostExecute(String token)
        {
            super.onPostExecute(token);
        }
    }
    
    /**
     * Does no work in either step.
     */
    class LogoutTask extends AsyncTask<Void, Void, String> 
    {
        @Override
        protected String doInBackground(Void... params)
        {      	
    		return null;
        }

        @Override
        protected void onPostExecute(String answer)
        {
            super.onPostExecute(answer);        
        }
    }
    
    /* ASYNC TASK FOR VK LOGOUT */
    class VKLogoutTask extends AsyncTask<Void, Void, String> 
    {
        @Override
        protected String doInBackground(Void... params)
        {
        	try {
        		Log.d(TAG, "vk logout task");
        		// The flags change on the background thread, while other code reads them from the
        		// UI thread.
        		isVkAuthorized = false;
        		vkAchieved = false;
                // Empty strings replace the stored token and id, so a later isVkAvailable call
                // with the stored values returns false.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("vk_token", "");
                editor.putString("vk_id", "");
                editor.commit();	
			}
			catch (Exception e) {
				Log.e(TAG, "OAuth error", e);
			}
        	
    		return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);        
        }
    }
    
    /* ASYNC TASK FOR FB LOGOUT */
    class FacebookLogoutTask extends AsyncTask<Void, Void, String> 
    {
        @Override
        protected String doInBackground(Void... params)
        {
        	try {
        		Log.d(TAG, "facebook logout task");
        		isFacebookAuthorized = false;
        		fbAchieved = false;
	            // Only fb_token and fb_id are blanked; fb_first and fb_last written at login are
	            // left in place.
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putString("fb_token", "");
	            editor.putString("fb_id", "");
	            editor.commit();	
			}
			catch (Exception e) {
				Log.e(TAG, "OAuth error", e);
			}
        	
    		return null;
        }

        @Override
        protected void onPostExecute(String answer)
        {
            super.onPostExecute(answer);        
        }
    }
    
    /**
     * Draws each provider row with the name from items and the icon from itemIcons at the same
     * position.
     */
    class OAuthTypeAdapter extends ArrayAdapter
	{
    	/**
    	 * Initialized when the adapter is built, so mActivity must already be set.
    	 */
    	private LayoutInflater inflater = (LayoutInflater)mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	/**
    	 * Every row uses this layout, whatever resource id was passed to the constructor.
    	 */
    	private static final int RESOURCE = R.layout.oauth_row;

    	public OAuthTypeAdapter(Context context, int textViewResourceId, Object[] objects)
    	{
    		super(context, textViewResourceId, objects);
    	}
    	// builds a row, reusing convertView and its holder when possible
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		ViewHolder holder = null;
    		// A new row is inflated and its two views are cached in a holder stored as the view's
    		// tag, so recycled rows skip findViewById.
    		if (convertView == null) {
    			convertView = inflater.inflate(RESOURCE, null);
    				holder = new ViewHolder();
    				holder.text = (TextView)convertView.findViewById(R.id.oauth_name_textview);
    				holder.icon = (ImageView)convertView.findViewById(R.id.oauth_name_imageview);
    				convertView.setTag(holder);
    		}
    		else {
    			holder = (ViewHolder)convertView.getTag();
    		}

    		holder.text.setText(items[position]);
    		holder.icon.setImageDrawable(itemIcons[position]);
    		return convertView;
    	}
    	class ViewHolder
    	{
    		TextView text;
    		ImageView icon;
    	}
	}
    
    /**
     * Converts the service secrets to and from a stored form. initialize fills the four static
     * secret fields of Auth through decode.
     */
    public static class Keys {
    	
    	public static void initialize() {
    		TWITTER_OAUTH_KEY = decode("");
    		TWITTER_OAUTH_SECRET = decode("");
    		FACEBOOK_CLIENT_SECRET = decode("");
    		VK_CLIENT_SECRET = decode("");
    	}
    	
    	public static String encode(String keyEncode) {
    		byte[] ch = null;
    		try {
    			ch = keyEncode.getBytes("UTF-8");
    		}
    		catch (Exception e) {
    			throw new RuntimeException(e);
    		}
    		byte[] data = new byte[ch.length];
    		for (int i=0; i<ch.length; i++) {
    			// Each UTF-8 byte is XORed with 0xb1 and the result is Base64-encoded, e.g. byte
    			// 0x41 becomes 0xf0.
    			data[i] = (byte)(ch[i] ^ ((byte)0xb1));
    		}
    		String s = Base64.encodeToString(data, Base64.NO_WRAP);
    		return s;
    	}

    	/**
    	 * Reverses encode: it Base64-decodes, then XORs with the same constant, since applying XOR
    	 * twice gives back the original byte, e.g. 0xf0 becomes 0x41 again.
    	 */
    	public static String decode(String keyEncode) {
    		byte[] data = Base64.decode(keyEncode, Base64.NO_WRAP);
    		byte[] ch = new byte[data.length];
    		for (int i=0; i<data.length; i++) {
    			ch[i] = (byte)(data[i] ^ ((byte)0xb1));
    		}
    		try {
    			String s = new String(ch, "UTF-8");
    			return s;
    		}
    		catch (UnsupportedEncodingException e) {
    			throw new RuntimeException(e);
    		}
    	}
    }
}
