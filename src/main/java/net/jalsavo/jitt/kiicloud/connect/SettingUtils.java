/*
 * Static helpers that keep session data in the private SharedPreferences file named iap: user id,
 * email, token, nickname and bought objects. Each setter opens the file, changes one key and
 * commits synchronously. String getters return an empty string when a key is absent, but
 * getBoughtObjects returns null. Bought objects are kept as one string holding a JSON array of
 * KiiObject.toJSON results. addBoughtObjects appends one, saveBoughtObjects replaces them all, and
 * clean empties the whole file.
 */
package net.jalsavo.jitt.kiicloud.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivelor.cloud.storage.KiiObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingUtils {
	/**
	 * Key names within the iap file. Renaming one leaves any values stored under the old key
	 * unread.
	 */
	private static final String TOKEN_KEY = "token";
	private static final String PREFS = "iap";
	private static final String EMAIL_KEY = "email";
	private static final String PASSWORD_KEY = "password";
	private static final String NICKNAME_KEY = "nickname";
	private static final String BOUGHT_OBJECTS = "bought_objects";
	private static final String USER_ID_KEY = "userId";

	public static String getUserId(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		// Returns an empty string when no id has been set, or after clean.
		return pref.getString(USER_ID_KEY, "");
	}
	
	/**
	 * Returns false for every context; the argument is not read.
	 */
	public static boolean isProfessionalVersion(Context context){
        return false;
	}
	
	public static void setUserId(Context context, String userId){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(USER_ID_KEY, userId);
		// commit writes to disk before it returns. Its success result is not checked.
		editor.commit();

	}
	public static void setEmail(Context context, String email){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(EMAIL_KEY, email);
		editor.commit();
	}
	
	public static String getEmail(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		return pref.getString(EMAIL_KEY, "");

	}
	
	public static void setToken(Context context, String token){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(TOKEN_KEY, token);
		editor.commit();

	}
	
	public static String getToken(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		return pref.getString(TOKEN_KEY, "");
	}

	public static void setNickname(Context context, String nickname) {
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(NICKNAME_KEY, nickname);
		editor.commit();

	}
	
	public static void setPassword(Context context, String password) {
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(PASSWORD_KEY);
		editor.commit();

	}
	
	public static String getBoughtObjects(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		// Returns null when the key is absent, unlike the other getters. addBoughtObjects treats
		// null and empty alike through TextUtils.isEmpty.
		return pref.getString(BOUGHT_OBJECTS, null);
	}
	
	public static void addBoughtObjects(Context context, KiiObject object) throws JSONException{
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		JSONArray array;
		String boughtObjects = getBoughtObjects(context);
		SharedPreferences.Editor edit = pref.edit();
		if (TextUtils.isEmpty(boughtObjects)){
			array = new JSONArray();
		}else{
			// Parsing throws JSONException if the stored string is not a JSON array, and then
			// nothing is written.
			array = new JSONArray(boughtObjects);
		}
		// Appends without checking for duplicates: a stored array of two becomes three, even if
		// the object is already in it.
		array.put(object.toJSON());
		
		edit.putString(BOUGHT_OBJECTS, array.toString());
		edit.commit();
	}
	
	/**
	 * Replaces the stored array. An empty list stores "[]", which getBoughtObjects then returns
	 * instead of null.
	 */
	public static void saveBoughtObjects(Context context, List<KiiObject> objects) throws JSONException{
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		JSONArray  array = new JSONArray();
		for (KiiObject obj : objects){
			array.put(obj.toJSON());
		}
		edit.putString(BOUGHT_OBJECTS, array.toString());
		edit.commit();
	}
	
	/**
	 * Removes every key in the file, including the user id and token, not only the bought objects.
	 */
	public static void clean(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
}
