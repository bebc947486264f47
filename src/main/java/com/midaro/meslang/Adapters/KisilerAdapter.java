/*
 * Builds contact and chat rows from string-keyed maps and decides, row by row, which optional
 * parts to show: datetime, unread, grup, durum and checkbox are tested for null, while color, k,
 * name and phone_db must be present. Rows also write to shared state in Globals: the invite button
 * adds to davetList and the checkbox keeps selectedList in step. Both lists are read back whenever
 * a row is redrawn, so disabled buttons and ticked boxes survive scrolling and rebuilds.
 * Invitations go out through ServiceWorker.sendDavetiye.
 */
package com.midaro.meslang.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midaro.meslang.Globals;
import com.midaro.meslang.R;
import com.midaro.meslang.ServiceWorker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class KisilerAdapter extends BaseAdapter{
    Context context;
    ArrayList<HashMap<String, Object>> rowItems;


    public KisilerAdapter(Activity activity,
                          ArrayList<HashMap<String, Object>> listdata) {
        this.context = activity;
        this.rowItems = listdata;
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position) {
        return rowItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return rowItems.indexOf(getItem(position));
    }

    /**
     * Returns the raw phone value of the row at position; it throws if the map has no phone key.
     */
    public String getPhone(int position) {
        HashMap<String, Object> data=(HashMap<String, Object>) getItem(position);
        return data.get("phone").toString();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> data=(HashMap<String, Object>) getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.item_kisi, parent, false);
        row.setBackgroundColor(Color.parseColor(data.get("color").toString()));
        TextView name= (TextView) row.findViewById(R.id.kisi_name);
        TextView phone= (TextView) row.findViewById(R.id.kisi_phone);
        TextView lastmsg= (TextView) row.findViewById(R.id.kisi_lastmsg);
        TextView unreadmsg= (TextView) row.findViewById(R.id.kisi_unread);
        ImageView img= (ImageView) row.findViewById(R.id.imageKisi);
        ImageView imgShare = (ImageView) row.findViewById(R.id.imgShare);
        final Button btn=(Button) row.findViewById(R.id.btn_davet);
        CheckBox cb = (CheckBox) row.findViewById(R.id.cbKisi);

        // Rows whose k is "1" hide the invite button and the share icon; GONE also removes the
        // space they would take.
        if(data.get("k").toString().equals("1")){
            btn.setVisibility(View.GONE);
            imgShare.setVisibility(View.GONE);
        }
        // datetime and unread are shown only when present; otherwise these views keep the
        // visibility the layout gives them.
        if(data.get("datetime")!=null) {
            lastmsg.setText(data.get("datetime").toString());
            lastmsg.setVisibility(View.VISIBLE);
        }
        if(data.get("unread")!=null) {
            unreadmsg.setText(data.get("unread").toString());
            unreadmsg.setVisibility(View.VISIBLE);
        }

        imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share icon passes the literal "share" as the third argument, where the
                    // invite button passes the phone number.
                    ServiceWorker.sendDavetiye(data.get("phone_db").toString(), data.get("name").toString(), "share");
                }
            });


        // davetList holds the phone_db values already invited, so a row redrawn after an invite
        // keeps its grey, disabled button.
        if(Globals.davetList.contains(data.get("phone_db").toString())){
            btn.setEnabled(false);
            btn.setClickable(false);
            btn.setBackgroundColor(Color.parseColor("#c0c0c0"));
        }else {
            btn.setEnabled(true);
            btn.setClickable(true);
            btn.setBackgroundColor(Color.parseColor("#00adef"));
        }
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled and the number recorded before sending, so a second tap
                // cannot send again and later redraws find it in davetList.
                btn.setEnabled(false);
                btn.setClickable(false);
                btn.setBackgroundColor(Color.parseColor("#c0c0c0"));
                String pho=data.get("phone_db").toString();
                Globals.davetList.add(pho);
                ServiceWorker.sendDavetiye(data.get("phone_db").toString(), data.get("name").toString(), pho);
                Toast.makeText(context.getApplicationContext(), R.string.alert_davetiye_sent, Toast.LENGTH_SHORT).show();
            }
        });


        name.setText(data.get("name").toString());
        name.setTypeface(null, Typeface.BOLD);
        String durum="";
        if(data.get("durum")==null){
            durum="null";
        }else{
            durum=data.get("durum").toString();
        }
        // A missing durum and the literal text "null" both fall back to the phone value; for
        // example, a durum of "null" shows the phone number as the subtitle.
        if(durum.equals("null"))durum=data.get("phone").toString();
        phone.setText(durum);

        int grup = 0;
        if(data.get("grup")!=null) {
            // The cast unboxes an Integer and throws ClassCastException if grup was stored as
            // another type.
            grup=(int)data.get("grup");
        }
        // A positive grup marks a group chat: the subtitle becomes the group label and the picture
        // comes from the group URL instead of the per-number one.
        if(grup>0){
            phone.setText(R.string.grup);
            Picasso.with(context).load(Globals.getGrupPicUrl(grup))
                .placeholder(R.drawable.ic_action_group)
                .error(R.drawable.ic_action_group)
                .into(img);
        }else {
            Picasso.with(context).load(Globals.getPicUrl(data.get("phone_db").toString()))
                    .placeholder(R.drawable.ic_action_person)
                    .error(R.drawable.ic_action_person
                    )
                    .into(img);
        }

        if(data.get("checkbox")!=null) {
            cb.setVisibility(View.VISIBLE);
            final String item=data.get("phone_db").toString();
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Removing before adding keeps item in selectedList at most once, whatever
                    // order the check events arrive in.
                    if(Globals.selectedList.contains(item))Globals.selectedList.remove(item);
                    if(isChecked)Globals.selectedList.add(item);
                }
            });
            // The listener is already attached, so restoring the tick fires it: item is removed
            // and added back, which leaves selectedList unchanged.
            if(Globals.selectedList.contains(item))cb.setChecked(true);
        }else{
            cb.setVisibility(View.INVISIBLE);
        }
        return row;
    }
}
