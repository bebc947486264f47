/*
 * Turns a list of string-keyed maps into advertisement rows for a list view. Each getView call
 * inflates item_ads, fills the headline, subtitle and background colour from the map, loads the
 * picture through Picasso, and appends one 22dp icon for each contact channel present. The map
 * list is held by reference, so the caller changes it and the view reads it on the next redraw.
 * Every map must hold non-null color, ads_text, sub_text, image, phone, email and web values,
 * since each is read with toString.
 */
package com.midaro.meslang.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midaro.meslang.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdsAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, Object>> rowItems;

    public AdsAdapter(Activity activity,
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
        // indexOf matches by map equality, so two equal maps both get the id of the first one.
        return rowItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> data=(HashMap<String, Object>) getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused, so the icon strip
        // below starts from the layout's own contents and icons never pile up across redraws.
        View row = inflater.inflate(R.layout.item_ads, parent, false);
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, such as
        // one without the leading '#'.
        row.setBackgroundColor(Color.parseColor(data.get("color").toString()));
        TextView ads= (TextView) row.findViewById(R.id.txtAds);
        TextView ads_sub= (TextView) row.findViewById(R.id.txtAdsSub);
        ads.setText(data.get("ads_text").toString());
        ads_sub.setText(data.get("sub_text").toString());
        ImageView img_ads= (ImageView) row.findViewById(R.id.imageAds);
        // Values of two characters or fewer, including the empty string, count as no image, so
        // nothing is loaded and the view keeps whatever the layout gives it.
        if(data.get("image").toString().length()>2){
            Picasso.with(context)
                    .load(data.get("image").toString())
                    .into(img_ads);
        }
        LinearLayout icons = (LinearLayout) row.findViewById(R.id.Adsicons);
        // 22dp converted to pixels for the current screen; at density 2.0 this is 44 px, so each
        // icon is a 44 by 44 square, added in the order phone, email, web.
        int px=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, context.getResources().getDisplayMetrics());
        if(data.get("phone").toString().length()>2) {
            ImageView img_phone = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
            img_phone.setLayoutParams(lp);
            // Padding is in raw pixels, not dp.
            img_phone.setPadding(10, 10, 0, 0);
            img_phone.setImageResource(R.drawable.ic_action_call);
            icons.addView(img_phone);
        }
        if(data.get("email").toString().length()>2) {
            ImageView img_email = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
            img_email.setLayoutParams(lp);
            img_email.setPadding(10, 10, 0, 0);
            img_email.setImageResource(R.drawable.ic_action_email);
            icons.addView(img_email);
        }
        if(data.get("web").toString().length()>2) {
            ImageView img_web = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
            img_web.setLayoutParams(lp);
            img_web.setPadding(10, 10, 0, 0);
            img_web.setImageResource(R.drawable.ic_action_web_site);
            icons.addView(img_web);
        }
        return row;
    }
}
