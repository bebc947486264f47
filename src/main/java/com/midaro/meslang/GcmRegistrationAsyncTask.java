/*
 * Registers the device for Google Cloud Messaging on a background thread and passes the resulting
 * registration id on. doInBackground builds the backend Registration client on first use, obtains
 * the id, and saves it with the app version in the settings table. It then sends the id through
 * ServiceWorker and registers it with the backend. An IOException at any of these steps ends the
 * task with an "Error:" message, which onPostExecute ignores.
 */
package com.midaro.meslang;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.midaro.meslang.backend.registration.Registration;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;

import java.io.IOException;

class GcmRegistrationAsyncTask extends AsyncTask<Void, Void, String> {
	
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Static, so the client built by the first task is reused by later instances.
     */
    private static Registration regService = null;
    private GoogleCloudMessaging gcm;
    private Context context;

    public GcmRegistrationAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (regService == null) {
            Registration.Builder builder = new Registration.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new AndroidJsonFactory(),
                    null)
                    .setRootUrl("https://backend.example/_ah/api/");
            regService = builder.build();
            }

        String msg = "";
        try {
        	
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            // gcm.register blocks while contacting the service, which is why this runs in
            // doInBackground.
            String regId = gcm.register(SENDER_ID);
            msg = "Device registered, registration ID=" + regId;
            
            System.out.println("deniz:"+msg);
            
            try {

				// Uses Globals.mContext rather than the constructor's context; a failure here is
				// only printed and does not stop the id from being sent.
				DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
				SQLiteDatabase db = db_helper.getWritableDatabase();

				Globals.regId = regId;
				Globals.myversion = "1.37";
				// REPLACE keyed on the UNIQUE name column keeps a single row each for regId and
				// version.
				db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('regId','"+Globals.regId+"')");
				db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('version','"+Globals.myversion+"')");
				
				db.close();
				db_helper.close();

				} catch(Exception e){ e.printStackTrace();}
            
            ServiceWorker.sendToken(regId);
            
            // Register the device with the backend endpoint.
            regService.register(regId).execute();

        } catch (IOException ex) {
            ex.printStackTrace();
            msg = "Error: " + ex.getMessage();
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {
    }
}
