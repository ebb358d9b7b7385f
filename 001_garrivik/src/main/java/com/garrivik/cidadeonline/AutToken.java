/*
 * Keeps session data in the private "preference" SharedPreferences file behind static methods: the
 * login token with its remember flag, the user JSON, the last user position, and two further
 * identifier strings. Every method reads mContext, so setContext must run first; the screens call
 * it with the application context before they build request URLs with getToken. Each setter
 * commits synchronously and returns true whatever the commit reports.
 */
package com.garrivik.cidadeonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

class AutToken{
	
 	private static final String PREFS_NAME = "preference";
    private static Context mContext;
    public static boolean isRemember = false;
    private static String token;
    
    /**
     * Must be called before any other method, since all of them open the preferences through this
     * context.
     */
    public static void setContext(Context mcontext){
    	mContext = mcontext;
    }
    
    /**
     * When token_remember is true, the stored token overwrites the static copy; otherwise the
     * static value set by setToken or clearToken in this process is returned, or null if neither
     * ran.
     */
    public static String getToken() {
    	 SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    	 isRemember = settings.getBoolean("token_remember", false);
        if (isRemember) {
           token = settings.getString("token", null);
        } 
        return token;
    }
    
   /**
    * Stores the token even when remember is false, but getToken then ignores the stored value and
    * returns only the in-memory copy.
    */
   public static boolean setToken(String t , boolean remember) {
    	token = t;
    	isRemember = remember;
    	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("token", t);
        editor.putBoolean("token_remember", remember);
        editor.commit();
        return true;
    } 
   
   public static boolean setUserDados(String json) {
   	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString("user_json", json);
       
       editor.commit();
       return true;
   } 
   
   public static boolean setUserLocation(float latitude,float longitude) {
	   	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	       SharedPreferences.Editor editor = settings.edit();
	       editor.putFloat("user_latitude",latitude);
	       editor.putFloat("user_longitude", longitude);
	       
	       editor.commit();
	       return true;
	    } 
   
   /**
    * Resets both the stored pair and the static copy, so getToken returns null afterwards.
    */
   public static boolean clearToken() {
   	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString("token", null);
       editor.putBoolean("token_remember", false);
       editor.commit();
       token = null;
       return true;
   } 
   
   /**
    * Builds a GPS-provider Location from the saved floats; with nothing saved it yields latitude 0
    * and longitude 0. Float storage keeps about seven significant digits of each coordinate.
    */
   public static Location getUserLastLocation() {
	   SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	   Location location = new Location(LocationManager.GPS_PROVIDER);
	   location.setLatitude(settings.getFloat("user_latitude",0));
	   location.setLongitude(settings.getFloat("user_longitude", 0));
       
       return location;
   } 
   
   public static String getUserDados() {
   	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       return settings.getString("user_json", null);
   } 
   
   public static boolean setFacebookID(String facebookID) {
     	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString("facebookID", facebookID);  
         editor.commit();
         return true;
     } 
   
   public static String getFacebookID() {
     	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
         return settings.getString("facebookID", null);
     } 

   public static boolean setAccessToken(String accessToken) {
     	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putString("accessToken", accessToken);  
         editor.commit();
         return true;
     } 

   public static String getAccessToken() {
     SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       return settings.getString("accessToken", null);
   } 
    
}
