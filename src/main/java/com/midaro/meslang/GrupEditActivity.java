/*
 * Shows one group's members and lets the current user leave the group, remove members, add members
 * and change the group picture. onCreate reads the group's name and id from the launching intent
 * and clears Globals.grupList. onResume asks ServiceWorker.getGrup for the group, and updateList
 * rebuilds both the rows and Globals.grupList from a member array and the owner's phone.
 * GrupKisiActivity, opened from the menu, reads Globals.grupList to hide people already in the
 * group. A new picture goes through a pick request, then a crop request into a private file, then
 * a multipart upload on a background thread.
 */
package com.midaro.meslang;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.camera.CropImageIntentBuilder;
import com.midaro.meslang.Adapters.GrupListAdapter;
import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.squareup.picasso.Picasso;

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

public class GrupEditActivity extends ActionBarActivity {

    private Context mContext;
    /**
     * Group id from the "grupid" extra. It is 0 until onCreate reads it, and getInt also yields 0
     * if the extra is absent.
     */
    private int grupid = 0;
    private ListView listView;
    private GrupListAdapter adapter;
    /**
     * Request codes that tell onActivityResult whether a result is the picked image or the cropped
     * one.
     */
    private static int REQUEST_PICTURE = 1;
    private static int REQUEST_CROP_PICTURE = 2;
    /**
     * Row maps handed to GrupListAdapter. removeItem deletes from this same list by position, so
     * positions must match adapter rows.
     */
    ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grup_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        // Points the shared Globals.mContext at this activity. onResume does this again after the
        // user returns from another screen.
        Globals.mContext = this;
        listView = (ListView) findViewById(R.id.lstGrupEdit);

        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry extras; without a bundle this line throws.
        setTitle(extras.getString("name"));
        grupid = extras.getInt("grupid");

        // Emptied here so that only the members loaded by updateList end up in the shared list.
        Globals.grupList.clear();

        Button btn = (Button)findViewById(R.id.btnExitGrup);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving marks the group status 0 locally and tells the server that this phone
                // exits. It then closes both the chat screen held in
                // SohbetActivity.activity_sohbet and this screen.
                Globals.updateGrupStatus(grupid,0);
                ServiceWorker.exitGrup(grupid,Globals.myphone);
                SohbetActivity.activity_sohbet.finish();
                finish();
            }
        });

        img = (ImageView)findViewById(R.id.grupImage);
        // Loads the group picture by URL and shows the group icon while loading and on error.
        Picasso.with(this)
                .load(Globals.getGrupPicUrl(grupid))
                .placeholder(R.drawable.ic_action_group)
                .error(R.drawable.ic_action_group)
                .into(img);
    }

    ImageView img;

    /**
     * The picture becomes clickable only when owner equals Globals.myphone, and in that case every
     * row gets isowner true. The user's own entry is skipped, so the rows and Globals.grupList
     * hold only the other members. Each call builds a new adapter.
     */
    public void updateList(String owner,ISFSArray arr){

        if(owner.equals(Globals.myphone))
        {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPicture(v);
                }
            });
        }

        listData.clear();
        for(int i=0;i<arr.size();i++){
            ISFSObject obj =arr.getSFSObject(i);
            if(Globals.myphone.equals(obj.getUtfString("phone"))==false) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("name", obj.getUtfString("name"));
                // "phone" holds the display form from Globals.getPhoneNumber. "phone_db" keeps the
                // raw value, which removeItem and Globals.grupList use.
                data.put("phone", Globals.getPhoneNumber(obj.getUtfString("phone")));
                data.put("phone_db", obj.getUtfString("phone"));
                data.put("isowner", owner.equals(Globals.myphone));
                // The stripe color follows the index in arr, not the row count, so skipping the
                // user's own entry can give two neighbours the same color. With the own phone at
                // index 1 of three, the rows from indexes 0 and 2 both get "#eff1f0".
                data.put("color", (i % 2 == 0) ? "#eff1f0" : "#ffffff");

                listData.add(data);
                Globals.grupList.add(obj.getUtfString("phone"));
            }
        }

        adapter = new GrupListAdapter(this, listData);
        listView.setAdapter(adapter);
    }

    public void selectPicture(View v){
        startActivityForResult(MediaStoreUtils.getPickImageIntent(this), REQUEST_PICTURE);
    }

    /**
     * pos indexes listData and phone is the raw member phone. The method removes the member
     * locally, asks the server to take that phone out of the group, then refreshes the adapter.
     * updateList must have run first so that the adapter exists.
     */
    public void removeItem(int pos,String phone){
        Globals.grupList.remove(phone);
        ServiceWorker.exitGrup(grupid,phone);
        listData.remove(pos);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume(){
        super.onResume();
        Globals.mContext = this;
        // Reloads the members on every resume, so people added in GrupKisiActivity show up once it
        // finishes.
        ServiceWorker.getGrup(grupid);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // The same private path is both the crop output and the upload source, so both branches
        // agree on it.
        final File croppedImageFile = new File(getFilesDir(), "grup.jpg");
        if(requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {
            Uri croppedImage = Uri.fromFile(croppedImageFile);
            // Crops to 200 by 200 and writes the result to grup.jpg. The cropper's result comes
            // back with REQUEST_CROP_PICTURE.
            CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200, croppedImage);
            cropImage.setOutlineColor(0xFF03A9F4);
            cropImage.setSourceImage(imageReturnedIntent.getData());
            startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PICTURE);
        }
        else if(requestCode == REQUEST_CROP_PICTURE && resultCode == RESULT_OK) {
            // Shows the cropped file at once, before and whatever the outcome of the upload.
            img.setImageBitmap(BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath()));

            // Network work runs off the UI thread; only the alert is posted back through
            // runOnUiThread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                        FileBody fileBody = new FileBody(croppedImageFile);
                        builder.addPart("file", fileBody);
                        builder.addTextBody("__to","gruppicture");
                        builder.addTextBody("__grupid",grupid+"");
                        // The upload goes to the HTTP upload address that the SmartFox client in
                        // ServiceWorker.sfsClient reports.
                        String httpUploadURI = ServiceWorker.sfsClient.getHttpUploadURI();
                        HttpPost request = new HttpPost(httpUploadURI);
                        request.setEntity(builder.build());
                        HttpClient client = new DefaultHttpClient();
                        try {
                            client.execute(request);
                            // Reached only when execute returns without an IOException. A network
                            // failure shows the no-internet alert instead.
                            Globals.imgcache.put(grupid, Globals.imgcache.get(grupid) + 1); // Urlye yeni resim için.
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Globals.showAlert(getString(R.string.alert_nointernet_title), getString(R.string.alert_nointernet_mesaj));
                                }
                            });
                        } finally {
                            // Shut down on both success and failure, so each upload's client is
                            // released.
                            client.getConnectionManager().shutdown();
                        }
                    } catch (Exception e) {
                        // Any other exception is only logged, and no alert is shown.
                        Globals.trace(e.getMessage());
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grup_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_add_person) {
            // Passes the group id so the picker adds members to this group. When the user comes
            // back, onResume reloads the member list.
            Intent i = new Intent(GrupEditActivity.this,GrupKisiActivity.class);
            i.putExtra("grupid",grupid);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
