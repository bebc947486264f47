/*
 * Fragment that shows the local contact list as a ListView, optionally filtered by name.
 * showContactList runs its whole query and list rebuild on the hosting activity's UI thread and
 * keeps the scroll position. Tapping a contact whose k is "1" opens SohbetActivity with that
 * contact's details. Tapping any other contact sends an invitation through
 * ServiceWorker.sendDavetiye.
 */
package com.midaro.meslang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.midaro.meslang.Adapters.KisilerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class KisilerFragment extends Fragment {

    /**
     * Set from the container in onCreateView and cast to Activity in showContactList, so
     * showContactList must not run before the view is created.
     */
    private Context mContext;
    private ListView listView;
    ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_kisiler, container,
                false);
        mContext = container.getContext();


        listView = (ListView) view.findViewById(R.id.lstKisiler);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A null search lists every contact. Otherwise the term is wrapped in % and bound as a LIKE
     * argument, so "ali" matches any name that contains "ali". Rows are ordered by k descending
     * and then by name, which puts k=1 contacts first.
     */
    public void showContactList(final String search) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {

                int index=0;
                int top=0;

                if(listView!=null) {
                    // save index and top position
                    index = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    top = (v == null) ? 0 : v.getTop();
                }

                listData.clear();

                DatabaseHelper db_helper = new DatabaseHelper(mContext);
                SQLiteDatabase db = db_helper.getWritableDatabase();
                String query = "";
                String[] args = null;

                if(search==null)
                {
                    query = "Select * from "+Globals.table_rehber+" order by k desc,name asc";
                }
                else {
                    query = "Select * from "+Globals.table_rehber+" where name like ? order by k desc,name asc";
                    // The term is bound through args rather than pasted into the SQL, so quotes in
                    // the search text cannot break the query.
                    args = new String[]{"%" + search + "%"};
                }
                try {
                    int i = 0;
                    try {
                        Cursor rss = db.rawQuery(query, args);
                        while (rss != null && rss.moveToNext()) {

                            i++;
                            String phone = rss.getString(rss.getColumnIndex("phone"));

                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("name", rss.getString(rss.getColumnIndex("name")));
                            data.put("phone", Globals.getPhoneNumber(rss.getString(rss.getColumnIndex("phone"))));
                            data.put("phone_db", phone);
                            data.put("image", rss.getString(rss.getColumnIndex("image")));
                            // When lastseen is null, the status is stored as the string "null";
                            // otherwise the durum column is used.
                            data.put("durum", rss.getString(rss.getColumnIndex("lastseen")) == null ? "null" : rss.getString(rss.getColumnIndex("durum")));
                            data.put("lastseen", rss.getString(rss.getColumnIndex("lastseen")));
                            data.put("k", rss.getString(rss.getColumnIndex("k")));  // eğer 1 ise rehberde var demektir.
                            // grup and grupstatus are read as ints and later unboxed with
                            // (Integer) casts in the click handler.
                            data.put("grup", rss.getInt(rss.getColumnIndex("grup")));
                            data.put("grupstatus", rss.getInt(rss.getColumnIndex("grupstatus")));
                            data.put("color", (i % 2 == 0) ? "#eff1f0" : "#ffffff");

                            listData.add(data);
                        }
                        // The inner catch logs query errors, and the outer finally still closes
                        // the database. Rows read before an error stay in listData.
                        rss.close();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } finally {
                    db.close();
                    db_helper.close();
                }

                // The adapter is built with getActivity(), so the fragment must be attached when
                // this runs.
                KisilerAdapter adapter = new KisilerAdapter(getActivity(), listData);
                listView.setAdapter(adapter);
                listView.setSelectionFromTop(index, top);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item is a row map built above, so the keys read here must match the
                        // ones put there.
                        HashMap<String, Object> obj = (HashMap<String, Object>) parent.getAdapter().getItem(position);

                        String name = (String) obj.get("name");
                        String phone = (String) obj.get("phone");
                        String phone_db = (String) obj.get("phone_db");
                        String image = (String) obj.get("image");
                        String k = (String) obj.get("k");
                        String durum = (String) obj.get("durum");
                        String lastseen = (String) obj.get("lastseen");
                        int grup = (Integer) obj.get("grup");
                        int grupstatus = (Integer) obj.get("grupstatus");



                        // Only k equal to "1" opens a chat. Any other value sends an invitation
                        // with the raw phone, the name and "share".
                        if (k.equals("1")) {
                            Intent ii = new Intent(mContext.getApplicationContext(), SohbetActivity.class);
                            ii.putExtra("name", name);
                            ii.putExtra("phone", phone);
                            ii.putExtra("phone_db", phone_db);
                            ii.putExtra("image", image);
                            ii.putExtra("durum", durum);
                            ii.putExtra("lastseen", lastseen);
                            ii.putExtra("grup", grup);
                            ii.putExtra("grupstatus",grupstatus);
                            startActivity(ii);
                        } else {

                            ServiceWorker.sendDavetiye(phone_db, name,"share");
                        }

                    }
                });
            }
        });

    }


}
