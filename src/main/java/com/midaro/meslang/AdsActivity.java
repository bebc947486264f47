/*
 * Shows one advertisement taken from the shared Globals.adsobj map, whose keys match the columns
 * of the ads table, and reports the view to ServiceWorker with the ad's numeric id. Each optional
 * contact field (web, email, phone, twitter, facebook) and the image is used only when its string
 * is longer than two characters. Tapping a visible contact field hands its value to another app
 * through an intent. The action bar's up arrow behaves like the back button.
 */
package com.midaro.meslang;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class AdsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The map is read once here, and every key used below has to be present, because toString
		// on a missing key's null value throws.
		final HashMap<String, Object> ads = Globals.adsobj;
		
		setTitle(ads.get("ads_text").toString());
		
		
		
		try {
			
			// A non-numeric adsid such as "abc" only prints a stack trace, so the rest of the
			// screen is still filled in.
			ServiceWorker.adsClicked(Integer.parseInt(ads.get("adsid").toString()));
			
			
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		
		
		
		TextView ads_text = (TextView)findViewById(R.id.adsText);
		TextView ads_subtext = (TextView)findViewById(R.id.txtAdsSubText);
		final TextView ads_web = (TextView)findViewById(R.id.txtAdsWeb);
		final TextView ads_email = (TextView)findViewById(R.id.txtAdsEmail);
		final TextView ads_phone = (TextView)findViewById(R.id.txtAdsPhone);
		TextView ads_twitter = (TextView)findViewById(R.id.txtAdsTwitter);
		TextView ads_facebook = (TextView)findViewById(R.id.txtAdsFacebook);
		TextView ads_counter = (TextView)findViewById(R.id.txtAdsCounter);
		
		ads_text.setText(ads.get("ads_text").toString());
		ads_subtext.setText(ads.get("sub_text").toString());
		ads_counter.setText(ads.get("counter").toString());
		
		// The length test screens out very short values: "" or "-" never make the field visible,
		// while "a.co" (four characters) is shown and made clickable. The same rule is applied to
		// every optional field below.
		if(ads.get("web").toString().length() > 2)
		{
			final String web = ads.get("web").toString();
			ads_web.setText(web);
			ads_web.setVisibility(View.VISIBLE);
			
			ads_web.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	Uri adress = Uri.parse(web);
					Intent browser = new Intent(Intent.ACTION_VIEW, adress);
					startActivity(browser);
		        	
		        }
		    });
			
		}
		
		if(ads.get("email").toString().length() > 2)
		{
			final String email = ads.get("email").toString();
			
			ads_email.setText(email);
			ads_email.setVisibility(View.VISIBLE);
			
			ads_email.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	// ACTION_SENDTO with a mailto: URI targets mail apps and pre-fills the
		        	// recipient with the ad's address.
		        	Uri adress = Uri.parse("mailto:"+email);
					Intent browser = new Intent(Intent.ACTION_SENDTO, adress);
					startActivity(browser);
		        	
		        }
		    });
		}
		
		if(ads.get("phone").toString().length() > 2)
		{
			final String phone = ads.get("phone").toString();
			
			ads_phone.setText(phone);
			ads_phone.setVisibility(View.VISIBLE);
			
			ads_phone.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	// ACTION_DIAL only opens the dialer with the number filled in; the user still
		        	// places the call.
		        	Intent intent = new Intent(Intent.ACTION_DIAL);
		        	intent.setData(Uri.parse("tel:" + phone));
		        	startActivity(intent);
		        }
		    });
		}
		
		if(ads.get("twitter").toString().length() > 2)
		{
			final String twitter = ads.get("twitter").toString();
			ads_twitter.setText(twitter);
			ads_twitter.setVisibility(View.VISIBLE);
			
			ads_twitter.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	Uri adress = Uri.parse(twitter);
					Intent browser = new Intent(Intent.ACTION_VIEW, adress);
					startActivity(browser);
		        	
		        }
		    });
			
		}
		
		if(ads.get("facebook").toString().length() > 2)
		{
			final String facebook = ads.get("facebook").toString();
			ads_facebook.setText(facebook);
			ads_facebook.setVisibility(View.VISIBLE);
			
			ads_facebook.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	Uri adress = Uri.parse(facebook);
					Intent browser = new Intent(Intent.ACTION_VIEW, adress);
					startActivity(browser);
		        	
		        }
		    });
			
		}
		
		
		ImageView img_ads = (ImageView)findViewById(R.id.imageAdsView);
		
		if(ads.get("image").toString().length() > 2)
		{
			// Picasso fetches the image URL asynchronously and sets it on the view when it
			// arrives; without a usable URL the ImageView keeps its layout content.
			Picasso.with(this).load(ads.get("image").toString()).into(img_ads);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ads, menu);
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

		// The up arrow enabled in onCreate arrives as android.R.id.home and is handled exactly
		// like the back button.
		if (id == android.R.id.home)
		{
		onBackPressed();
		return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
