/*
 * Lets the user enter a name, country code, phone number and language, and verifies the phone
 * number by SMS before saving. saveAyarlar validates the form and, when the number differs from
 * the stored one, asks the server to send a code. showOnay then locks the form and polls once a
 * second for a received code, and checkOnay sends the code back for confirmation. openMain is
 * reached after a confirmed code or when the number is unchanged. It copies the form into Globals,
 * stores it in the settings table and opens MainActivity.
 */
package com.midaro.meslang;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AyarlarActivity extends ActionBarActivity {
	private EditText ayar_kod;
	private EditText ayar_telefon;
	private EditText ayar_name;
	private Spinner ayar_dil;
	/**
	 * Maps each language name shown in the spinner to its language code, filled in onCreate from
	 * the parallel arrays Globals.main_diller and Globals.main_kodlar.
	 */
	Map<String,String> dillermap = new HashMap<String,String>();
	Activity act;
	/**
	 * Stays "no" unless the launching intent carries a startmain extra; onBackPressed opens
	 * MainActivity only while it is "no".
	 */
	private String startmain="no";
	/**
	 * Captured when the activity object is built, before any edit, so saveAyarlar can tell whether
	 * the user changed the number.
	 */
	private String oldphone = Globals.myphone;
	private String newphone;
	/**
	 * Counts spinner selection callbacks so the one fired by the initial selection is ignored.
	 */
	private int spinner_cnt=0;
	/**
	 * Runs the SMS-code polling on the main thread; onDestroy removes everything it has queued.
	 */
	private final Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ayarlar);
		Globals.mContext = this;
		act = this;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		
		
		setTitle(R.string.title_activity_ayarlar);
		
		try {
			// When the intent has no extras, getExtras returns null and the exception is caught,
			// leaving startmain at "no".
			startmain = getIntent().getExtras().get("startmain").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		getSupportActionBar().setIcon(R.drawable.icon_header);
		
		String[] diller = Globals.main_diller;
		String[] kodlar = Globals.main_kodlar;
		
		ayar_name = (EditText)findViewById(R.id.ayar_name);
		ayar_telefon = (EditText)findViewById(R.id.ayar_telefon);
		ayar_kod = (EditText)findViewById(R.id.ayar_kod);
		ayar_dil = (Spinner)findViewById(R.id.ayar_dil);
		
		if(Globals.myphone != null)
		{
			// The stored number is expected to hold the country part and the local part separated
			// by the letter "l"; reading parts[1] needs that separator to exist.
			String[] parts = Globals.myphone.split("l");
			
			ayar_name.setText(Globals.myname);
			ayar_kod.setText(parts[0]);
			ayar_telefon.setText(parts[1]);
		}
		
		// Without a saved country code, one is derived from the SIM's ISO country, for example
		// "us" becomes "US" and PhoneNumberUtil returns 1.
		if(Globals.myphone_ulke == null)
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodename = tm.getSimCountryIso();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            int countryCode = phoneUtil.getCountryCodeForRegion(countryCodename.toUpperCase());
            Globals.myphone_ulke = ""+countryCode;
		}
		
		// Runs after the split above, so the country code field ends up showing
		// Globals.myphone_ulke rather than parts[0].
		ayar_kod.setText(Globals.myphone_ulke);

		
		List<String> list = new ArrayList<String>();
		
		for(int i=0; i<diller.length; i++)
	    {
			dillermap.put(diller[i], kodlar[i]);
			list.add(diller[i]);
	    }
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		
		ayar_dil.setAdapter(dataAdapter);
		ayar_dil.setSelection(dataAdapter.getPosition(Globals.mylang_name));
		
		ayar_dil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    	
		    	spinner_cnt++;
		    	
		    	// the first call comes from the initial selection, not from the user
		    	if(spinner_cnt > 1)
		    	{
		    		
		    	// Only a user choice reaches here: the code is looked up from the displayed name,
		    	// and both are written to Globals before setConfig.
		    	Globals.mylang = dillermap.get(parent.getItemAtPosition(pos).toString());
		    	Globals.mylang_name = parent.getItemAtPosition(pos).toString();
		    	
		    	Globals.setConfig(act);
		    	
		    	 // The screen is finished and started again so the new language takes effect;
		    	 // passing startmain on keeps the back behaviour of the original launch.
		    	 finish();
				 Intent myIntent = new Intent(AyarlarActivity.this, AyarlarActivity.class);
				 myIntent.putExtra("startmain", startmain);
				 
				 AyarlarActivity.this.startActivity(myIntent);
				    
		    	}
		    	
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    	
		    }

		});
		
		// Without a connection the number cannot be verified, so a blocking alert is shown whose
		// only button exits.
		if(!Globals.isOnline())
		{
			showNetworkAlert();
		}
		
		
		
	}
	
	public void saveAyarlar(View v)
	{
		// Checks run in order and stop at the first failure: a 9-character phone field is rejected
		// before the name is looked at, and a name needs at least 5 characters, so "Ali B" passes.
		if(ayar_telefon.getText().toString().length() < 10)
		{
			Globals.showAlert(getString(R.string.hata), getString(R.string.alert_telefon_yamzadiniz));
		}
		else if(ayar_name.getText().toString().length() < 5)
		{
			Globals.showAlert(getString(R.string.hata), getString(R.string.alert_adsoyad_yamzadiniz));
		}
		else
		{
			// Replacing null with "x" lets equals run below even when no number was stored before.
			if(oldphone == null)
			{
				oldphone="x";
			}
			
			
			
			// The candidate is built as "+" + country code + local number before setPhoneNumber
			// and compared with the old one. On a match no SMS is needed, so settings are saved
			// directly and the login details updated.
			if(oldphone.equals(Globals.setPhoneNumber("+"+ayar_kod.getText().toString()+ayar_telefon.getText().toString())))
			{
				openMain();
				try {
					ServiceWorker.updateLoginDetails();
					
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			else
			{
				
				// The country code is stored in Globals before setPhoneNumber is called on the
				// local part alone.
				Globals.myphone_ulke = ayar_kod.getText().toString();
				newphone = Globals.setPhoneNumber(ayar_telefon.getText().toString());
				
				Globals.trace("saveAyarlar newphone:"+newphone);
				
				final Button btnsave = (Button)findViewById(R.id.btnAyarSave);
				// The button stays disabled while the request is pending and is re-enabled on any
				// answer other than "1" or on failure, so one tap sends one SMS request.
				btnsave.setEnabled(false);
				
				AsyncHttpClient client = new AsyncHttpClient();
		    	
		    	
				client.get(Globals.serverurl+"sms.php?phone="+newphone+"&name="+Uri.encode(ayar_name.getText().toString())+"&lang="+dillermap.get(ayar_dil.getSelectedItem().toString()), new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(String response){
						
						
						Globals.trace("saveAyarlar response:"+response);
						
						// The server answers the plain string "1" when the code has been sent; any
						// other body counts as an error.
						if(response.equals("1"))
						{
							showOnay();
						}
						else
						{
							btnsave.setEnabled(true);
							Toast.makeText(getApplicationContext(), R.string.sms_hata,
								      Toast.LENGTH_LONG).show();
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content){
						btnsave.setEnabled(true);
						Toast.makeText(getApplicationContext(), R.string.sms_hata,
							      Toast.LENGTH_LONG).show();
					}
				});
			}
			
		}
	}
	
	public void showOnay()
	{
		// This flag keeps the polling loop below alive and is cleared once a code is found.
		Globals.waiting_sms = true;
		
		Button btnsave = (Button)findViewById(R.id.btnAyarSave);
		final Button btnonay = (Button)findViewById(R.id.btnOnay);
		btnsave.setEnabled(false);
		btnonay.setVisibility(View.VISIBLE);
		TextView txtphone = (TextView)findViewById(R.id.ayar_telefon);
		TextView txtname = (TextView)findViewById(R.id.ayar_name);
		final TextView txtonay = (TextView)findViewById(R.id.txtOnay);
		TextView txtsmskodu = (TextView)findViewById(R.id.txtSmsKodu);
		TextView txtlutfen = (TextView)findViewById(R.id.txtLutfen);
		TextView txtulke = (TextView)findViewById(R.id.ayar_kod);
		
		// Number, country code and name are locked so the code confirmed later belongs to the
		// values already sent to the server.
		txtphone.setEnabled(false);
		txtulke.setEnabled(false);
		txtname.setEnabled(false);
		txtsmskodu.setVisibility(View.VISIBLE);
		txtonay.setVisibility(View.VISIBLE);
		txtlutfen.setVisibility(View.VISIBLE);
		
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		    // poll every second for the received confirmation code
			  if(Globals.waiting_sms )
			  {
				// The next run is scheduled before checking, so polling continues each second
				// until waiting_sms turns false or onDestroy removes the callbacks.
				handler.postDelayed(this, 1000);
				
				String kod = Globals.getLastOnayKodu();
				
				if(kod != null)
				{
					Globals.waiting_sms = false;
					txtonay.setText(kod);
					// The found code is written into the field and a tap on the confirm button is
					// simulated, so confirmation needs no user action.
					btnonay.performClick();
				}
				
			  }
		  }
		}, 1000);
		
		
		// The loading dialog opened here is closed at the start of checkOnay.
		Globals.showLoading(Globals.mContext,getString(R.string.app_name),getString(R.string.lutfen_bekleyiniz));
		
	}
	
	
	public void checkOnay(View v)
	{
		// Closes the dialog from showOnay first, whether or not the code turns out to be accepted.
		Globals.hideLoading();
		TextView txtonay = (TextView)findViewById(R.id.txtOnay);
		final String onaykodu = txtonay.getText().toString();
		
		// Codes shorter than five characters, such as "1234", are rejected locally without a
		// request.
		if(onaykodu.length() < 5)
		{
			Toast.makeText(getApplicationContext(), R.string.sms_kodu_hatali,
				      Toast.LENGTH_LONG).show();
		}
		else
		{
			final Button btnonay = (Button)findViewById(R.id.btnOnay);
			btnonay.setEnabled(false);
			AsyncHttpClient client = new AsyncHttpClient();
	    	
	    	
			// Uses newphone set in saveAyarlar, so this only works after a saveAyarlar request in
			// the same activity instance.
			client.get(Globals.serverurl+"sms.php?phone="+newphone+"&onaykodu="+onaykodu, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String response){
					
					// "1" means the server accepted the code; the settings are then saved and the
					// main screen opened.
					if(response.equals("1"))
					{
						openMain();
					}
					else
					{
						btnonay.setEnabled(true);
						Toast.makeText(getApplicationContext(), R.string.sms_kodu_hatali,
							      Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content){
					btnonay.setEnabled(true);
					Toast.makeText(getApplicationContext(), R.string.alert_nointernet_mesaj,
						      Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}
	
	public void openMain()
	{
		// Every value is read from the form again, so what is saved is what the fields show at
		// this moment.
		Globals.mylang_name = ayar_dil.getSelectedItem().toString();
		Globals.mylang = dillermap.get(ayar_dil.getSelectedItem().toString());
		Globals.myname = ayar_name.getText().toString();
		Globals.myphone_ulke = ayar_kod.getText().toString();
		Globals.myphone = Globals.setPhoneNumber(ayar_telefon.getText().toString());
		Globals.myversion = "1.37";
		
		try{
			
			DatabaseHelper db_helper = new DatabaseHelper(Globals.mContext);
			SQLiteDatabase db = db_helper.getWritableDatabase();
			
			// name is UNIQUE in the settings table, so each REPLACE overwrites the existing row
			// for its key instead of adding a duplicate.
			db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('name',?)", new Object[]{Globals.myname});
			db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('phone',?)", new Object[]{Globals.myphone});
			db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('phoneulke',?)", new Object[]{Globals.myphone_ulke});
			db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('dil',?)", new Object[]{Globals.mylang});
			db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('dilname',?)", new Object[]{Globals.mylang_name});
			db.execSQL("REPLACE into "+Globals.table_ayarlar+" (name,val) VALUES ('version',?)", new Object[]{Globals.myversion});
			
			db.close();
			db_helper.close();
			
			}
		catch(Exception e){ e.printStackTrace();}
		
		// Reached even when the database write fails, since that exception is only printed;
		// MainActivity gets updaterehber "yes".
		Intent ii=new Intent(this, MainActivity.class); 
		ii.putExtra("updaterehber", "yes");
		startActivity(ii);
        finish();
	}
	
	@Override 
	protected void onResume(){ 
	    super.onResume(); 
	   
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// stops the code polling of showOnay
		handler.removeCallbacksAndMessages(null);
	}
	
	
	
	@Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first; MainActivity is then started only for
        // launches without startmain, with updaterehber "no".
        super.onBackPressed();
        
        if(startmain.equals("no"))
        {
        	Intent ii=new Intent(this, MainActivity.class); 
        	ii.putExtra("updaterehber", "no");
    		startActivity(ii);
        }
        
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_new_ads, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		if (id == android.R.id.home)
		{
		onBackPressed();
		return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * The dialog is not cancelable, so back cannot dismiss it, and its only button ends the
	 * process with System.exit(0).
	 */
	public void showNetworkAlert()
	{
			
			
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	     
	     // Setting Dialog Title
	     alertDialog.setTitle(Globals.mContext.getString(R.string.alert_nointernet_title));
	 
	     // Setting Dialog Message
	      alertDialog.setCancelable(false);
	     alertDialog.setMessage(Globals.mContext.getString(R.string.alert_nointernet_mesaj));
	 
	 
	     // Setting Positive button: exits the app
	     alertDialog.setPositiveButton(Globals.mContext.getString(R.string.tamam), new DialogInterface.OnClickListener() {
	  
	 
	             public void onClick(DialogInterface dialog, int which) {
	                 
	            	 System.exit(0);
	            	 
	             }
	     });

	     // Showing Alert Message
	     alertDialog.show();
	}
	
}
