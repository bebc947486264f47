package com.midaro.meslang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ChatServer;

/**
 * The phone the tests run the app on: a clean database, the stand-in server, the phone's contacts
 * and SMS inbox (which Robolectric lacks), and the OS's part of starting activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {

	static final List<String[]> contacts = new ArrayList<>();
	static final List<String> inbox = new ArrayList<>();

	@Before
	public void powerOn() throws Exception {
		for (String end : new String[]{"", "-journal", "-wal", "-shm"}) {
			new File(DatabaseHelper.db_name + end).delete();
		}
		contacts.clear();
		inbox.clear();
		Globals.mContext = Globals.mainContext = Globals.sohbetContext = null;
		Globals.myphone = Globals.myphone_ulke = Globals.myname = Globals.mylang = Globals.regId = Globals.chat_room = null;
		Globals.mylang_name = "Türkçe";
		Globals.secret_value = 0;
		Globals.updaterehber = Globals.showayar_loading = false;
		Globals.waiting_sms = true;
		Globals.mainmenu = null;
		Globals.adsobj = null;
		for (List<String> list : List.of(Globals.selectedList, Globals.grupList, Globals.davetList, Globals.writeList, Globals.phoneList)) {
			list.clear();
		}
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("tr");
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(Sms.class, "sms");
		ChatServer.start();
	}

	@After
	public void powerOff() throws Exception {
		if (ServiceWorker.sfsClient != null) {
			ServiceWorker.sfsClient.disconnect();
			ServiceWorker.sfsClient = null;
		}
		ChatServer.stop();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, giving background threads time, until the condition holds (10 s at most). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			run(50);
		}
	}

	/** Runs the main looper and background threads for about ms milliseconds. */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 25) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
	}

	/** A user who registered earlier: the settings rows AyarlarActivity.openMain writes. */
	static void registered(String phone, String name) {
		exec("create table if not exists ayarlar (name TEXT , val TEXT)");
		String[][] rows = {{"name", name}, {"phone", phone}, {"phoneulke", phone.split("l")[0]}, {"dil", "en"}, {"dilname", "English"}, {"version", "1.37"}};
		for (String[] row : rows) {
			exec("insert into ayarlar (name,val) values (?,?)", (Object[]) row);
		}
	}

	/** The activity the app asked for last, started as the OS would; null when it asked for none. */
	static Activity follow() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void exec(String sql, Object... args) {
		DatabaseHelper helper = new DatabaseHelper(app());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql, args);
		helper.close();
	}

	/** The first column of each row the query gives. */
	static List<String> column(String sql, String... args) {
		DatabaseHelper helper = new DatabaseHelper(app());
		Cursor cursor = helper.getWritableDatabase().rawQuery(sql, args);
		List<String> values = new ArrayList<>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		helper.close();
		return values;
	}

	/** The phone's address book: each contact's name and number. */
	public static class Contacts extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] contact : contacts) {
				cursor.addRow(new Object[]{contact[0], contact[1], null});
			}
			return cursor;
		}
	}

	/** The phone's SMS inbox: unread messages from the app's SMS sender, newest first. */
	public static class Sms extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{"body"});
			for (int i = inbox.size() - 1; i >= 0; i--) {
				cursor.addRow(new Object[]{inbox.get(i)});
			}
			return cursor;
		}
	}

	abstract static class Provider extends ContentProvider {
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
