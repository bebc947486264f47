/*
 * Lets the user pick contacts to add to an existing group. It lists contacts from the local table
 * whose k is 1 and leaves out phones already in Globals.grupList, which GrupEditActivity fills
 * with the current members. Globals.selectedList is cleared on create, and saveGrup checks it
 * before calling ServiceWorker.addGrup with this group's id.
 */
package com.midaro.meslang;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.midaro.meslang.Adapters.KisilerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class GrupKisiActivity extends ActionBarActivity {

    private Context mContext;
    private int grupid=0;
    private ListView listView;
    ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grup_kisi);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;
        Globals.mContext = this;
        // Group id passed by GrupEditActivity. The intent must carry extras.
        grupid = this.getIntent().getExtras().getInt("grupid");
        listView = (ListView)findViewById(R.id.lstGrup);
        // Starts with an empty selection, so choices from an earlier visit never carry over.
        Globals.selectedList.clear();
        showList();
    }

    /**
     * Rebuilds the rows from the database on each call while keeping the scroll position. On the
     * first call from onCreate the list has no children yet, so index and top stay 0.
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

                // i counts every row, including skipped ones, so stripes follow the query
                // position. If rows 1 and 3 are kept and row 2 is skipped, both kept rows get
                // "#ffffff".
                i++;
                String phone = rss.getString(rss.getColumnIndex("phone"));

                // Existing members are skipped by raw phone, which matches the raw values
                // GrupEditActivity stores.
                if(Globals.grupList.contains(phone)==false) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("name", rss.getString(rss.getColumnIndex("name")));
                    data.put("phone", Globals.getPhoneNumber(rss.getString(rss.getColumnIndex("phone"))));
                    data.put("phone_db", rss.getString(rss.getColumnIndex("phone")));
                    data.put("image", rss.getString(rss.getColumnIndex("image")));
                    data.put("k", rss.getString(rss.getColumnIndex("k")));  // eğer 1 ise rehberde var demektir.
                    // Rows here carry "checkbox" true. The lists in KisilerFragment and
                    // KisisecActivity put no such key.
                    data.put("checkbox", true);
                    data.put("color", (i % 2 == 0) ? "#eff1f0" : "#ffffff");
                    listData.add(data);
                }
            }
            rss.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The database and helper are closed even if the query throws. Rows read before a
            // failure still go to the adapter.
            db.close();
            db_helper.close();

        }

        KisilerAdapter adapter = new KisilerAdapter(this, listData);
        listView.setAdapter(adapter);
        // Restores the saved scroll offset after the new adapter replaces the old one.
        listView.setSelectionFromTop(index, top);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long l) {


            }
        });
    }

    /**
     * With an empty Globals.selectedList, only an error alert is shown and the screen stays open.
     * Otherwise the server request is made and the screen closes, returning to GrupEditActivity,
     * whose onResume reloads the members.
     */
    public void saveGrup(View v){

        if(Globals.selectedList.size()<1){
            Globals.showAlert(getString(R.string.hata), getString(R.string.alert_grupkisiler));
        }
        else{
            ServiceWorker.addGrup(grupid);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grup_kisi, menu);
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
