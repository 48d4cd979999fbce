package app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stores the login flag in a private SharedPreferences file that lasts across restarts.
 */
public class LoginSession {

	private static String tag = "g";

	SharedPreferences preferences;
	
	SharedPreferences.Editor editor;
	Context context;
	
	// Sharedpref file name
	private static final String PREF_NAME = "AcmeAppLogin";
	
	
	int mode = Context.MODE_PRIVATE;
	
	
	public LoginSession(Context context){
		this.context = context;
		preferences = context.getSharedPreferences(PREF_NAME, mode);
		// One editor is kept and reused for every write made through this instance.
		editor = preferences.edit();
	}

	/**
	 * @return true if logged in, false otherwise
     */
	public boolean isLoggedIn(){
		// Defaults to false before any value has been stored.
		return preferences.getBoolean("isLoggedIn", false);
	}

	/**
	 * Sets the logged in attribute to the parameter
	 *
	 * @param isLoggedIn login status
	 */
	public void setLoggedIn(boolean isLoggedIn){
		editor.putBoolean("isLoggedIn", isLoggedIn);
		// commit writes synchronously, so the new value is on disk before this method returns.
		editor.commit();
		Log.d(tag,"User login session modified!");
	}
		
}
