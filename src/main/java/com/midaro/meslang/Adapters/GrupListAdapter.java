/*
 * Renders group member rows from string-keyed maps. Each row shows the name in bold, the phone, a
 * profile picture that Picasso loads from the URL Globals.getPicUrl builds from phone_db, and a
 * remove button that appears only when isowner is the string "true". Tapping the button hands the
 * row position and phone_db back to the host GrupEditActivity, which must therefore be the
 * Activity passed to the constructor.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.midaro.meslang.Globals;
import com.midaro.meslang.GrupEditActivity;
import com.midaro.meslang.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class GrupListAdapter extends BaseAdapter {
    Context context;
    ArrayList<HashMap<String, Object>> rowItems;

    public GrupListAdapter(Activity activity,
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

    @Override
    public View getView(final int position, View convertView,final ViewGroup parent) {
        final HashMap<String, Object> data=(HashMap<String, Object>) getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.item_gruplist, parent, false);
        row.setBackgroundColor(Color.parseColor(data.get("color").toString()));
        TextView name= (TextView) row.findViewById(R.id.kisi_name);
        TextView phone= (TextView) row.findViewById(R.id.kisi_phone);
        Button btn=(Button) row.findViewById(R.id.btn_davet);
        ImageView img= (ImageView) row.findViewById(R.id.imageKisi);
        name.setText(data.get("name").toString());
        name.setTypeface(null, Typeface.BOLD);
        phone.setText(data.get("phone").toString());
        // Only the exact string "true" shows the button; INVISIBLE rather than GONE keeps its
        // space, so rows line up.
        if(data.get("isowner").toString().equals("true")){
            btn.setVisibility(View.VISIBLE);
        }else{
            btn.setVisibility(View.INVISIBLE);
        }
        // The person icon shows while the picture loads and stays if the load fails.
        Picasso.with(context).load(Globals.getPicUrl(data.get("phone_db").toString()))
                .placeholder(R.drawable.ic_action_person)
                .error(R.drawable.ic_action_person)
                .into(img);
        btn.setOnClickListener(new View.OnClickListener() {
            // Casting context to GrupEditActivity throws ClassCastException if the adapter was
            // built with any other Activity; position is the index in the list at the time this
            // row was drawn.
            public void onClick(View v) {
                ((GrupEditActivity) context).removeItem(position, data.get("phone_db").toString());

            }
        });
        return row;
    }
}
