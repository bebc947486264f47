/*
 * Lets the user choose a contact to receive a forwarded or shared message, then opens the chat
 * with that contact and sends the message. onCreate fills forward_msg and forward_msgtype in one
 * of two ways: from the "msg" and "msgtype" extras of an in-app forward, or from an ACTION_SEND
 * share of plain text or an image. It drops any file path that resolves inside the app's own data
 * directory. showList lists the contacts with k=1. Confirming a tapped row opens SohbetActivity,
 * sends the kept message by type ("1" text, "2" file) and finishes this screen.
 */
package com.midaro.meslang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.midaro.meslang.Adapters.KisilerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class KisisecActivity extends ActionBarActivity {

    ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
    private Context mContext;
    private ListView listView;
    /**
     * Text or file path to send; null when nothing should be sent.
     */
    private String forward_msg;
    /**
     * "1" for text and "2" for a file path. null lets the chat open without anything being sent.
     */
    private String forward_msgtype;
    /**
     * True for in-app forwards, so the calling chat screen is finished after the send. ACTION_SEND
     * shares set it to false and leave the previous activity alone.
     */
    private Boolean close_old = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kisisec);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_activity_kisisec);
        mContext = this;

        listView = (ListView)findViewById(R.id.lstKisilerSec);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Bundle extras = intent.getExtras();

        // The intent must carry extras. An in-app forward carries "msg" and "msgtype", and both go
        // through toString, so "msgtype" must be present whenever "msg" is.
        if(extras.containsKey("msg")) {
            forward_msg = extras.get("msg").toString();
            forward_msgtype = extras.get("msgtype").toString();
            // A forwarded file inside the app's data directory is cleared, so choosing a contact
            // then only opens the chat.
            if ("2".equals(forward_msgtype) && isAppDataFile(forward_msg)) {
                forward_msg = null;
                forward_msgtype = null;
            }
        }
        else if (Intent.ACTION_SEND.equals(action) && type != null) {
            close_old = false;
            // Plain text becomes a type "1" message. A share without EXTRA_TEXT sends nothing.
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if(sharedText!=null) {
                    forward_msg = sharedText;
                    forward_msgtype = "1";
                }
            } else if (type.startsWith("image/")) {
                Uri selectedImage = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (selectedImage != null) {
                    // The shared content Uri is turned into a filesystem path through the
                    // MediaStore DATA column. That path, not the Uri, is what gets sent; a provider
                    // that gives no cursor, row or DATA value leaves nothing to send.
                    String sharedPath = MediaStoreUtils.getPath(this, selectedImage);
                    if (sharedPath != null && !isAppDataFile(sharedPath)) {
                        forward_msg = sharedPath;
                        forward_msgtype = "2";
                    }
                }
            }
        }


        showList();

    }

    /**
     * Resolves both paths with getCanonicalPath, so ".", ".." and symbolic links are followed
     * before the comparison. A match is the data directory itself or anything under it. With data
     * dir /d/app, "/d/app/files/x.jpg" and "/d/app/../app/x" match, but "/d/apps/x" does not,
     * because the separator is appended. A null path returns false. An IOException returns true,
     * so a path that cannot be resolved is treated as app data and dropped.
     */
    private boolean isAppDataFile(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Rebuilds the rows and restores the scroll position like the other contact lists, but
     * excludes nobody; every k=1 contact is shown.
     */
    public void showList() {

        int index = 0;
        int top = 0;

        if(listView!=null) {
            // save index and top position
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        }

        listData.clear();

        DatabaseHelper db_helper = new DatabaseHelper(mContext);
        SQLiteDatabase db = db_helper.getWritableDatabase();
        String query = "Select * from "+Globals.table_rehber+" where k=1 order by name asc";
        try {
            int i = 0;
            Cursor rss = db.rawQuery(query, null);
            while (rss != null && rss.moveToNext()) {

                i++;
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("name", rss.getString(rss.getColumnIndex("name")));
                data.put("phone", Globals.getPhoneNumber(rss.getString(rss.getColumnIndex("phone"))));
                data.put("phone_db", rss.getString(rss.getColumnIndex("phone")));
                data.put("image", rss.getString(rss.getColumnIndex("image")));
                // Unlike in KisilerFragment, durum is copied as stored, without the lastseen
                // check.
                data.put("durum", rss.getString(rss.getColumnIndex("durum")));
                data.put("lastseen", rss.getString(rss.getColumnIndex("lastseen")));
                data.put("k", rss.getString(rss.getColumnIndex("k")));  // eğer 1 ise rehberde var demektir.
                data.put("grup", rss.getInt(rss.getColumnIndex("grup")));
                data.put("grupstatus",rss.getInt(rss.getColumnIndex("grupstatus")));
                data.put("color", (i % 2 == 0) ? "#eff1f0" : "#ffffff");
                listData.add(data);
            }
            rss.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
            db_helper.close();

        }

        KisilerAdapter adapter = new KisilerAdapter(this, listData);
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(index, top);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long l) {

                // Each tap asks for confirmation. Cancelling does nothing and keeps this screen
                // open.
                AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                adb.setTitle(R.string.onay);
                adb.setMessage(R.string.mesaj_forward);

                final HashMap<String, Object> obj = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                adb.setNegativeButton(R.string.vazgec, null);
                adb.setPositiveButton(R.string.evet, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = (String) obj.get("name");
                        String phone = (String) obj.get("phone");
                        String phone_db = (String) obj.get("phone_db");
                        String image = (String) obj.get("image");
                        String durum = (String) obj.get("durum");
                        String lastseen = (String) obj.get("lastseen");
                        int grup = (Integer) obj.get("grup");
                        int grupstatus = (Integer) obj.get("grupstatus");

                        // The chosen contact's raw phone becomes Globals.chat_room before the chat
                        // opens.
                        Globals.chat_room = phone_db;

                        Intent i = new Intent(mContext.getApplicationContext(), SohbetActivity.class);
                        i.putExtra("name", name);
                        i.putExtra("phone", phone);
                        i.putExtra("phone_db", phone_db);
                        i.putExtra("image", image);
                        i.putExtra("durum", durum);
                        i.putExtra("lastseen", lastseen);
                        i.putExtra("grup", grup);
                        i.putExtra("grupstatus",grupstatus);
                        startActivity(i);

                        // The message is sent only if something was kept. A dropped app-data file,
                        // a shared image without a path, or a share without text, leaves
                        // forward_msgtype null, so the chat just opens.
                        if("1".equals(forward_msgtype)) {    // text message
                            // The text goes out with type 1 and the contact's name as the last
                            // argument.
                            ServiceWorker.sendMsg(forward_msg,1,name);
                        }
                        else if ("2".equals(forward_msgtype)) { // file message
                            ServiceWorker.sendFile(forward_msg,name);
                        }

                        if(close_old)
                            ((SohbetActivity)Globals.mContext).finish();

                        // Closes the picker, so pressing Back in the new chat does not return
                        // here.
                        finish();
                    }
                });

                adb.show();

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_kisisec, menu);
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

        return super.onOptionsItemSelected(item);
    }

}
