/*
 * Builds a chat group. It lists saved contacts whose k column is 1, lets the user pick a picture,
 * crop it and upload it in the background, and on save checks the name and member count before
 * calling ServiceWorker.createGrup. Membership is read from Globals.selectedList, and whether an
 * upload succeeded is carried in the static IMGUPLOADED. finishGrup opens the new group's chat and
 * closes this screen.
 */
package com.midaro.meslang;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.camera.CropImageIntentBuilder;
import com.midaro.meslang.Adapters.KisilerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class GrupActivity extends ActionBarActivity {

    /**
     * IMGUPLOADED is static, so its value outlives this activity instance; onCreate resets it. It
     * is passed to createGrup to say whether a picture was sent.
     */
    private static int REQUEST_PICTURE = 1, REQUEST_CROP_PICTURE = 2 , IMGUPLOADED = 0;
	private ListView listView;
	private ImageView imageView;
	private EditText grupname;
	private Context mContext;
    /**
     * Each row holds the name, the national phone, the stored phone, image, k, a checkbox flag and
     * a background colour for KisilerAdapter.
     */
    ArrayList<HashMap<String,Object>> listData = new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grup);
		// Global helpers such as showAlert and DatabaseHelper use Globals.mContext, so it must
		// point at this screen. onResume sets it again after another activity returns.
		Globals.mContext = this;
		setTitle(R.string.title_activity_grup);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		listView = (ListView) findViewById(R.id.lstGrup);
		grupname = (EditText) findViewById(R.id.edGrupAdi);
		imageView = (ImageView) findViewById(R.id.grupImageNew);
		// saveGrup counts selectedList and sends IMGUPLOADED, so neither may carry over from an
		// earlier screen.
		Globals.selectedList.clear();
		IMGUPLOADED = 0;
	    showList();

	}
	
	/**
	 * Rebuilds listData from rehber rows with k=1, sorted by name, and keeps the scroll position.
	 * The first visible index and its top offset are saved before the adapter is replaced and
	 * restored afterwards. A stored phone without an "l" makes getPhoneNumber throw, and the catch
	 * then skips the remaining rows.
	 */
	public void showList(){
	  	 int index = 0, top = 0;
	  	 if( listView != null ){
	  	     // save index and top position
	  	     index = listView.getFirstVisiblePosition();

	  	     View v = listView.getChildAt(0);
	  	     top = (v == null) ? 0 : v.getTop();

	  	 }

	  	 listData.clear();
	  	 
	  	DatabaseHelper db_helper = new DatabaseHelper(mContext);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		String query = "Select * from "+Globals.table_rehber + " where k=1 order by name asc";
		try{
			Cursor rss = db.rawQuery(query, null);
			HashMap<String, Object> data ;
			int i=0;
			while (rss != null && rss.moveToNext()) {

				i++;
				data = new HashMap<String, Object>();
				data.put("name",rss.getString(rss.getColumnIndex("name")));
				data.put("phone",Globals.getPhoneNumber(rss.getString(rss.getColumnIndex("phone"))));
				data.put("phone_db",rss.getString(rss.getColumnIndex("phone")));
				data.put("image",rss.getString(rss.getColumnIndex("image")));
				data.put("k",rss.getString(rss.getColumnIndex("k")));
				data.put("checkbox",true);
				// i is incremented before this line, so the first row (i=1) is "#ffffff" and the
				// second is "#eff1f0".
				data.put("color", i % 2 == 0 ? "#eff1f0" : "#ffffff");
				listData.add(data);
			}
			rss.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			  db.close();
			  db_helper.close();
		}
		
		KisilerAdapter adapter = new KisilerAdapter(this, listData);
		listView.setAdapter(adapter);
		listView.setSelectionFromTop( index, top );
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	public void selectPicture(View v){
		// Starts the chain pick, then crop (REQUEST_CROP_PICTURE), then upload, which continues in
		// onActivityResult.
		startActivityForResult(MediaStoreUtils.getPickImageIntent(this), REQUEST_PICTURE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The same file is both the crop output and the upload source, so each crop overwrites
		// grup.jpg in the app's files directory.
		File croppedImageFile = new File(getFilesDir(), "grup.jpg");

		if(requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {
			Uri croppedImage = Uri.fromFile(croppedImageFile);
            // The crop output is fixed at 200 by 200 pixels.
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, croppedImage);
            cropImage.setOutlineColor(0xFF03A9F4);
            cropImage.setSourceImage(data.getData());

            startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PICTURE);
        } else if(requestCode == REQUEST_CROP_PICTURE && resultCode == RESULT_OK) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath()));
    		// Network I/O is not allowed on Android's main thread, so the upload runs on its own
    		// thread. The preview above is set before the upload finishes.
    		Thread thread = new Thread(new Runnable() {
    			 
                public void run() {
                	try{
	                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	                    
	                    FileBody fileBody = new FileBody(croppedImageFile);
	                    builder.addPart("file", fileBody);
	                    builder.addTextBody("__to", "gruppicture");
	                    builder.addTextBody("__grupid", "new");
	    				  
	
	                    
	            		// The upload goes to the HTTP upload address of the shared SmartFox
	            		// client.
	            		String httpUploadURI = ServiceWorker.sfsClient.getHttpUploadURI();
	                    HttpPost request = new HttpPost(httpUploadURI);
	                    request.setEntity(builder.build());
	                    HttpClient client = new DefaultHttpClient();
				        
						try {
							// Set only when the server answers the upload with status 200.
							if (client.execute(request).getStatusLine().getStatusCode() == 200)
								IMGUPLOADED = 1;
						} catch (IOException e) {
							e.printStackTrace();
							// The alert touches views, so it is posted back to the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									Globals.showAlert(getString(R.string.alert_nointernet_title), getString(R.string.alert_nointernet_mesaj));
								}
							});
						} finally {
							// Releases the client's connections whether the request succeeded or
							// failed.
							client.getConnectionManager().shutdown();
						}
                	}catch (Exception e) {
            			Globals.trace(e.getMessage());
            			e.printStackTrace();
    				}
                }
            });
            thread.start();
        }
	}
	
	/**
	 * Requires a name of at least 3 characters and at least 2 selected contacts, so "ab" is
	 * rejected. Saving before the background upload returns sends IMGUPLOADED as 0.
	 */
	public void saveGrup(View v){

		if(grupname.getText().toString().length() < 3 ){
			Globals.showAlert(getString(R.string.hata), getString(R.string.alert_grupadi));
		}else {
			if(Globals.selectedList.size() < 2 ){
				Globals.showAlert(getString(R.string.hata), getString(R.string.alert_grupkisiler));
			}else {
				ServiceWorker.createGrup(grupname.getText().toString() , IMGUPLOADED);
			}
		}
		
	}
	
	/**
	 * Passes the literal string "null" for image, durum and lastseen, and grupstatus 1. finish()
	 * removes this screen so Back does not return to it.
	 */
	public void finishGrup(String name , String grupphone , int grupid){
		Intent intent = new Intent(this, SohbetActivity.class);
	    intent.putExtra("name", name);
	    intent.putExtra("phone", Globals.getPhoneNumber(grupphone));
	    intent.putExtra("phone_db", grupphone);
	    intent.putExtra("image", "null");
	    intent.putExtra("durum", "null");
	    intent.putExtra("grup", grupid);
	    intent.putExtra("grupstatus", 1);
	    intent.putExtra("lastseen", "null");
	    startActivity(intent);
		finish();
	}
	
	@Override
    public void onResume(){
        super.onResume();
        Globals.mContext = this;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_grup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button acts as Back, and the settings item is consumed without any action.
		boolean ret = true;
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
		}else if (id == android.R.id.home) {
			onBackPressed();
        } else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
