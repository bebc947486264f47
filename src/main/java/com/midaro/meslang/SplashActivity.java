/*
 * Runs the start-up work on launch: installs MultiDex, starts Crashlytics, records the SIM country
 * in Globals.sim_ulke, creates the three storage folders and loads the saved settings. After
 * SPLASH_TIME_OUT milliseconds it opens either the settings screen or the main screen, then
 * finishes itself. The choice depends on whether Globals.myphone is still null after
 * Globals.getAyarlar.
 */
package com.midaro.meslang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class SplashActivity extends Activity {
	
	private static int SPLASH_TIME_OUT=500;
	private static String phoneulke;
	private static String dil;
	private static String name;
	private static String phone;
	private static String dilname;
	/**
	 * Holds this activity for the delayed Runnable, where this refers to the Runnable.
	 */
	Activity act;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MultiDex.install(getBaseContext());

		Fabric.with(this, new Crashlytics());

	    setContentView(R.layout.activity_splash);
	    Globals.mContext=this;
		act=this;
		Globals.trace("Splash onCreate");
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    String countryCodename = tm.getSimCountryIso();
	    Globals.sim_ulke=countryCodename;
	    Globals.createDirIfNotExists(Globals.main_path);
        Globals.createDirIfNotExists(Globals.images_path);
        Globals.createDirIfNotExists(Globals.images_sent_path);
		Globals.getAyarlar();


	    new Handler().postDelayed(new Runnable() {

	        /*
	         * Showing splash screen with a timer.
	         */

	        @Override
	        public void run() {
				if (Globals.myphone == null) {
					// The display name of the device language in the device locale, for example
					// "English".
					Globals.mylang=Locale.getDefault().getDisplayLanguage();
					Intent i = new Intent(SplashActivity.this, AyarlarActivity.class);
					i.putExtra("startmain", "yes");
					startActivity(i);
				} else {
					Globals.setConfig(act);
					Intent ii = new Intent(SplashActivity.this, MainActivity.class);
					ii.putExtra("updaterehber", "yes");
					startActivity(ii);
				}
				// Finishing removes the splash from the back stack, so Back from the next screen
				// does not return here.
				finish();
	        }
	    }, SPLASH_TIME_OUT);

	}


}
