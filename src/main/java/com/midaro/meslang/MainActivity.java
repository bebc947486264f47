package com.midaro.meslang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.midaro.meslang.Adapters.AdsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen. Three action bar tabs: chats (index 0, SohbetlerFragment), contacts (index 1,
 * KisilerFragment) and ads (index 2, a list of the ads table). The two fragments take turns in one
 * container; the ads list is shown in their place for tab 2.
 */
public class MainActivity extends ActionBarActivity {

	private SohbetlerFragment sohbetlerFragment = new SohbetlerFragment();
	private KisilerFragment kisilerFragment = new KisilerFragment();
	private FrameLayout container;
	private ListView adsList;
	ArrayList<HashMap<String, Object>> adsData = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Globals.mainContext = this;
		Globals.mContext = this;

		container = (FrameLayout)findViewById(R.id.main_container);
		adsList = (ListView)findViewById(R.id.lstAds);

		String updaterehber = null;
		if(getIntent().getExtras() != null)
			updaterehber = getIntent().getExtras().getString("updaterehber");

		if("yes".equals(updaterehber)){
			Globals.updaterehber = true;
			Globals.showayar_loading = true;
			Globals.showLoading(this, getString(R.string.app_name), getString(R.string.lutfen_bekleyiniz));
		}

		// Already connected: sendLoginDetails will not run again, so the contact sync starts here.
		if(ServiceWorker.isConnected()){
			if(Globals.updaterehber){
				Globals.updaterehber = false;
				Globals.getContactList();
			}
			Globals.showayar_loading = false;
			Globals.hideLoading();
		}
		else{
			ServiceWorker.ConnectToServer();
		}

		if(Globals.regId == null){
			new GcmRegistrationAsyncTask(this).execute();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				showTab(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		// The first tab added is selected at once, which puts the chats in the container.
		actionBar.addTab(actionBar.newTab().setText(R.string.main_tab_sohbetler).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(R.string.main_tab_kisiler).setTabListener(tabListener));
		actionBar.addTab(actionBar.newTab().setText(R.string.main_tab_ads).setTabListener(tabListener));
	}

	/**
	 * Tabs 0 and 1 replace the container's fragment; the transaction is run at once so that the
	 * contacts fragment has its view before its list is filled (its onResume loads nothing). The
	 * chats fragment loads itself in onResume after being added again.
	 */
	private void showTab(int i){
		if(i == 2){
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
			if(current != null){
				getSupportFragmentManager().beginTransaction().remove(current).commit();
				getSupportFragmentManager().executePendingTransactions();
			}
			container.setVisibility(View.GONE);
			adsList.setVisibility(View.VISIBLE);
			showAds();
		}
		else{
			adsList.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
			Fragment fragment = (i == 0) ? sohbetlerFragment : kisilerFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
			getSupportFragmentManager().executePendingTransactions();
			if(i == 1 && kisilerFragment.getView() != null){
				kisilerFragment.showContactList(null);
			}
		}
	}

	public void setSelectedTab(int i){
		getSupportActionBar().setSelectedNavigationItem(i);
	}

	/**
	 * Lists the ads table. Null columns become "" because AdsAdapter and AdsActivity call toString
	 * on every key they read.
	 */
	public void showAds(){
		adsData.clear();
		DatabaseHelper db_helper = new DatabaseHelper(this);
		SQLiteDatabase db = db_helper.getWritableDatabase();
		try{
			Cursor rss = db.rawQuery("Select * from "+Globals.table_ads, null);
			int i = 0;
			while(rss != null && rss.moveToNext()){
				i++;
				HashMap<String, Object> data = new HashMap<String, Object>();
				for(String column : rss.getColumnNames()){
					String val = rss.getString(rss.getColumnIndex(column));
					data.put(column, val == null ? "" : val);
				}
				data.put("color", (i % 2 == 0) ? "#eff1f0" : "#ffffff");
				adsData.add(data);
			}
			if(rss != null) rss.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			db.close();
			db_helper.close();
		}

		AdsAdapter adapter = new AdsAdapter(this, adsData);
		adsList.setAdapter(adapter);
		adsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Globals.adsobj = (HashMap<String, Object>) parent.getAdapter().getItem(position);
				Intent ii = new Intent(MainActivity.this, AdsActivity.class);
				startActivity(ii);
			}
		});
	}

	/**
	 * Called by ServiceWorker from any thread. Each list is rebuilt only when its view exists.
	 */
	public void updateListe(final String what){
		runOnUiThread(new Runnable() {
			public void run() {
				if(sohbetlerFragment.isAdded() && sohbetlerFragment.getView() != null){
					sohbetlerFragment.showContactList(null);
				}
				if(kisilerFragment.isAdded() && kisilerFragment.getView() != null){
					kisilerFragment.showContactList(null);
				}
				if(adsList.getVisibility() == View.VISIBLE){
					showAds();
				}
			}
		});
	}

	/**
	 * Filters the list of the fragment now in the container. An empty text lists everything.
	 */
	private void search(String text){
		String search = (text == null || text.length() == 0) ? null : text;
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
		if(current == sohbetlerFragment && sohbetlerFragment.getView() != null){
			sohbetlerFragment.showContactList(search);
		}
		else if(current == kisilerFragment && kisilerFragment.getView() != null){
			kisilerFragment.showContactList(search);
		}
	}

	/**
	 * Leaves the chat list's selection mode, which SohbetlerFragment enters on a long-press.
	 */
	private void clearSelection(){
		Globals.mainmenu.findItem(R.id.action_sohbetler_item_delete).setVisible(false);
		Globals.mainmenu.findItem(R.id.action_search).setVisible(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		sohbetlerFragment.selected_obj = null;
		sohbetlerFragment.selected_position = -1;
		if(sohbetlerFragment.isAdded() && sohbetlerFragment.getView() != null){
			sohbetlerFragment.showContactList(null);
		}
	}

	public void showDurumDialog(){
		final EditText input = new EditText(this);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.main_durum_title));
		alertDialog.setView(input);
		alertDialog.setPositiveButton(getString(R.string.tamam), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ServiceWorker.getInstance().sendDurum(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton(getString(R.string.vazgec), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	protected void onResume(){
		super.onResume();
		Globals.mContext = this;
		updateListe("resume");
		ServiceWorker.getInstance().sendOnline(true);
	}

	@Override
	protected void onPause(){
		super.onPause();
		ServiceWorker.getInstance().sendOnline(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		Globals.mainmenu = menu;

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				search(newText);
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_sohbetler_item_delete) {
			if(sohbetlerFragment.selected_obj != null){
				DatabaseHelper db_helper = new DatabaseHelper(this);
				SQLiteDatabase db = db_helper.getWritableDatabase();
				db.execSQL("DELETE FROM "+Globals.table_mesajlar+" WHERE roomname=?", new Object[]{sohbetlerFragment.selected_obj.get("phone_db")});
				db.close();
				db_helper.close();
			}
			clearSelection();
			return true;
		}
		else if (id == android.R.id.home) {
			if(sohbetlerFragment.selected_obj != null){
				clearSelection();
			}
			return true;
		}
		else if (id == R.id.action_settings) {
			// AyarlarActivity opens the main screen again when it is left or saved.
			Intent ii = new Intent(this, AyarlarActivity.class);
			ii.putExtra("startmain", "no");
			startActivity(ii);
			finish();
			return true;
		}
		else if (id == R.id.action_yeni_grup) {
			Intent ii = new Intent(this, GrupActivity.class);
			startActivity(ii);
			return true;
		}
		else if (id == R.id.action_durum) {
			showDurumDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
