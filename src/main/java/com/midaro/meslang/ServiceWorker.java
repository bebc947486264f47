/*
 * Keeps one SmartFox connection to the chat server and moves chat data between it, the local
 * SQLite tables and the screen that is open. ConnectToServer starts a fixed handshake: the
 * CONNECTION event sends a login, the LOGIN event joins the "Lobby" room, and ROOM_JOIN calls
 * sendLoginDetails, which replays work queued while offline and requests ads. Server replies come
 * through dispatch onto the UI thread, and onExtensionResponse routes each command to table
 * updates, downloads, notifications or calls on the visible activity. Outgoing text is stored by
 * saveMsg and sent over the socket, while images, videos and locations are stored and then
 * uploaded by multipart HTTP POST on background threads. Shared state lives in the static client
 * and in Globals (current context, open chat room, secret level, selected contacts).
 */
package com.midaro.meslang;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

/**
 * The single static instance is registered as the listener for every SmartFox event type used
 * here. dispatch passes each event to runOnUiThread before acting on it, so the database and view
 * work in onExtensionResponse runs on the UI thread.
 */
public class ServiceWorker extends Activity implements IEventListener {
	
    /**
     * Created on the first ConnectToServer and then kept for the process. Every request this class
     * sends goes through this client.
     */
    public static SmartFox sfsClient;
    
    /**
     * Created eagerly so that ConnectToServer can register it as the event listener before any
     * connection exists.
     */
    private static ServiceWorker instance = new ServiceWorker();
    /**
     * Only showNotification assigns this, copying Globals.mContext at the start of each call.
     */
    private static Context mContext = null;
    private static int notificationID = 100;
    /**
     * Incremented once each time showNotification gets past building its labels.
     */
    private static int numMessages = 0;
    /**
     * Reassigned on every startAlarmService call. Because the request code and intent are the same
     * each time, it is the same broadcast the alarm manager already holds.
     */
    private static PendingIntent pendingIntent;
    
    /**
     * Private, so the eagerly built instance above is the only one.
     */
    private ServiceWorker() { 
    	
	}
    
    /**
     * Does nothing when a connected client already exists. Otherwise the outcome is reported later
     * as a CONNECTION event to dispatch, not returned here.
     */
    public static void ConnectToServer(){
		if(sfsClient==null){
	 		sfsClient = new SmartFox();
 	 	}
		if(!sfsClient.isConnected()){
			
 	 		// Listener registration and connect run on a fresh thread, so the caller returns at
 	 		// once. The six listeners are added on every connect attempt. The CONNECTION_LOST
 	 		// branch of dispatch removes them all, so the next attempt starts from none.
 	 		Thread thread = new Thread(new Runnable() {
	 		    @Override
	 		    public void run() {
	 		    	sfsClient.addEventListener(SFSEvent.CONNECTION, instance);
	 	 	 		sfsClient.addEventListener(SFSEvent.CONNECTION_LOST, instance);
	 	 	 		sfsClient.addEventListener(SFSEvent.LOGIN, instance);
	 	 	 		sfsClient.addEventListener(SFSEvent.LOGIN_ERROR, instance);
	 	 	 		sfsClient.addEventListener(SFSEvent.ROOM_JOIN, instance);
	 	 	 		sfsClient.addEventListener(SFSEvent.EXTENSION_RESPONSE, instance);	 	 	 		
	 	 	 		// Host, port and zone come from Globals. BlueBox is off and the HTTP port is
	 	 	 		// fixed at 8080.
	 	 	 		ConfigData cf = new ConfigData();
	 	 	 		cf.setHost(Globals.serverip);
	 	 	 		cf.setPort(Globals.serverport);
	 	 	 		cf.setZone(Globals.main_zone);
	 	 	 		cf.setUseBBox(false);
	 	 	 		cf.setHttpPort(8080);
	 	 	 		sfsClient.connect(cf);
	 		    }
	 		});

	 		thread.start();
		}
    }
    
    /**
     * Returns false both when no client has been created yet and when the client's own check
     * throws, so callers can treat any failure as "offline".
     */
    public static boolean isConnected(){
    	
    	boolean isconnected = false;
    	
    	if(sfsClient != null){    		
    		try {
				isconnected = sfsClient.isConnected();
			} catch (Exception e) {
			}
    	}
    	
    	return isconnected;
    	
    }
    
    /**
     * When no client exists yet, neither branch runs and nothing is connected. When disconnect
     * throws, the catch still attempts ConnectToServer.
     */
    public static void refreshConnect() {
	    try {
        	if (sfsClient != null) {
	        	sfsClient.disconnect();        
	        	ConnectToServer();
	        }
	    } catch (Exception  e) {
	    	ConnectToServer();
	    	e.printStackTrace();
	    }
	}
    
    public static ServiceWorker getInstance() {
       return instance;
    }
    
    /**
     * All SmartFox events for this app arrive here. The handshake order is CONNECTION →
     * LoginRequest, LOGIN → JoinRoomRequest("Lobby"), ROOM_JOIN → sendLoginDetails. Each step is
     * triggered only by the previous event, so later requests never go out before the room join.
     */
    public void dispatch(final BaseEvent event) throws SFSException {
    	runOnUiThread(new Runnable()
		{
		    public void run()
		    {
		    	if (event.getType().equalsIgnoreCase(SFSEvent.CONNECTION)) {
		    		
		    		// The "success" argument is compared against Boolean true. On failure the
		    		// 30-second repeating alarm is scheduled anyway.
		    		if(event.getArguments().get("success").equals(true)){
		    			
		    			Globals.trace("CONNECTION ok!");
		    			try {
		    				// Logs in with the user's phone number as the user name, a fixed
		    				// password string and the main zone.
		    				sfsClient.send(new LoginRequest(Globals.myphone, "pass", Globals.main_zone));
						} catch (Exception e) {
							e.printStackTrace();
						}
		    			
		    		}
		    		else{
		    			Globals.trace("CONNECTION error!");
		    			startAlarmService();
                    }
		    		
			      } 
	    		else if (event.getType().equalsIgnoreCase(SFSEvent.CONNECTION_LOST)) {
		    		
	    		    // Clearing every listener on loss means a later ConnectToServer registers the
	    		    // six again from a clean state.
	    		    sfsClient.removeAllEventListeners();
                    
			    } else if (event.getType().equalsIgnoreCase(SFSEvent.LOGIN)) {
		    		
	                    sfsClient.send(new JoinRoomRequest("Lobby"));  
			    	
			    } 
	    		else if (event.getType().equalsIgnoreCase(SFSEvent.ROOM_JOIN)) {
		    		// The login details, token, offline replay and ad request wait until the room
		    		// join has succeeded.
		    		sendLoginDetails();
			    	
			    }	    		
                //If extension response
			    else if(event.getType().equalsIgnoreCase(SFSEvent.EXTENSION_RESPONSE))
			    {
				   // The command name selects the branch in onExtensionResponse, and params
				   // carries its data.
				   String cmd  = (String) event.getArguments().get("cmd");
				   SFSObject dataObj = (SFSObject) event.getArguments().get("params");
			    	
				   onExtensionResponse(cmd, dataObj);
			    }
		    }
		});
    }
    
    /**
     * Routes one server command. "userisonline" only touches the open chat screen. Every other
     * command opens the database once and closes it at the end. Screen checks compare the simple
     * class name of Globals.mContext, so a call is made only when that activity is current. Casts
     * are wrapped in try blocks that just print the stack trace.
     */
    public void onExtensionResponse(String cmd, SFSObject dataObj) {
    	
    	if(cmd.equals("userisonline")){
    		
    		if(Globals.mContext.getClass().getSimpleName().equals("SohbetActivity")){
        		String userphone = dataObj.getUtfString("room");
        		// The online flag is applied only when it belongs to the contact whose chat is
        		// open, matched on the "room" field.
        		if(((SohbetActivity)Globals.mContext).sohbet_phone.equals(userphone)){
        			try {
        				((SohbetActivity)Globals.mContext).updateOnlineStatus(dataObj.getBool("isonline"));
        			} catch (Exception e) {
        				e.printStackTrace();
        			} 
            	}    		
        	}
    		
    	}
    	else{
    	
			// One writable database handle serves every branch below and is closed after the
			// branch finishes.
			final DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
			SQLiteDatabase db = db_helper.getWritableDatabase();
			String strSQL;    	
		
			// For the four incoming message kinds, a delivery status of 2 goes back to the sender
			// before the message is stored. updateMsgStatus queues it in the offline table when
			// not connected.
			if(cmd.equals("chat") || cmd.equals("image") || cmd.equals("video") || cmd.equals("lokasyon")){
				updateMsgStatus(dataObj.getUtfString("msg_id"), dataObj.getUtfString("from"), 2);
			}				
			
		 	if(cmd.equals("chat")){
		 		
		 		// A missing msg_date leaves dt null, and saveMsg then stamps the current local
		 		// time.
		 		String dt = null;
		 		if(dataObj.containsKey("msg_date"))
		 			dt = dataObj.getUtfString("msg_date");
		 			
		 		String msg = dataObj.getUtfString("msg");
		 		
		 		// The placeholder text is swapped for "<senderName> <localized welcome>". If the
		 		// string resource lookup throws, an English fallback sentence is used instead.
		 		if(dataObj.getUtfString("msg").equals("newmember_welcome_msg")){
	            	try {
	            		msg = dataObj.getUtfString("senderName") +" "+ Globals.mContext.getString(R.string.welcome_msg); 
	        		} catch (Exception e) {
	        			msg = dataObj.getUtfString("senderName") +" joined Meslang, Say hello!";
	        		}
	            }
	            
	            // Receiving a chat message sets the sender's lastseen in the contacts table to the
	            // current server-format time.
	            strSQL = "UPDATE " + Globals.table_rehber + " SET lastseen=? WHERE phone = ?";
	            try {
	            	db.execSQL(strSQL, new Object[]{Globals.getMysqlTime(), dataObj.getUtfString("from")});
	            } catch (SQLException e) {
	   		 		e.printStackTrace();
	            }
	            
	            // Keeps the local secret level in step with the sender. With local 0 and incoming
	            // 3, the local value becomes 3 and the chat screen is switched to secret. With
	            // local 2 and incoming 0, it becomes 0 and secret is turned off. When both are
	            // above 0 but differ, the local value is left as is. saveMsg then uses the level
	            // to set a delete time.
	            if(dataObj.containsKey("secret")){	            
	                if(Globals.secret_value==0 && dataObj.getInt("secret")>0){
	                	Globals.secret_value = dataObj.getInt("secret");
		                if(Globals.mContext.getClass().getSimpleName().equals("SohbetActivity")){
		        			try {
		        				((SohbetActivity)Globals.mContext).enableSecret(false);
		        			} catch (Exception e) {
		        				e.printStackTrace();
		        			} 
		                }
		                
	                }
	                else if(Globals.secret_value>0 && dataObj.getInt("secret")<1){
	                	Globals.secret_value = 0;
		                if(Globals.mContext.getClass().getSimpleName().equals("SohbetActivity")){
		        			try {
		        				((SohbetActivity)Globals.mContext).disableSecret();
		        			} catch (Exception e) {
		        				e.printStackTrace();
		        			}
		                }
	                }
	            }
	                        		
	            // Stored as sender 2 (incoming) and msgtype 1 (text). saveMsg sends nothing back
	            // for sender 2 and may raise a notification.
	            saveMsg(dataObj.getUtfString("from"), msg, dataObj.getUtfString("msg_orj"), dataObj.getUtfString("lang"), 2, 1, dt, dataObj.getUtfString("msg_id"), dataObj.getUtfString("senderName"));		                
		                
		            
			}
	        else if(cmd.equals("rehber")){    
	        	
	        	// Every contact is first marked k = 0. Only phones in the server's list are set
	        	// back to 1 with their durum and lastseen. With local contacts A, B and C and a
	        	// reply of [B], only B ends with k = 1.
	        	strSQL = "UPDATE " + Globals.table_rehber + " SET k = 0";
           		db.execSQL(strSQL);
		                		
	    		ISFSArray arr = dataObj.getSFSArray("phones");
	            for(int i=0;i<arr.size();i++){    
	            	ISFSObject obj = arr.getSFSObject(i);
	            	strSQL = "UPDATE " + Globals.table_rehber + " SET k = 1,durum=?,lastseen=? WHERE phone = ?";
	            	
	            				   
	            	try {
	            		db.execSQL(strSQL, new Object[]{obj.getUtfString("durum"), obj.getUtfString("lastseen"), obj.getUtfString("phone")});
	            	} catch (SQLException e) {
			 			e.printStackTrace();
			 		}
	            }
	            
				// Refreshes the main screen held in Globals.mainContext, not the current context,
				// then hides the loading indicator that the contact sync showed.
				try {
					((MainActivity)Globals.mainContext).updateListe("rehber");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Globals.hideLoading();	      		
	        	
	        }
	        else if(cmd.equals("image")){	        			    
		    		// The filetype sets how the file is stored: 2 is an image, 3 a location with
		    		// lat and lng, 4 a video whose thumbnail and video file are both fetched.
		    		downloadFile(dataObj.getUtfString("from"), dataObj.getUtfString("url"), null, null, dataObj.getUtfString("senderName"), 2, dataObj.getUtfString("msg_id")); 
	        }
	        else if(cmd.equals("lokasyon")){	        			    
		    		downloadFile(dataObj.getUtfString("from"), dataObj.getUtfString("url"), dataObj.getUtfString("lat"),  dataObj.getUtfString("lng"), dataObj.getUtfString("senderName"),3, dataObj.getUtfString("msg_id")); 
	        }
	        else if(cmd.equals("video")){	        			    
		    		downloadFile(dataObj.getUtfString("from"), dataObj.getUtfString("url"), null, null, dataObj.getUtfString("senderName"), 4, dataObj.getUtfString("msg_id")); 
	        }
	        else if(cmd.equals("davetiye")){
        		// "share" opens the system text-share chooser with the invite message and link.
        		// The NEW_TASK flag lets startActivity work even when Globals.mContext is not an
        		// activity. Any other type goes to the SMS invite with the server's invite code.
        		if(dataObj.getUtfString("type").equals("share")){
        			
					 Intent sendIntent = new Intent();
					 sendIntent.setAction(Intent.ACTION_SEND);
					 sendIntent.putExtra(Intent.EXTRA_TEXT, Globals.mContext.getString(R.string.davetiye_msg) + " " + dataObj.getUtfString("link"));
					 sendIntent.setType("text/plain");
					 sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					 Globals.mContext.startActivity(sendIntent);
	
					 
    		      } else { 	        			
        			Globals.sendSmsDavetiye(dataObj.getUtfString("type"), dataObj.getUtfString("invite_md"));
        		}
	        }
	        else if(cmd.equals("ads")){	        			    
		    		// Replaces the local ad table with the server's list.
		    		updateAds(dataObj.getSFSArray("adsarr")); 
	        }
	        else if(cmd.equals("msgstatus") || cmd.equals("msg")){
   		 	    // Used for both "msgstatus" and "msg" replies. The integer status is placed
   		 	    // straight into the SQL text, and msg_id is bound. The chat screen is refreshed
   		 	    // afterwards if it is current.
   		 	    strSQL = "UPDATE " + Globals.table_mesajlar + " SET status = "+ dataObj.getInt("status")+" WHERE msg_id = ?";
				db.execSQL(strSQL, new Object[]{dataObj.getUtfString("msg_id")});
				
            	// This if has no braces and governs only the try block that follows.
            	if(Globals.mContext.getClass().getSimpleName().equals("SohbetActivity"))	
				
        			try {
        				((SohbetActivity)Globals.mContext).updateMesajlar();
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
	        }
	        else if(cmd.equals("write")){
	        	
	        	// Typing indicator. On a chat screen it is shown only for the matching room. On
	        	// the main screen Globals.writeList is kept free of duplicates: status true adds
	        	// the room once, false removes it if present. The list is then redrawn.
	        	if(Globals.mContext.getClass().getSimpleName().equals("SohbetActivity")){
	        		
	        		if(((SohbetActivity)Globals.mContext).sohbet_phone.equals(dataObj.getUtfString("room"))){
	        			try {
	        				((SohbetActivity)Globals.mContext).updateWriteStatus(dataObj.getBool("status"));
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			} 
	            	}
	        		
	        	}
	        	else if(Globals.mContext.getClass().getSimpleName().equals("MainActivity")){        		
	        		
			        	if(dataObj.getBool("status")){
			        		if(!Globals.writeList.contains(dataObj.getUtfString("room")))
			        			Globals.writeList.add(dataObj.getUtfString("room"));
			        	}
			        	else{
			        		if(Globals.writeList.contains(dataObj.getUtfString("room")))
			        			Globals.writeList.remove(dataObj.getUtfString("room"));
			        	}
			        	try {
			    			((MainActivity)Globals.mContext).updateListe("write");
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
        		
        	}        		
	        	
	        }
		    else if(cmd.equals("grup")){	
		    	
		    	// Group replies carry their own sub-command in the "cmd" field: create, list or
		    	// remove.
		    	String grupcmd = dataObj.getUtfString("cmd");
		    	if(grupcmd.equals("create")){	    		
		    		ContentValues sql = new ContentValues();
		    		// Groups are stored as contact rows whose phone key is "grupl" plus the id,
		    		// e.g. group 12 becomes "grupl12", with the numeric id in the grup column.
		    		String grupphone = "grupl"+dataObj.getInt("grupid");
		            sql.put("phone", grupphone);
		            sql.put("name", dataObj.getUtfString("name"));
		            sql.put("grup", dataObj.getInt("grupid"));
			   	    db.insert(Globals.table_rehber, null, sql);    	
			   	    
		            // A local status row with sender 1 and msgtype 5. Because saveMsg sends only
		            // msgtype 1 and notifies only for sender 2, this row is neither sent nor
		            // notified.
		            saveMsg(grupphone, "Grup oluşturuldu", null, Globals.mylang, 1, 5, null, null, null);
			   	    
		            // The creator's own group screen, if still open, is closed. Otherwise only the main
		            // list is refreshed.
		            if(dataObj.getUtfString("owner").equals(Globals.myphone) && Globals.mContext instanceof GrupActivity){
		            	((GrupActivity)Globals.mContext).finishGrup(dataObj.getUtfString("name"), grupphone, dataObj.getInt("grupid"));
		            }
		            else{
		            	try {
    						((MainActivity)Globals.mainContext).updateListe("grup");
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
		            }
		    	}
		    	else if(grupcmd.equals("list")){	    		
		    		// The member list is passed to GrupEditActivity. If that is not the current
		    		// screen, the cast fails and the exception is only printed.
		    		try {
			    		((GrupEditActivity)Globals.mContext).updateList(dataObj.getUtfString("owner"), dataObj.getSFSArray("list"));
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
		    	else if(grupcmd.equals("remove")){	    		
		    		 Globals.updateGrupStatus(dataObj.getInt("grupid"), 0);
		    	} 
		    }
	        db.close();
		    db_helper.close();
	   	}
    	
    }

    /**
     * The ad table is replaced only when the reply has at least one entry. An empty array leaves
     * the previous ads in place. The where clause "1" matches every row, so all old ads are
     * deleted before the new ones are inserted.
     */
    private void updateAds(ISFSArray arr){
	    final DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
	    SQLiteDatabase db = db_helper.getWritableDatabase();
		if(arr.size()>0){ 
			    
			db.delete(Globals.table_ads, "1", null);
			
    		for(int i=0;i<arr.size();i++){    
            	ISFSObject obj = arr.getSFSObject(i); 
        	    ContentValues sql = new ContentValues();
        	    sql.put("adsid", obj.getInt("id"));
        	    sql.put("ads_text", obj.getUtfString("ads_text"));
        	    sql.put("sub_text", obj.getUtfString("sub_text"));
        	    sql.put("web", obj.getUtfString("web"));
        	    sql.put("email", obj.getUtfString("email"));
        	    sql.put("phone", obj.getUtfString("phone"));           	    
        	    sql.put("image", obj.getUtfString("image"));    
        	    sql.put("facebook", obj.getUtfString("facebook"));    
        	    sql.put("twitter", obj.getUtfString("twitter"));    
        	    sql.put("counter", obj.getInt("counter"));    
        	    db.insert(Globals.table_ads, null, sql); 
            } 
			
			
		} 
		db.close();
	    db_helper.close();
    }
    
    /**
     * The local file name is the current time to the second and the msg_id, which keeps apart
     * files received in the same second, plus ".jpg".
     */
    public static void downloadFile(String from, String url, String lat, String lng, String sendername, final int filetype, String msg_id){
			    
    	// For a video (filetype 4), the same timestamp and msg_id build both the .jpg thumbnail
    	// name and the .mp4 name, so the pair shares a stem.
    	Calendar calendar = Calendar.getInstance();
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	    String filename = format.format(calendar.getTime())+msg_id+".jpg";
	    
	    final String newfile = Environment.getExternalStorageDirectory() + Globals.images_path +"/"+filename;
	    // The image download runs for every filetype. Its onPostExecute writes a message row only
	    // for types 2 and 3, so the video row comes from the callback below.
	    DownloadImageTask downfoto = new DownloadImageTask(url, from, newfile, lat, lng, sendername, filetype, msg_id);
	    downfoto.execute(url);
    	
	    if(filetype==4){
	    	
	    	final String newvideo = Environment.getExternalStorageDirectory() + Globals.images_path +"/"+format.format(calendar.getTime())+msg_id+".mp4";
		    // The video URL is the thumbnail URL with ".jpg" replaced by ".mp4".
		    String video_url = url.replace(".jpg", ".mp4");
		    
		    AsyncHttpClient client = new AsyncHttpClient();
		    client.get(video_url, new FileAsyncHttpResponseHandler(Globals.mContext) {
					
					// A failed video download writes no message row, so no video row is stored for
					// it.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, File response) {
						
						// The downloaded temp file is copied into the images folder in 1 KB
						// chunks. The message row "thumbnail|video" is saved only after the copy
						// completes.
						try {
							
							InputStream in = new FileInputStream(response);
						    OutputStream out = new FileOutputStream(newvideo);
	
						    byte[] buf = new byte[1024];
						    int len;
						    while ((len = in.read(buf)) > 0) {
						        out.write(buf, 0, len);
						    }
						    in.close();
						    out.close();
						    saveMsg(from, newfile+"|"+newvideo, null, Globals.mylang, 2, filetype, null, msg_id, sendername);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
					
				});
	   
		    
	    }
    }
    
    /**
     * The device token is sent only while the network is up and the client is connected. Otherwise
     * it is not kept for later. sendLoginDetails sends it again after each room join.
     */
    public static void sendToken(String token){
    
    	try {
	    	if(Globals.isOnline() && sfsClient.isConnected()){
	    		final SFSObject sfso = new SFSObject();
	    		sfso.putUtfString("devicetoken", token);
	    		sfsClient.send(new ExtensionRequest("token", sfso));
	    	}
	    } catch (Exception  e) {
	    	e.printStackTrace();
	    }
    }
    
    /**
     * A ping goes out only while the main screen's app is in the foreground. When it is sent, the
     * flag it carries is therefore always true.
     */
    public void sendPing(){
    	
    	boolean isonline = Globals.isAppOnForeground(Globals.mainContext);
    	
    	if(Globals.isOnline() && isonline){
    		
	    	try {
	    		
		    	if(Globals.isOnline() && sfsClient != null && sfsClient.isConnected()){
		    		final SFSObject sfso = new SFSObject();
	    			sfso.putBool("isonline", isonline);
		    		sfsClient.send(new ExtensionRequest("ping", sfso));
		    	}
		    } catch (Exception  e) {
		    	e.printStackTrace();
		    }
	    	
    	}
    	
    }
    
    /**
     * Uses the same "ping" extension as sendPing but sends the caller's flag without a foreground
     * check, so false can be reported as well.
     */
    public void sendOnline(Boolean isonline){
    	
	    	try {
		    	if(Globals.isOnline() && sfsClient.isConnected()){
		    		final SFSObject sfso = new SFSObject();
		    		sfso.putBool("isonline", isonline);
		    		sfsClient.send(new ExtensionRequest("ping", sfso));
		    	}
	    } catch (Exception  e) {
	    	e.printStackTrace();
	    }
    	
    }
    
    /**
     * A ping with "userisonline" set asks the server about another user. The answer comes back as
     * the "userisonline" command handled in onExtensionResponse.
     */
    public void checkUserIsOnline(String username){
    	
    	try {
	    	if(Globals.isOnline() && sfsClient.isConnected()){
	    		final SFSObject sfso = new SFSObject();
	    		sfso.putUtfString("username", username);
	    		sfso.putUtfString("userisonline", "1");
	    		sfsClient.send(new ExtensionRequest("ping", sfso));
	    	}
	    } catch (Exception  e) {
	    	e.printStackTrace();
	    }
    	
    }
        
    /**
     * Sends the user's status text, only while online and connected.
     */
    public void sendDurum(String durum){
    
    	try {
	    	if(Globals.isOnline() && sfsClient.isConnected()){
	    		final SFSObject sfso = new SFSObject();
	    		sfso.putUtfString("durum", durum);
	    		sfsClient.send(new ExtensionRequest("durum", sfso));
	    	}
	    } catch (Exception  e) {
	    	e.printStackTrace();
	    }
    	
    }    
    
    /**
     * Sends the user's language with the request. The reply arrives as the "ads" command and goes
     * to updateAds. No connection check is made. Any failure is only printed.
     */
    public static void getAds(){
        
	    try {
    		
		    final SFSObject sfso = new SFSObject();
		    sfso.putUtfString("lang", Globals.mylang);
		    sfsClient.send(new ExtensionRequest("ads", sfso));
		    
		} catch (Exception  e) {
		    e.printStackTrace();
		}
    	
    }
    
    /**
     * Sends the user's display name and language under the "login" extension.
     */
    public static void updateLoginDetails(){
        
    	try {
    		
		    final SFSObject sfso = new SFSObject();
		    sfso.putUtfString("name", Globals.myname);
		    sfso.putUtfString("lang", Globals.mylang);
		    sfsClient.send(new ExtensionRequest("login", sfso));
		    
		} catch (Exception  e) {
		    e.printStackTrace();
		}
    	
    }
    
    /**
     * Runs after each ROOM_JOIN, in this order: profile, token (only when a registration id
     * exists), alarm, offline replay, ads. The two Globals flags are cleared before acting, so
     * each acts once per request.
     */
    public static void sendLoginDetails(){
        
    	updateLoginDetails();
	    
	    if(Globals.regId!=null)
	    	sendToken(Globals.regId);
    	
    	startAlarmService();
    	sendOflineMessages();
    	getAds();
    	
    	if(Globals.showayar_loading){
    		Globals.showayar_loading = false;
    	    Globals.hideLoading();
    	}
    	
        if(Globals.updaterehber){
            Globals.updaterehber = false; 
            Globals.getContactList();
         }
	    
    }
    
    /**
     * Schedules AlarmReceiver to ping every 30 seconds. The same PendingIntent replaces the alarm,
     * so calling this again keeps one.
     */
    public static void startAlarmService(){
    	// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call,
    	// which is why setRepeating replaces rather than adds.
    	Intent intent = new Intent(Globals.mContext, AlarmReceiver.class);
    	pendingIntent = PendingIntent.getBroadcast(Globals.mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager manager = (AlarmManager) Globals.mContext.getSystemService(Context.ALARM_SERVICE);
    	// The first run fires immediately, and RTC_WAKEUP lets the alarm wake the device.
    	manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 30 * 1000, pendingIntent);
    }
    
    /**
     * Flushes work stored while offline, in id order. The user's unsent text rows (status 0) are sent
     * again and marked 1; pictures, videos and locations go by upload only. Queued extension requests are then replayed and deleted one by one.
     */
    public static void sendOflineMessages(){
    	
 	   final DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
       SQLiteDatabase db = db_helper.getWritableDatabase();
       String strSQL;     	
       
	   //TEKST MESAJLAR sunucudan alınmamış olanlar tekrar gönderiliyor..
	   
	   String query = "Select * from "+ Globals.table_mesajlar +" where status=0 and sender=1 and msgtype=1 order by id asc";
       Cursor rss;
      
       try {
      	    rss = db.rawQuery(query, null);
      	    while (rss != null && rss.moveToNext()) {
      	    	
      	    	sendMsgToServer(rss.getString(rss.getColumnIndex("msg_id")), rss.getString(rss.getColumnIndex("roomname")),rss.getString(rss.getColumnIndex("mesaj")), rss.getInt(rss.getColumnIndex("msgtype")));
      	    	// Each row is marked 1 right after its send call.
      	    	strSQL = "UPDATE " + Globals.table_mesajlar + " SET status = 1 WHERE id = "+ rss.getInt(rss.getColumnIndex("id"));
      	    	db.execSQL(strSQL);
      	    }
      	    rss.close();
       } catch (SQLException e) {
		 	e.printStackTrace();
	   }
       
       query = "Select * from "+ Globals.table_ofline_reqs +" order by id asc";
       
       // The queued requests hold the extension name and the SFSObject serialized by
       // saveOfflineReq.
       rss = db.rawQuery(query, null);
       try {
	   	       	    
		   	while (rss != null && rss.moveToNext()) {
		   		
		   		// Rebuilds the request object from the blob written by obj.toBinary().
		   		final SFSObject sfso = SFSObject.newFromBinaryData(rss.getBlob(rss.getColumnIndex("obj")));
		   		
		   		sfsClient.send(new ExtensionRequest(rss.getString(rss.getColumnIndex("extension")), sfso));
		   		
		   		// Each row is deleted as soon as its request is sent, so a replay that stops
		   		// partway leaves only the unsent rows.
		   		strSQL = "DELETE from " + Globals.table_ofline_reqs + " WHERE id = "+ rss.getInt(rss.getColumnIndex("id"));          	    		   	    
		   	    db.execSQL(strSQL);
		   	}
	   
       } catch (SQLException e) {
		 	e.printStackTrace();
	   }
  	    
       rss.close();
       db.close();
       db_helper.close();
    }
    
    /**
     * Only sent while connected. Otherwise the invite is not stored. The server answers with
     * "davetiye", handled as share or SMS.
     */
    public static void sendDavetiye(String to, String name, String type){
    	
    	if(isConnected()){
    		SFSObject sfso = new SFSObject();
			sfso.putUtfString("to", to);
			sfso.putUtfString("name", name);
			sfso.putUtfString("type", type);
			sfsClient.send(new ExtensionRequest("davetiye", sfso)); 
    	}
    	
    }
    
    /**
     * Stores the message as the user's own (sender 1) in the open chat room. saveMsg then sends it
     * to the server only when msgtype is 1.
     */
    public static void sendMsg(String msg, int msgtype, String sohbet_name){
    	    	
    	saveMsg(Globals.chat_room, msg, null, Globals.mylang, 1, msgtype, null, null, sohbet_name);
    	
    }
    
    
    /**
     * The current secret level travels with every text message, and the receiver's
     * onExtensionResponse syncs to it. When not connected nothing is sent here. The row saved
     * earlier then holds status 0 for sendOflineMessages.
     */
    public static void sendMsgToServer(String msg_id, String to, String msg, int msgtype){
    	
    	if(isConnected()){
	    	SFSObject sfso = new SFSObject();
    		sfso.putUtfString("msg_id", msg_id);
	    	sfso.putUtfString("to", to);
	    	sfso.putUtfString("l", Globals.mylang);
	    	sfso.putUtfString("msg", msg); 
	    	sfso.putInt("msgtype", msgtype);
	    	sfso.putInt("secret", Globals.secret_value);
	    	sfsClient.send(new ExtensionRequest("chat", sfso)); 
        }
    	
    }
    
    /**
     * Status updates are never lost for lack of a connection: if offline, they go to the
     * offline-request table and are replayed after the next room join.
     */
    public static void updateMsgStatus(String msg_id, String to, int status){
    	    	
	    SFSObject sfso = new SFSObject();
	    sfso.putUtfString("msg_id", msg_id);
	    sfso.putUtfString("to", to);
	    sfso.putInt("status", status);
	    if(isConnected())
		   sfsClient.send(new ExtensionRequest("msgstatus", sfso));
	    else
		   saveOfflineReq("msgstatus", sfso);    	
	    
    }
    
    /**
     * Stores the extension name and the binary form of the request. sendOflineMessages replays the
     * rows in id order.
     */
    public static void saveOfflineReq(String extension, SFSObject obj){
    	
    	try {
		    
	    	final DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
		    SQLiteDatabase db = db_helper.getWritableDatabase();
		    
		    ContentValues sql = new ContentValues();
		    sql.put("extension", extension);
		    sql.put("obj", obj.toBinary());
		    db.insert(Globals.table_ofline_reqs, null, sql);
		    db.close();
		    db_helper.close();
	    
    	} catch (Exception e) {
		   e.printStackTrace();
	   }    	
    }    
    
    /**
     * Inserts one message row and then triggers its side effects. The chat screen is refreshed, or
     * a notification is shown for an incoming message, and the user's own text is sent. Sender 1
     * is the user and sender 2 is a contact. A null datetime becomes the current time in
     * "yyyy-MM-dd HH:mm:ss". A null msgid is generated from the room and that time.
     */
    public static void saveMsg(String room, String msg, String msg_orj, String lang, int sender, int msgtype, String datetime, String msgid, String senderName){
    	
    	String msg_id = msgid;
    	Calendar calendar = Calendar.getInstance();
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	    if(datetime==null)
	    	datetime = format.format(calendar.getTime());
		
	    if(msg_id==null)
	       msg_id = Globals.setMsgId(room, datetime);
	    
 	    final DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
	    SQLiteDatabase db = db_helper.getWritableDatabase();
	   
	    ContentValues sql = new ContentValues();
	    sql.put("msg_id", msg_id);
	    sql.put("roomname", room);
	    sql.put("sender", sender);
	    sql.put("mesaj", msg);
	    sql.put("mesaj_orj", msg_orj);
	    sql.put("dil", lang);
	    sql.put("msgtype", msgtype);
	    // The room title column gets senderName for both directions. For own messages sendername
	    // is the user's own name.
	    sql.put("roomtitle", senderName);
	    
	    if(sender==1){
	    	sql.put("seen", 1);
	    	sql.put("sendername", Globals.myname);
	    }
	    else
	    	sql.put("sendername", senderName);
	    
	    if(datetime!=null)
	          sql.put("datetime", datetime);
	    
	    // With a secret level set, a delete time is stored. Levels 1 to 6 add 15 s, 30 s, 1 min, 5
	    // min, 15 min or 1 h to the current time. For example, level 4 at 10:00:00 gives 10:05:00.
	    // Any other positive level keeps the delete time at the moment of saving.
	    if(Globals.secret_value>0){
	    	
	    	Calendar tarih = Calendar.getInstance();
	    	String datetime_delete = format.format(calendar.getTime());
	    	
	    	if(Globals.secret_value==1){
	    		tarih.add(Calendar.SECOND, 15);
	    		datetime_delete = format.format(tarih.getTime());
	    	}
	    	else if(Globals.secret_value==2){
	    		tarih.add(Calendar.SECOND, 30);
	    		datetime_delete = format.format(tarih.getTime());
	    	}
	    	else if(Globals.secret_value==3){
	    		tarih.add(Calendar.MINUTE, 1);
	    		datetime_delete = format.format(tarih.getTime());
	    	}
	    	else if(Globals.secret_value==4){
	    		tarih.add(Calendar.MINUTE, 5);
	    		datetime_delete = format.format(tarih.getTime());
	    	}
	    	else if(Globals.secret_value==5){
	    		tarih.add(Calendar.MINUTE, 15);
	    		datetime_delete = format.format(tarih.getTime());
	    	}
	    	else if(Globals.secret_value==6){
	    		tarih.add(Calendar.HOUR, 1);
	    		datetime_delete = format.format(tarih.getTime());
	    	}
	    	
	    	sql.put("secret", Globals.secret_value);
	    	sql.put("datetime_delete", datetime_delete);
	    }
	    
	    // Rows stored while disconnected get status 0. sendOflineMessages resends the user's own
	    // text ones after the next room join and marks them 1.
	    int msgstatus;
	    if(sfsClient.isConnected())
	    	msgstatus = 1; 
	    else
	    	msgstatus = 0; 	
	    
	    sql.put("status", msgstatus);	    
	    db.insert(Globals.table_mesajlar, null, sql);  
        
        db.close();
	    db_helper.close();
	    
	    // The open chat screen is refreshed when the chat activity is foreground and current,
	    // whatever room the message belongs to. Only when it is not does an incoming message raise
	    // a notification.
	    boolean isaktif = Globals.isAppOnForeground(Globals.sohbetContext);
	    
	    if(Globals.chat_room!=null && isaktif && Globals.mContext instanceof SohbetActivity){	
	    	((SohbetActivity)Globals.mContext).updateMesajlar();	    
	    }
	    else if(sender==2){
	    	showNotification(room, msg, msgtype);
	    }
	    // Only own text goes over the socket here. Images, videos and locations reach the server
	    // through the HTTP uploads in sendImage, sendVideo and sendLokasyon.
	    if(sender==1 && msgtype==1){
	    	sendMsgToServer(msg_id, room, msg, msgtype);	    
	    }
    }
    
    public static void sendFile(String path, String sohbet_name){
    	    	
    	Globals.trace("sendFile:"+ path);
    	
    	// Any path containing ".mp4" anywhere is treated as a video, and everything else as an
    	// image.
    	if(path.contains(".mp4"))
    		sendVideo(path, sohbet_name);
    	else
    		sendImage(path, sohbet_name);
    	
    }
    
    /**
     * Makes a MINI_KIND thumbnail of the video and saves it as a JPEG at quality 100 in the
     * sent-images folder, named by the current second. The row stores "thumbnailPath|videoPath" as
     * msgtype 4. Both files are then uploaded.
     */
    public static void sendVideo(String path, String sohbet_name){
    	
    	Bitmap bmThumbnail;
        bmThumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);	 
                   
	    Calendar calendar = Calendar.getInstance();
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	    String filename = format.format(calendar.getTime())+".jpg";
	            	    
	    final String newfile = Environment.getExternalStorageDirectory() + Globals.images_sent_path +"/"+filename;
	    FileOutputStream out = null;
	      
	    try {
	           out = new FileOutputStream(newfile);
	           bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
	    } catch (Exception e) {
	           e.printStackTrace();
	    } finally {
	           try{
	               if (out != null){
	                   out.close();
	               }
	           } catch(IOException e) {
	           e.printStackTrace();
	           }
	    }
	    
	    // A null time lets setMsgId choose it, and the same id goes into the row and the upload so
	    // the server can tie them together.
	    String msg_id = Globals.setMsgId(Globals.chat_room, null);
	    saveMsg(Globals.chat_room, newfile+"|"+path, null, Globals.mylang, 1, 4, null, msg_id, sohbet_name);
	    
	    Thread thread = new Thread(new Runnable() {
	 		    @Override
	 		    public void run() {
				    try 
				    { 
		 		        // Both files are sent under the part name "file". __to carries the marker
		 		        // "video" and __room the recipient, whereas sendImage puts the recipient
		 		        // in __to.
		 		        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		 		        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);      
		 		        FileBody fileBody = new FileBody(new File(newfile));
		 		        FileBody fileBodyVideo = new FileBody(new File(path));
		 		        builder.addPart("file", fileBody);
		 		        builder.addPart("file", fileBodyVideo);
		 		        builder.addTextBody("__to", "video");   
		 		        builder.addTextBody("__msg_id", msg_id);
		 		        builder.addTextBody("__room", Globals.chat_room);
		 		        HttpPost request = new HttpPost(sfsClient.getHttpUploadURI());
		 		        request.setEntity(builder.build());
		 		        HttpClient client = new DefaultHttpClient();
		 		        try {
		 		            client.execute(request); 
		 		        }
		 		        catch( IOException e ) {
		 		            e.printStackTrace();
		 		        }
				    	
				    } catch( Exception e ) {
				    	e.printStackTrace();
				    }				
	 		    }
	 		});

	 	thread.start();
	    
    	
    }
    
    /**
     * Decodes the picture and shrinks it to fit 1000×1000 when either side is larger, keeping the
     * aspect ratio. For example, 4000×3000 scales by 0.25 to 1000×750. It is saved as a JPEG at
     * quality 80, stored as msgtype 2, and uploaded.
     */
    public static void sendImage(final String path, String sohbet_name){
    	
        Calendar calendar = Calendar.getInstance();
	    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
	    String filename = format.format(calendar.getTime())+".jpg";
    	
        Bitmap bitmap;
    	Bitmap resized;
    	int orjw;
    	int orjh;
    	
    	bitmap = BitmapFactory.decodeFile(path); 
    	orjw = bitmap.getWidth();
    	orjh = bitmap.getHeight();    	
    	
        if(orjw>1000 || orjh>1000){
        	
        	Matrix m = new Matrix();

        	if(orjw>orjh){
        		m.postRotate(90);
        	}
        	
        	// ScaleToFit.CENTER picks one scale for both axes, the smaller of 1000/width and
        	// 1000/height.
        	m.setRectToRect(new RectF(0, 0, orjw, orjh), new RectF(0, 0, 1000, 1000), Matrix.ScaleToFit.CENTER);
        	resized = Bitmap.createBitmap(bitmap, 0, 0, orjw, orjh, m, true);
        }
        else {
        	resized = bitmap;       	
        }
    	
    	final String newfile = Environment.getExternalStorageDirectory() + Globals.images_sent_path +"/"+filename;
	    FileOutputStream out = null;
	      
	    try {
	           out = new FileOutputStream(newfile);	   
	           resized.compress(Bitmap.CompressFormat.JPEG, 80, out);
	    } catch (Exception e) {
	           e.printStackTrace();
	    } finally {
	           try{
	               if (out != null){
	                   out.close();
	               }
	           } catch(IOException e) {
	           e.printStackTrace();
	           }
	    }	 	    
	    
        String msg_id = Globals.setMsgId(Globals.chat_room, null);
	    saveMsg(Globals.chat_room, newfile, null, Globals.mylang, 1, 2, null, msg_id, sohbet_name);
	    
	    Thread thread = new Thread(new Runnable() {
	 		    @Override
	 		    public void run() {
				    try 
				    { 
		 		        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		 		        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);      
		 		        FileBody fileBody = new FileBody(new File(newfile)); 		        
		 		        builder.addPart("file", fileBody);
		 		        // For images, __to is the recipient room itself, and no __room field is
		 		        // sent.
		 		        builder.addTextBody("__to", Globals.chat_room);   
		 		        builder.addTextBody("__msg_id", msg_id);		 		        
		 		        HttpPost request = new HttpPost(sfsClient.getHttpUploadURI());
		 		        request.setEntity(builder.build());
		 		        HttpClient client = new DefaultHttpClient();
		 		        try {
		 		            client.execute(request); 
		 		        }
		 		        catch( IOException e ) {
		 		            e.printStackTrace();
		 		        }
				    	
				    } catch( Exception e ) {
				    	e.printStackTrace();
				    }				
	 		    }
	 		});

	 	thread.start();	    
    	
    }
    
    /**
     * The location is stored as "imagePath|lat|lng" with msgtype 3 and no sender name, e.g.
     * "map.jpg|41.0|29.0" for lat 41.0 and lng 29.0. The image and coordinates are then uploaded
     * with __to set to "lokasyon".
     */
    public static void sendLokasyon(final String path, final double lat, final double lng){
 
        String msg_id = Globals.setMsgId(Globals.chat_room, null);   
	    saveMsg(Globals.chat_room, path+"|"+lat+"|"+lng, null, Globals.mylang, 1, 3, null, msg_id, null);
	    
	    Thread thread = new Thread(new Runnable() {
 		    @Override
 		    public void run() {
 		    
			    try 
			    { 
	 		        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	 		        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);      
	 		        FileBody fileBody = new FileBody(new File(path));
	 		        builder.addPart("file", fileBody);
	 		        builder.addTextBody("__to", "lokasyon");   
	 		        builder.addTextBody("__room", Globals.chat_room);   
	 		        builder.addTextBody("__lat", String.valueOf(lat));
	 		        builder.addTextBody("__lng", String.valueOf(lng));
	 		        builder.addTextBody("__msg_id", msg_id);
	 		        HttpPost request = new HttpPost(sfsClient.getHttpUploadURI());
	 		        request.setEntity(builder.build());
	 		        HttpClient client = new DefaultHttpClient();
	 		        try {
	 		            client.execute(request); 
	 		        }
	 		        catch( IOException e ) {
	 		            e.printStackTrace();
	 		        }
			    	
			    } catch( Exception e ) {
			    	e.printStackTrace();
			    }
 		    }
 		});

 	   thread.start();
    }
  
    /**
     * The title is the contact's name, and the body is replaced by a label for image, location and
     * video messages. A sender missing from the contacts gets the plain title, and the chat opens
     * under the number. The notification id is always 0, so each new notification replaces the
     * previous one.
     */
    private static void showNotification(String sender, String msg, int msgtype){
    	
    	try {
    	
    		mContext = Globals.mContext;
    		
	        final DatabaseHelper db_helper = new DatabaseHelper(mContext);
			SQLiteDatabase db = db_helper.getWritableDatabase();
	   
	   	    // Looks up the sender among contacts. With no match, the title stays the generic
	   	    // new-message string.
	   	    Cursor rss = db.rawQuery("Select * from "+ Globals.table_rehber +" where phone=?", new String[]{sender});
	   	    String title = mContext.getString(R.string.yeni_mesaj);
	   	    if(rss.getCount()>0){   	    	
		   	    rss.moveToFirst();
		   	    title = rss.getString(rss.getColumnIndex("name"));
	   	    }
	   	    
	   	    if(msgtype==2){
		   	    msg = mContext.getString(R.string.goruntu);
	   	    }
	   	    else if(msgtype==3)
		   	    msg = "Lokasyon";
	   	    
	   	    if(msgtype==4){
		   	    msg = "Video";
	   	    }
	   	    
	   	    // A random request code from 0 to 99 keeps most notifications' PendingIntents
	   	    // distinct, so FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras unless
	   	    // two codes coincide.
	   	    Random randomGenerator = new Random();
	   	    int randomInt = randomGenerator.nextInt(100);
	   	    
	   	    numMessages++;
	   	    
	   	    Intent intent = new Intent(mContext, SohbetActivity.class);
            if(rss.getCount()>0){
            intent.putExtra("name", rss.getString(rss.getColumnIndex("name")));
            // "phone" holds the number formatted for display, while "phone_db" keeps the raw key
            // used in the tables.
            intent.putExtra("phone", Globals.getPhoneNumber(rss.getString(rss.getColumnIndex("phone"))));
            intent.putExtra("phone_db", rss.getString(rss.getColumnIndex("phone")));
            intent.putExtra("image", rss.getString(rss.getColumnIndex("image")));
            intent.putExtra("durum", rss.getString(rss.getColumnIndex("durum")));
            intent.putExtra("grup", rss.getInt(rss.getColumnIndex("grup")));
            intent.putExtra("grupstatus", rss.getInt(rss.getColumnIndex("grupstatus")));
            
            String lastseen = rss.getString(rss.getColumnIndex("lastseen"));
	            
            // A missing lastseen becomes the text "null". A stored time is rewritten from
            // "yyyy-MM-dd HH:mm:ss" to "dd.MM.yyyy HH:mm", dropping the seconds. A parse failure
            // jumps to the outer catch, and no notification is shown.
            if(lastseen ==null)
            	lastseen = "null";
            
            if(!lastseen.equals("null")){
            	SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				SimpleDateFormat formata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date newDate = formata.parse(lastseen);
	      
				lastseen = format.format(newDate);
            }
            
            intent.putExtra("lastseen", lastseen);
            } else {
            intent.putExtra("name", Globals.getPhoneNumber(sender));
            intent.putExtra("phone", Globals.getPhoneNumber(sender));
            intent.putExtra("phone_db", sender);
            intent.putExtra("lastseen", "null");
            }
            
            // CLEAR_TOP with SINGLE_TOP reuses a chat activity already on top of the stack instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(mContext, randomInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            rss.close();
            db.close();
            db_helper.close();
            
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            
            Notification noti = new Notification.Builder(mContext)
            .setContentTitle(title)
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pIntent)
            .setStyle(new Notification.BigTextStyle().bigText(msg))
            .setLights(Color.GREEN, 500, 500)
            .setSound(alarmSound)
            .build();            
            
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            // Vibration pattern: wait 100 ms, vibrate 250 ms, pause 100 ms, vibrate 500 ms.
            noti.vibrate = new long[] { 100, 250, 100, 500};
            manager.notify(0, noti);
            
            // The main list is refreshed so the new message shows there when that screen is
            // current.
            if(Globals.mContext.getClass().getSimpleName().equals("MainActivity")){	
				
	   			try {
	   				((MainActivity)Globals.mContext).updateListe("showNotification");
	   			} catch (Exception e) {
	   				e.printStackTrace();
	   			} 
	   		}
            
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// Runs after the try block, so the badge updates even if building the notification failed.
    	Globals.updateBadger();
    	
   }

    /**
     * Sends the contact list only when it has at least one entry and a client exists. The reply
     * "rehber" sets the k flags in onExtensionResponse.
     */
    public static void sendRehber(ISFSArray arr){
    	if(arr!=null && arr.size()>=1 && sfsClient!=null){
        	try {
	    		final SFSObject sfso = new SFSObject();
		    	sfso.putSFSArray("list", arr);
		    	sfsClient.send(new ExtensionRequest("rehber", sfso));
        	} catch (Exception e) {
				e.printStackTrace();
        	}
    	}
    }
    
    /**
     * Copies Globals.selectedList without duplicates, e.g. [a, b, a] becomes [a, b]. The group is
     * then requested under the "grup" extension with cmd "create". The reply's create branch
     * inserts the group row locally.
     */
    public static void createGrup(String name, int img){
	    
    	final ISFSArray arr = new SFSArray();

    	for (int i = 0; i<Globals.selectedList.size();i++){
    		String item = Globals.selectedList.get( i ); 
    		if(!arr.contains(item))
    			arr.addUtfString(item);
    	}	
    	
    	final SFSObject sfso = new SFSObject();
	    sfso.putUtfString("cmd", "create");
	    sfso.putUtfString("name", name);
	    sfso.putInt("img", img);	    
		sfso.putSFSArray("list", arr);	
		
	    sfsClient.send(new ExtensionRequest("grup", sfso));
    }
    
    /**
     * Same duplicate-free copy of the selected contacts as createGrup, sent with cmd "add" for an
     * existing group id. No try block surrounds the send here.
     */
    public static void addGrup(int grupid){
	    
    	final ISFSArray arr = new SFSArray();

    	for (int i = 0; i<Globals.selectedList.size();i++){
    		String item = Globals.selectedList.get( i ); 
    		if(!arr.contains(item))
    			arr.addUtfString(item);
    	}	
    	
    	final SFSObject sfso = new SFSObject();
	    sfso.putUtfString("cmd", "add");
	    sfso.putInt("grupid", grupid);
		sfso.putSFSArray("list", arr);	
		
	    sfsClient.send(new ExtensionRequest("grup", sfso));
    }
    
    /**
     * Asks for a group's members. The "list" reply is passed to GrupEditActivity.updateList.
     */
    public static void getGrup(int grupid){
    	
    	try {
    		
		    final SFSObject sfso = new SFSObject();
		    sfso.putUtfString("cmd", "list");
		    sfso.putInt("grupid", grupid);	    
		    sfsClient.send(new ExtensionRequest("grup", sfso));
		    
		} catch (Exception  e) {
		    e.printStackTrace();
		}
    }
    
    /**
     * Removes the given phone from the group using cmd "delete".
     */
    public static void exitGrup(int grupid, String phone){
    	
    	try {
    		
		    final SFSObject sfso = new SFSObject();
		    sfso.putUtfString("cmd", "delete");
		    sfso.putUtfString("phone", phone);
		    sfso.putInt("grupid", grupid);	    
		    sfsClient.send(new ExtensionRequest("grup", sfso));
		    
		} catch (Exception  e) {
		    e.printStackTrace();
		}	
    	
    }
    
    /**
     * Sends the typing flag for a chat. The other side receives it as the "write" command with
     * room and status.
     */
    public static void sendWriteStatus(String phone, Boolean status){
    	
    	try {
    		
		    final SFSObject sfso = new SFSObject();
		    sfso.putUtfString("phone", phone);
		    sfso.putBool("status", status);   
		    sfsClient.send(new ExtensionRequest("write", sfso));
		    
		} catch (Exception  e) {
		    e.printStackTrace();
		}    	
    	
    }
    
    /**
     * Reports a click on an ad, with the user's language, under the "ads" extension with cmd
     * "clicked".
     */
    public static void adsClicked(int adsid){
    	
    	try {
    		
		    final SFSObject sfso = new SFSObject();
		    sfso.putUtfString("cmd", "clicked");
		    sfso.putUtfString("lang", Globals.mylang);
		    sfso.putInt("adsid", adsid);	    
		    sfsClient.send(new ExtensionRequest("ads", sfso));
		    
		} catch (Exception  e) {
		    e.printStackTrace();
		}	
    	
    }
    
    /**
     * Fetches an image off the UI thread and writes it to the given path on the UI thread. It
     * saves a message row for images (2) and locations (3). For videos (4) it only stores the
     * thumbnail, and downloadFile's callback saves the row.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
     
    	String url;
    	String filename;
    	String lat;
    	String lng;
    	String from;
    	String sendername;
    	int filetype;
    	String msg_id;
    	
        public DownloadImageTask(String url, String from, String filename, String latitude, String longitude, String sendername, int filetype, String msg_id) {
            this.url = url;
            this.filename = filename;
            this.from = from;
            this.lat = latitude;
            this.lng = longitude;
            this.sendername = sendername;
            this.filetype = filetype;
            this.msg_id = msg_id;
        }
        
        protected Bitmap doInBackground(String... urls) {
        	
            // The execute argument is the same URL as the url field.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                // Decodes straight from the network stream. On any failure the bitmap stays null.
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            
     	    FileOutputStream out = null;
     	    
     	    try {
     	           // Writes the bitmap as a JPEG at quality 100 to the path chosen in
     	           // downloadFile. A null bitmap throws inside the try and is only printed.
     	           out = new FileOutputStream(filename);
     	           result.compress(Bitmap.CompressFormat.JPEG, 100, out);
     	    } catch (Exception e) {
     	           e.printStackTrace();
     	    } finally {
     	           try{
     	               if (out != null){
     	                   out.close();
     	               }
     	           } catch(IOException e) {
     	           e.printStackTrace();
     	           }
     	    }
     	    
     	   // A location row stores "path|lat|lng" from the strings received, while an image row
     	   // stores only the path.
     	   if(filetype==2)
     	      saveMsg(from, filename, null, Globals.mylang, 2, filetype, null, msg_id, sendername);
     	   else if(filetype==3)     	      
     	      saveMsg(from, filename+"|"+lat+"|"+lng, null, Globals.mylang, 2, filetype, null, msg_id, sendername);
        }
    }

}
