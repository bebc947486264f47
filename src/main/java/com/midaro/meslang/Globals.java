/*
 * Holds process-wide static state and the helpers that read or write it: the current and main
 * Contexts, the user's phone, language and registration id, table names, server addresses and
 * shared lists. getAyarlar loads the settings table into these fields. Most helpers then use
 * mContext, so it must point at a live Context before they run. Phone numbers are stored as
 * country code, the letter "l" and the national number; setPhoneNumber builds that form,
 * getPhoneNumber splits it again, and getContactList stores contacts that way before handing them
 * to ServiceWorker. The loading helpers share the single pd field, so hideLoading closes only the
 * dialog from the latest showLoading call.
 */
package com.midaro.meslang;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.Menu;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Globals{
	
	/**
	 * mContext is reassigned by activities in onCreate and onResume, as GrupActivity does, and
	 * showAlert, every DatabaseHelper call and the content queries here use it. mainContext must
	 * be an Activity, because getContactList casts it to one.
	 */
	public static Context mContext = null , mainContext = null, sohbetContext = null;
	/**
	 * myphone_ulke is placed after a "+" in front of numbers that lack one, so it must be a bare
	 * calling code. The path fields are relative; createDirIfNotExists resolves them under
	 * external storage.
	 */
	public static String 
		myphone = null , 
		myphone_ulke = null , 
		sim_ulke = null , 
		myname = null , 
		mylang = null , 
		regId = null, 
		myversion = null ,
		serverip = "chatserver.example", 
		serverurl = "http://www.chatserver.example/" ,
		mylang_name = "Türkçe" , 
		table_rehber = "rehber" ,
		table_mesajlar = "mesajlar" ,
		table_ayarlar = "ayarlar" ,
		table_ads = "ads" ,
		table_ofline_reqs = "offlines" ,
		main_zone = "Meslang",
		sms_sender = "MESLANG",
		app_name = "Meslang",
		main_path = "/"+app_name,
		images_path = "/"+app_name+"/"+app_name+"Images",
		images_sent_path = "/"+app_name+"/"+app_name+"Images/Sent",
		chat_room = null;
	public static int serverport = 9933;
	public static boolean 
		main_activity = false , 
		pingpong = false , 
		showayar_loading = false,
		sohbet_canpause = true;
	public static ProgressDialog pd;
	/**
	 * getContactList refills phoneList from the rehber table on each run, and
	 * GrupActivity.saveGrup counts selectedList before creating a group.
	 */
	public static ArrayList<String> 
		phoneList = new ArrayList<String>(),
		davetList = new ArrayList<String>(), 
		selectedList = new ArrayList<String>(),
		grupList = new ArrayList<String>();
	
	public static boolean waiting_sms = true , updaterehber = false;
	/**
	 * Maps a group id to the number getGrupPicUrl appends as "?v=". Ids not yet present start at
	 * 1.
	 */
	public static HashMap<Integer , Integer> imgcache = new HashMap<Integer, Integer>();
	public static HashMap<String , Object> adsobj;
	public static HashMap<String , String> sonmesajlar = new HashMap<>();
	public static ArrayList<String> writeList = new ArrayList<>();
	public static int secret_value = 0;
	public static Menu mainmenu;
	
	public static String[] main_diller = new String[]{
		"Albanian" ,
		"Arabic" ,
		"Bulgarian" ,
		"Catalan", 
		"Chinese" , 
		"Croatian" , 
		"Czech" , 
		"Danish" , 
		"Dutch" , 
		"English",
		"Estonian" , 
		"Filipino" , 
		"Finnish" , 
		"French" , 
		"Galician" , 
		"German" , 
		"Greek" , 
		"Hebrew" , 
		"Hindi" , 
		"Hungarian" ,   
		"Indonesian" , 
		"Italian" , 
		"Japanese" , 
		"Korean" , 
		"Latvian" , 
		"Lithuanian" , 
		"Maltese" , 
		"Norwegian" , 
		"Persian ALPHA" , 
		"Polish" , 
		"Portuguese" , 
		"Romanian" , 
		"Russian" , 
		"Serbian" , 
		"Slovak" , 
		"Slovenian" , 
		"Spanish" , 
		"Swedish" , 
		"Thai" , 
		"Türkçe" ,
		"Ukrainian" , 
		"Vietnamese"
		};
	
	/**
	 * Entries line up by position with main_diller, 42 in each: index 9 is "English" and "en",
	 * index 17 is "Hebrew" and "iw", and index 39 is "Türkçe" and "tr".
	 */
	public static String[] main_kodlar = new String[]{
		"sq","ar","bg","ca","zh-CN","hr","cs","da","nl","en",
		"et","tl","fi","fr","gl","de","el","iw","hi","hu",
		"id","it","ja","ko","lv","lt","mt","no","fa","pl",
		"pt","ro","ru","sr","sk","sl","es","sv","th","tr",
		"uk","vi"
		};
	
	private static final String[] PROJECTION = new String[]{"_id", "display_name", "has_phone_number", "photo_uri", "data1"};
	private static final String[] PROJECTION_PHONE = new String[]{"data1"};
	
	/**
	 * Loads the name/val rows of the settings table into the static user fields. If the stored
	 * "version" row is missing or differs from the hard-coded version, regId is cleared both in
	 * memory and in the table.
	 */
	public static void getAyarlar(){
		String version = "1.37";
		String curversion = null;
		DatabaseHelper db_helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		String query = "Select * from "+Globals.table_ayarlar;
		
		try{
			Cursor rss = db.rawQuery(query, null);
			int i=0;
			HashMap<String, String> ayarList = new HashMap<String, String>();

			// i counts the rows read, so the check below can tell a filled profile from a table
			// holding only one or two entries.
			while (rss != null && rss.moveToNext()) {
				ayarList.put(
						rss.getString(rss.getColumnIndex("name")), 
						rss.getString(rss.getColumnIndex("val"))
						);
				i++;
			}
			rss.close();
			if(ayarList.containsKey("version")){
				curversion = ayarList.get("version").toString();
			}
			// With one row or none, the profile fields keep their previous values. If name, phone,
			// phoneulke, dil or dilname is missing, toString on null throws. The fields assigned
			// up to that point stay set, and the catch only runs a create-if-not-exists.
			if(i>1){
				Globals.myname = ayarList.get("name").toString();
				Globals.myphone = ayarList.get("phone").toString();
				Globals.myphone_ulke = ayarList.get("phoneulke").toString();
				Globals.mylang = ayarList.get("dil").toString();
				Globals.mylang_name = ayarList.get("dilname").toString();
				if(ayarList.containsKey("regId")){
					Globals.regId = ayarList.get("regId").toString();
				}
				
				// For example, a stored "1.36" against "1.37" nulls regId. REPLACE overwrites the
				// existing regId row because name is UNIQUE.
				if(curversion == null || !version.equals(curversion)){
					Globals.regId = null;
					db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('regId',null)");
				}
			}
		}catch (Exception e) {
			// Every failure ends here, including a missing table on first run. The table is
			// created with name UNIQUE so that REPLACE statements overwrite by name.
			db.execSQL("create table if not exists "+Globals.table_ayarlar+" (name TEXT UNIQUE , val TEXT)");
		}
		db.close();
		db_helper.close();
	}
	
	
	/**
	 * Runs on the UI thread of mainContext. It first reloads phoneList from rehber, then walks
	 * device contacts that have a phone number, sorted by display name. Each number is normalised,
	 * numbers not yet stored are inserted into rehber, and every normalised number longer than 10
	 * characters is added to an SFSArray for ServiceWorker.sendRehber. When none qualify, the
	 * loading dialog is hidden instead.
	 */
	public static void getContactList() {
		try{
			((Activity) Globals.mainContext).runOnUiThread(new Runnable() {
		          public void run() {
		        	  
		        	  ArrayList<String> addedList = new ArrayList<String>();
		        	  ISFSArray arr = new SFSArray();
		        	  DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
		        	  SQLiteDatabase db = db_helper.getWritableDatabase();
		        	  
		        		try{
			        		Globals.phoneList.clear();
			        		Cursor rss = db.rawQuery("Select * from "+ Globals.table_rehber, null);
			        		while (rss != null && rss.moveToNext()) {
			        			Globals.phoneList.add(rss.getString(rss.getColumnIndex("phone")));
			        		}
			        		rss.close();

		        		}catch (Exception e) {
				        	e.printStackTrace();
		        		}
			        	
			      		final String[] projection = new String[] {
			                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
			      		
			      		final String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
			      		final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
			      		
			      		
			      		final String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=?";
			      		final String[] args = new String[]{"1"};
			      		Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, args, DISPLAY_NAME);
			      		int i=0;
			      		if (cursor != null) {
			      			
				        	while(cursor.moveToNext()) {
				        		i++;
				        		ContentValues sql = new ContentValues();
						    	String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
						    	String phone = cursor.getString(cursor.getColumnIndex(NUMBER));
						    	String thumb_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
						    	// Numbers shorter than 10 characters stay raw and then fail the ">
						    	// 10" checks, so they are neither stored nor sent. A parse failure
						    	// gives "", which fails the same way. For example, "5321234567"
						    	// with myphone_ulke "90" becomes "+905321234567" and then
						    	// "90l5321234567", which is 13 characters.
						    	if(phone.length() >= 10){
						    		phone = setPhoneNumber(phone);
						    	}
						    	// phoneList covers rows stored before this run and addedList
						    	// covers rows inserted during it, so each number is inserted at
						    	// most once. The send list below has no such check, so a number
						    	// listed under two contacts is sent twice.
						    	if(phone.length() > 10 && !phoneList.contains(phone)  && !addedList.contains(phone)){
									try{
										addedList.add(phone);
										
										sql.put("phone", phone);
										sql.put("name", name);
										sql.put("image", thumb_uri);
										db.insert(table_rehber, null, sql);
									}catch (Exception e) {
									}
						    	}
						    	if(phone.length() > 10){
						    		
							    	SFSObject sfso = new SFSObject();
							    	sfso.putUtfString("name", name);
							    	sfso.putUtfString("phone", phone);
							    	arr.addSFSObject(sfso);
						    	}
				        	}
			        	}

		        		// Only the empty case hides the loading dialog here.
		        		if(arr.size() > 0){
			        		ServiceWorker.sendRehber(arr);
			        	}else {
			        		Globals.hideLoading();
			        	}
				        cursor.close();
				        db.close();
				        db_helper.close();
		          }
		     });
		}catch (Exception e) {
        	e.printStackTrace();
		}
	}
	
	/**
	 * Returns the country code, then "l", then the national number. Input without a leading "+" is
	 * treated as national and prefixed with myphone_ulke. On a parse failure the error is printed
	 * and "" is returned.
	 */
	public static String setPhoneNumber(String phone){
		String tel = "";
		if(!phone.startsWith("+")){
			phone = "+"+myphone_ulke + phone;
		}
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {

			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, "");
			tel = numberProto.getCountryCode()+"l"+numberProto.getNationalNumber();

		} catch (NumberParseException e) {
			System.err.println("NumberParseException was thrown: "
					+ e.toString());
			e.printStackTrace();
		}
		return tel;
	}
	
	public static String getPhoneNumber(String phone){
		// Takes the part after the first "l", e.g. "90l5321234567" gives "5321234567". A string
		// with no "l" throws ArrayIndexOutOfBoundsException.
		String[] parcala = phone.split("l");
		return parcala[1];
	}
	
	/**
	 * The path is resolved against the external storage root. Returns true if the directory
	 * already exists or mkdirs creates it, and false only when mkdirs fails.
	 */
	public static boolean createDirIfNotExists(String path) {
	    boolean ret = true;
	    File file = new File(Environment.getExternalStorageDirectory(), path);
	    
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            ret = false;
	        }
	    }
	    return ret;
	}
	
	public static void showLoading(Context con, String title , String msg){
		// Each call replaces pd, so a dialog that is still showing from an earlier call can no
		// longer be closed through hideLoading.
		pd = new ProgressDialog(con);
		pd.setTitle(title);
		pd.setMessage(msg);
		pd.setIndeterminate(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}
	
	/**
	 * Does nothing when no dialog was shown or it is already closed. An exception while closing is
	 * printed and swallowed.
	 */
	public static void hideLoading(){
		if(pd != null && pd.isShowing()){
			try{
				pd.cancel();
				pd.dismiss();
			}catch (Exception err) {
				err.printStackTrace();
			}
		}
	}
	
	public static void showAlert(String title , String msg){
		
		// AlertDialog needs an Activity context to show, so mContext must be the visible activity
		// when this is called.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Globals.mContext);
    	alertDialog.setTitle(title);
    	alertDialog.setCancelable(false);
    	alertDialog.setMessage(msg);
    	alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	dialog.cancel();
            }           
    	});
    	alertDialog.show();
	}
	
	/**
	 * Prints to standard output with a "dev:" prefix and a yyyy-MM-dd HH:mm:ss timestamp.
	 */
	public static void trace(String string) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = simpleDateFormat.format(calendar.getTime());
		System.out.println("dev: "+time+" : "+string);	
	}
	
	/**
	 * Returns true only if a running process with this package's name has foreground importance. A
	 * failure to get the service, or a null process list, counts as not in the foreground.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager;
		try {
	        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		} catch (Exception e) {
			return false;
		}
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
	}
	
	/**
	 * Returns false when mContext is null, when there is no active network, or on any exception. A
	 * network that is still connecting counts as online.
	 */
	public static boolean isOnline() {
		boolean isOnline = false;
		if (mContext != null){
		    try{
		        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo netInfo = cm.getActiveNetworkInfo();
		        if (netInfo != null && netInfo.isConnectedOrConnecting()){
		            isOnline = true;
		        }
		        else
		            isOnline = false;
		    }
		    catch (Exception e){
		        try {
		            e.printStackTrace();
		            isOnline = false;
		        } catch (Exception e1) {
		            e1.printStackTrace();
		        }
		    }
		}
	    return isOnline;
	}
	
	public static void updateBadger(){
		try {
			DatabaseHelper db_helper = new DatabaseHelper(mContext);
			SQLiteDatabase db = db_helper.getWritableDatabase();
        	// The number of messages rows with seen=0 sets the launcher badge count, and a count
        	// of zero removes the badge. Any failure is printed and the badge is left unchanged.
        	Cursor rss = db.rawQuery("Select * from "+Globals.table_mesajlar+" where seen=0", null);
        	if(rss.getCount() > 0){
        		ShortcutBadger.with(mContext.getApplicationContext()).count(rss.getCount());
        	}else {
        		ShortcutBadger.with(mContext.getApplicationContext()).remove();
    		}
    		rss.close();
    		db.close();
    		db_helper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads unread inbox SMS from sms_sender, newest first, and takes the text after " : " as the
	 * code. The first row that gives a code ends the loop, so the newest unread code is returned. A
	 * body without " : " throws before that, and null is returned.
	 */
	public static String getLastOnayKodu() {
		String kod = null;
		try{
	        Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"body"}, "read=0 and address='"+sms_sender+"'", null, "date DESC");

	        if (cursor != null && cursor.moveToFirst()) {
	            do {
	                String msgData = "";
	            	
	                // The projection holds only "body", so after the loop msgData holds that
	                // column.
	                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {

	                    msgData = cursor.getString(idx);
	                }
                	kod = msgData.split(" : ")[1].trim();
                	Globals.trace("kod:"+kod);
	            } while (kod == null && cursor.moveToNext());
	        }
	        if (cursor != null) cursor.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	    return kod;
	}
	
	/**
	 * The id is the MD5 hex of myphone, room and datetime joined by "-". A null datetime falls
	 * back to the current second, so two calls for the same room within one second give the same
	 * id.
	 */
	public static final String setMsgId(String room , String datetime){
		if(datetime == null){
			Calendar calendar = Calendar.getInstance();
			 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 datetime = simpleDateFormat.format(calendar.getTime());
		}
		return md5(Globals.myphone+"-"+room+"-"+datetime);
	}
		 
	/**
	 * Each digest byte is masked to 0 to 255 and written as two lowercase hex digits, with a "0"
	 * added when needed (byte 0x0a gives "0a"), so the result is 32 characters. getBytes uses the
	 * platform default charset. If MD5 is unavailable, "" is returned.
	 */
	public static final String md5(final String s) {
		   try {
		       MessageDigest digest = MessageDigest.getInstance("MD5");
		       digest.update(s.getBytes());
		       byte messageDigest[] = digest.digest();

		       StringBuilder hexString = new StringBuilder();
		       for (byte aMessageDigest : messageDigest) {
		           String h = Integer.toHexString(0xFF & aMessageDigest);
		           while (h.length() < 2)
		               h = "0" + h;
		           hexString.append(h);
		       }
		       return hexString.toString();
		       
		   } catch (NoSuchAlgorithmException e) {
		       e.printStackTrace();
		   }
		   return "";

    }
	
	public static String getPicUrl(String phonedb){
		return serverurl+"profilepictures/"+phonedb+".jpg";
	}
	
	/**
	 * The first request for a group stores 1, so the URL ends in "?v=1". A larger value stored in
	 * imgcache for that id, such as 2, yields a different URL for the same image file.
	 */
	public static String getGrupPicUrl(int grupid){
		if (!imgcache.containsKey(grupid)){
			imgcache.put(grupid,1);
		}
		return serverurl+"gruppictures/"+grupid+".jpg?v="+ imgcache.get(grupid);
	}
	
	public static void sendSmsDavetiye(String phone , String link){

		AsyncHttpClient client = new AsyncHttpClient();
		// Sends a GET request without waiting for it. Each parameter is URI-encoded, and the
		// response body is ignored.
		client.get(Globals.serverurl+"davetiye.php?phone="+Uri.encode(phone)+"&name="+Uri.encode(Globals.myname)+"&lang="+Uri.encode(Globals.mylang)+"&link="+Uri.encode(link), new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(String response) {

			}
		});
	}

	public static void updateGrupStatus(int grupid , int status){
		try{
		DatabaseHelper db_helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		String strSQL = "UPDATE "+table_rehber;
		
		// Sets grupstatus on every rehber row whose grup matches. Any error is printed and nothing
		// else happens.
		strSQL += " SET grupstatus=" + status + " WHERE grup = " + grupid;
		db.execSQL(strSQL); 
		db.close();
		db_helper.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int dpToPx(int dp) {
	    // The cast truncates. For example, 16dp at density 2.0 gives 32px, and 15dp at density 1.5
	    // gives 22px instead of 22.5.
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int pxToDp(int px) {
	    // This also truncates: 33px at density 2.0 gives 16dp.
	    return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}
	
	/**
	 * Only "zh-CN" is split into language and country; every other code is used as given. Any
	 * exception, including a null mylang, falls back to English.
	 */
	public static void setConfig(Activity act){
		try{
			String langcode = Globals.mylang;
			String country = "";
			if(Globals.mylang.equals("zh-CN")){
				langcode = "zh";
				country = "CN";
			}
			Locale locale = new Locale(langcode, country); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// Updating the base context's resources makes later resource lookups in this activity
			// use the chosen locale.
			act.getBaseContext().getResources().updateConfiguration(config,act.getBaseContext().getResources().getDisplayMetrics());
		}catch (Exception err) {
			Locale locale = new Locale("en"); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			act.getBaseContext().getResources().updateConfiguration(config,act.getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * Returns the current local time as yyyy-MM-dd HH:mm:ss, the same pattern trace and setMsgId
	 * use.
	 */
	public static String getMysqlTime(){
		Calendar calendar = Calendar.getInstance();
		 SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 return simpleDateFormat.format(calendar.getTime());
	}
	
}
