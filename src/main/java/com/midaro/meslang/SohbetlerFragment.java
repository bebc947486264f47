/*
 * Shows the conversation list. showContactList reads the newest message of each room from the
 * messages table, adds the matching contacts-table row, and hands the resulting maps to a
 * KisilerAdapter while keeping the scroll position across reloads. onResume loads the list once,
 * guarded by loadedbefore, which onDetach clears so the next attach reloads. A long press stores
 * the chosen row in selected_position and selected_obj and switches the shared Globals.mainmenu
 * into delete mode through itemClickedMenu; a normal tap leaves that mode and opens SohbetActivity
 * for the room. When there are no rooms and no search, an empty-state message and a write button
 * replace the list.
 */
package com.midaro.meslang;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midaro.meslang.Adapters.KisilerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SohbetlerFragment extends Fragment {

    private Context mContext;
    private ListView listView;
    private ImageView imgWrite;
    private TextView txtMsg;
    public KisilerAdapter adapter;
    /**
     * Shared with the adapter by reference; showContactList clears and refills it in place.
     */
    ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();

    public int selected_position = -1;
    public HashMap<String, Object> selected_obj = null;
    /**
     * Set by showContactList and cleared by onDetach, so onResume reloads only before the first
     * load or after a detach.
     */
    public Boolean loadedbefore=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_kisiler, container, false);
        // container must be non-null here; its Context is used later to open the database and
        // start activities.
        mContext=container.getContext();

        listView = (ListView)rootView.findViewById(R.id.lstKisiler);
        txtMsg=(TextView)rootView.findViewById(R.id.txtNoSohbetMsg);
        imgWrite=(ImageView)rootView.findViewById(R.id.imgWrite);

        return rootView;
    }


    @Override public void onResume() {
        super.onResume();
        if(!loadedbefore)showContactList(null);
    }

    @Override public void onDetach() {
        super.onDetach();
        loadedbefore=false;
        // A long press made earlier leaves the menu in delete mode, so leaving the screen restores
        // search and the home icon.
        if(selected_position>=0)itemClickedMenu(false);
    }

    private void itemClickedMenu(boolean visible){
        // Does nothing until a row has been long-pressed, since selected_obj starts null.
        if(selected_obj!=null) {
            MenuItem del=Globals.mainmenu.findItem(R.id.action_sohbetler_item_delete);
            MenuItem search=Globals.mainmenu.findItem(R.id.action_search);
            // Delete mode shows the delete item, hides search and swaps the home icon for an up
            // arrow; the host must be an ActionBarActivity.
            if(visible) {
                del.setVisible(visible);
                search.setVisible(false);
                ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
            }else {
                del.setVisible(visible);
                search.setVisible(true);
                ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }


    public void showContactList(String search){
        loadedbefore=true;
        int index = 0;
        int top = 0;
        // Before onCreateView has run, listView is null and the scroll position stays 0, 0;
        // otherwise the first visible row and its pixel offset are kept for setSelectionFromTop
        // below.
        if(listView!=null) {
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        }

        try
        {
            listData.clear();
            DatabaseHelper db_helper=new DatabaseHelper(mContext);
            SQLiteDatabase db=db_helper.getWritableDatabase();
            // SQLite fills the bare columns of a MAX aggregate from the row that holds the
            // maximum, so each room yields its newest message, and rooms come out newest first.
            String query="SELECT *,MAX(datetime) Maxdatetime FROM "+Globals.table_mesajlar+" group by roomname order by Maxdatetime desc";
            String[] queryArgs=null;
            // An empty search string counts as no search; the text is bound as a parameter inside
            // % wildcards, so it matches anywhere in roomtitle.
            if(search!=null && search.length()>=1){
                query="SELECT *,MAX(datetime) Maxdatetime FROM "+Globals.table_mesajlar+" where roomtitle like ?  group by roomname order by Maxdatetime desc";
                queryArgs=new String[]{"%"+search+"%"};
            }
            String strCurrentDate = null;
            String phone = null;
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Cursor rss = db.rawQuery(query, queryArgs);
            int i=0;
            while(rss!=null && rss.moveToNext()){
                String sendername=rss.getString(rss.getColumnIndex("roomtitle"));
                // Rooms without a title fall back to the room name.
                if(sendername==null){
                    sendername=rss.getString(rss.getColumnIndex("roomname"));
                }
                // i counts rows from 1; it drives the alternating colour and the empty-state
                // check.
                i++;
                int grup=0;
                // These defaults apply when the room has no contacts-table row or the lookup
                // throws: not a group, status 1, no last-seen time.
                int grupstatus=1;
                Cursor rssu=null;
                String lastseen=null;
                try {
                    rssu = db.rawQuery("Select * from " + Globals.table_rehber + " where phone=?", new String[]{rss.getString(rss.getColumnIndex("roomname"))});
                    if (rssu != null && rssu.getCount() > 0) {
                        rssu.moveToFirst();
                        grup=rssu.getInt(rssu.getColumnIndex("grup"));
                        grupstatus=rssu.getInt(rssu.getColumnIndex("grupstatus"));
                        lastseen=rssu.getString(rssu.getColumnIndex("lastseen"));
                    }
                }catch(Exception ex){ex.printStackTrace();}
                phone=Globals.getPhoneNumber(rss.getString(rss.getColumnIndex("roomname")));
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("name", sendername);
                data.put("phone", phone);
                data.put("phone_db", rss.getString(rss.getColumnIndex("roomname")));
                data.put("grup", grup);
                data.put("grupstatus", grupstatus);
                // Last seen is reformatted from yyyy-MM-dd HH:mm:ss to dd.MM.yyyy HH:mm; when it
                // is null or the text "null", the phone number is used in its place.
                if(lastseen==null)lastseen="null";
                if(!lastseen.equals("null")) {
                    strCurrentDate = lastseen;
                    SimpleDateFormat formata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date newDate = formata.parse(strCurrentDate);
                    lastseen = format.format(newDate);
                }else{
                    lastseen=phone;
                }
                data.put("lastseen", lastseen);
                data.put("k", "1");
                // If this timestamp fails to parse, the outer catch ends the whole rebuild and the
                // list keeps only the rows built before it.
                strCurrentDate= rss.getString(rss.getColumnIndex("Maxdatetime"));
                SimpleDateFormat formata = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date newDate = formata.parse(strCurrentDate);
                String lastDate=format.format(newDate);
                data.put("datetime", lastDate);
                // Subtitle priority: the typing text if the room is in Globals.writeList, then the
                // text of a type 1 message, then the contact's durum when a last-seen time exists,
                // the literal "null" when it does not (KisilerAdapter then shows the phone), and
                // the room name when there is no contact row.
                String durum= "";
                if(Globals.writeList.contains(rss.getString(rss.getColumnIndex("roomname")))){
                    durum= Globals.mainContext.getString(R.string.yaziyor);
                }else {

                    if(rss.getInt(rss.getColumnIndex("msgtype"))==1){
                        durum= rss.getString(rss.getColumnIndex("mesaj"));
                    }else {
                        if (rssu!=null && rssu.getCount() > 0) {
                            if (rssu.getString(rssu.getColumnIndex("lastseen")) == null) {
                                durum = "null";
                            } else {
                                durum = rssu.getString(rssu.getColumnIndex("durum"));
                            }
                        }else{
                            durum=rss.getString(rss.getColumnIndex("roomname"));
                        }
                    }
                }
                data.put("durum", durum);
                Cursor rssc = db.rawQuery("Select * from " + Globals.table_mesajlar + " where roomname=? and seen=0", new String[]{rss.getString(rss.getColumnIndex("roomname"))});
                // unread is put only when at least one message is unseen, so fully read rows leave
                // the badge view as the layout gives it.
                if(rssc.getCount()>0) {
                    data.put("unread", rssc.getCount());
                }
                rssc.close();
                if(rssu!=null)rssu.close();

                // The first row (i = 1) is white, the second light grey, and so on.
                String color = i%2==0?"#eff1f0":"#ffffff";
                data.put("color", color);
                listData.add(data);
            }
            // A new adapter is built on every reload; setSelectionFromTop then restores the saved
            // scroll position.
            adapter = new KisilerAdapter(getActivity(), listData);
            listView.setAdapter(adapter);
            listView.setSelectionFromTop(index, top);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(final AdapterView<?> parent, final View view,
                                        int position, long id) {
                    itemClickedMenu(false);
                    HashMap<String, Object> obj = (HashMap<String, Object>) parent.getAdapter().getItem(position);
                    // Only the visible badge is cleared here; this code does not change the seen
                    // flags in the database.
                    if (obj.containsKey("unread")) {
                        TextView unreadmsg = (TextView) view.findViewById(R.id.kisi_unread);
                        unreadmsg.setText("0");
                        unreadmsg.setVisibility(View.INVISIBLE);
                    }
                    String name=(String)obj.get("name");
                    String phone=(String)obj.get("phone");
                    String phone_db=(String)obj.get("phone_db");
                    String k=(String)obj.get("k");
                    String durum=(String)obj.get("durum");
                    String lastseen=(String)obj.get("lastseen");
                    int grup=(int)obj.get("grup");
                    int grupstatus=(int)obj.get("grupstatus");
                    // k is "1" for every row this method builds, so each tap opens the chat with
                    // the row's values as extras.
                    if(k.equals("1")) {
                        Intent ii = new Intent(mContext.getApplicationContext(), SohbetActivity.class);
                        ii.putExtra("name", name);
                        ii.putExtra("phone", phone);
                        ii.putExtra("phone_db", phone_db);
                        ii.putExtra("durum", durum);
                        ii.putExtra("lastseen", lastseen);
                        ii.putExtra("grup", grup);
                        ii.putExtra("grupstatus", grupstatus);

                        startActivity(ii);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    selected_obj=(HashMap<String, Object>) parent.getAdapter().getItem(pos);
                    selected_position=pos;
                    itemClickedMenu(true);
                    // Returning true consumes the long press, so the item click handler does not
                    // also run.
                    return true;
                }
            });
            db.close();
            db_helper.close();
            rss.close();

            // A search with no hits still shows the empty list; only an unfiltered empty table
            // shows the message and the write button.
            if((search!=null && search.length()>=1) || i!=0){
                listView.setVisibility(View.VISIBLE);
                txtMsg.setVisibility(View.INVISIBLE);
                imgWrite.setVisibility(View.INVISIBLE);
            }else{
                listView.setVisibility(View.INVISIBLE);
                txtMsg.setVisibility(View.VISIBLE);
                imgWrite.setVisibility(View.VISIBLE);
                // The write button switches MainActivity to tab index 1; the host must be a
                // MainActivity.
                imgWrite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).setSelectedTab(1);
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
            // listData is the shown adapter's list, so the adapter is told it changed.
            if(adapter!=null)adapter.notifyDataSetChanged();
        }
    }
}
