/*
 * Checks what the app's background connection sends and stores once the registered user starts:
 * login details, push token, queued offline requests, ads, presence through alarm pings, and
 * status text. start writes extra settings rows, launches the splash screen, opens MainActivity
 * from the intent it started, and returns after three ads are stored. Outcomes are read on the
 * server side through ChatServer's accessors and locally through column.
 */
package com.midaro.meslang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ChatServer;

public class ServiceTest extends Device {

	static final String ME = "90l5321112233";

	@Test
	public void connectSendsLoginDetailsTokenOfflineQueueAndAdsRequest() throws Exception {
		SFSObject queued = new SFSObject();
		queued.putUtfString("durum", "Queued offline");
		// A queued request is an extension name with a binary SFSObject. After connecting, its
		// durum reaches the server and the row is gone.
		exec("insert into offlines (extension,obj) values ('durum',?)", (Object) queued.toBinary());
		// The stored regId setting is what the server must receive as the token.
		start("insert into ayarlar (name,val) values ('regId','token-1')");
		ChatServer.UserView me = ChatServer.user(ME);
		assertEquals(List.of("Deniz Yilmaz", "en", "token-1", "Queued offline"), List.of(me.name(), me.lang(), me.token(), me.durum()));
		assertEquals(List.of(), column("select id from offlines"));
		assertEquals(List.of("Corner Bakery", "City Library", "Bike Repair"), column("select ads_text from ads order by adsid"));
	}

	@Test
	public void adsTabListsTheServersAdsAndAnAdCountsItsClickAndOpensItsLinks() throws Exception {
		MainActivity main = start().get();
		// Tab 2 holds the ads list, filled from the three stored ads.
		main.setSelectedTab(2);
		ListView list = (ListView) main.findViewById(R.id.lstAds);
		assertEquals(3, list.getAdapter().getCount());
		AdsActivity bakery = openAd(list, 0);
		assertEquals("Corner Bakery", ((TextView) bakery.findViewById(R.id.adsText)).getText().toString());
		// Opening the first ad counts one click for ad id 1 on the server. Each link view then
		// starts an intent whose action and data are compared.
		until(() -> ChatServer.adClicks(1) == 1);
		assertEquals("android.intent.action.VIEW http://www.example.com/", clicked(bakery, R.id.txtAdsWeb));
		assertEquals("android.intent.action.SENDTO mailto:info@example.com", clicked(bakery, R.id.txtAdsEmail));
		assertEquals("android.intent.action.DIAL tel:+905321234567", clicked(bakery, R.id.txtAdsPhone));
		AdsActivity library = openAd(list, 1);
		until(() -> ChatServer.adClicks(2) == 1);
		assertEquals("android.intent.action.VIEW https://twitter.com/example", clicked(library, R.id.txtAdsTwitter));
		assertEquals("android.intent.action.VIEW https://www.facebook.com/example", clicked(library, R.id.txtAdsFacebook));
	}

	@Test
	public void alarmKeepsOneRepeatingPingWhileInFrontAndPauseResumeReportOnline() throws Exception {
		ActivityController<MainActivity> main = start();
		// Starting the alarm service must leave exactly one repeating alarm, every 30000 ms, aimed
		// at AlarmReceiver.
		ServiceWorker.startAlarmService();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(30000, alarm.getIntervalMs());
		Intent ping = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), ping.getComponent().getClassName());
		// Pause and resume each change the server's online flag. They are repeated to show that
		// this holds more than once.
		main.pause();
		until(() -> !ChatServer.user(ME).online());
		main.resume();
		until(() -> ChatServer.user(ME).online());
		main.pause();
		until(() -> !ChatServer.user(ME).online());
		ActivityManager.RunningAppProcessInfo process = ((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().get(0);
		String lastSeen = ChatServer.user(ME).lastSeen();
		// With the process in the background, a ping more than a second later must leave lastSeen
		// unchanged. The same ping in the foreground brings the user back online.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		run(1100);
		new AlarmReceiver().onReceive(app(), ping);
		run(500);
		assertEquals(lastSeen, ChatServer.user(ME).lastSeen());
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		new AlarmReceiver().onReceive(app(), ping);
		until(() -> ChatServer.user(ME).online());
	}

	@Test
	public void pushRegistrationStoresTheIdAndSendsItAsToken() throws Exception {
		// An older stored version. The push id obtained at start must be sent as the token, and
		// the version must become 1.37.
		start("update ayarlar set val='1.36' where name='version'");
		until(() -> Globals.regId != null && Globals.regId.equals(ChatServer.user(ME).token()));
		String regId = Globals.regId;
		// Clearing regId and reloading the settings shows that the id was stored in the table, not
		// only kept in memory.
		Globals.regId = null;
		Globals.getAyarlar();
		assertEquals(regId, Globals.regId);
		assertEquals(List.of("1.37"), column("select val from ayarlar where name='version'"));
	}

	@Test
	public void statusTextFromTheMenuReachesTheServerAndAContactsSync() throws Exception {
		MainActivity main = start().get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_durum));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("At the gym");
		// Confirming the status dialog sends the typed text. Another user's contact sync must then
		// return it as the durum of ME.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "At the gym".equals(ChatServer.user(ME).durum()));
		Peer ayse = new Peer("90l5324445566", "Ayse Kaya");
		SFSObject me = new SFSObject();
		me.putUtfString("phone", ME);
		SFSArray list = new SFSArray();
		list.addSFSObject(me);
		SFSObject rehber = new SFSObject();
		rehber.putSFSArray("list", list);
		ayse.send("rehber", rehber);
		assertEquals("At the gym", ayse.next("rehber").getSFSArray("phones").getSFSObject(0).getUtfString("durum"));
		ayse.close();
	}

	// An empty ads array keeps the old ads, a new one replaces them.
	@Test
	public void adsUpdateKeepsOldAdsOnEmptyArrayAndReplacesThemOnNewOnes() throws Exception {
		start();
		// Called directly on the worker with an "adsarr" array, as a server reply would arrive.
		ServiceWorker.getInstance().onExtensionResponse("ads", ads(new SFSArray()));
		assertEquals(List.of("1", "2", "3"), column("select adsid from ads order by adsid"));
		SFSObject ad = new SFSObject();
		ad.putInt("id", 7);
		ad.putUtfString("ads_text", "Night Market");
		ad.putInt("counter", 4);
		SFSArray one = new SFSArray();
		one.addSFSObject(ad);
		ServiceWorker.getInstance().onExtensionResponse("ads", ads(one));
		// The single new ad replaces all three, with id, text and counter stored as sent: "7 Night
		// Market 4".
		assertEquals(List.of("7 Night Market 4"), column("select adsid||' '||ads_text||' '||counter from ads"));
	}

	/** The registered user, with the given changes to the settings, starts from the launcher; returns once the server's ads are in. */
	private static ActivityController<MainActivity> start(String... settings) throws Exception {
		registered(ME, "Deniz Yilmaz");
		for (String sql : settings) {
			exec(sql);
		}
		Robolectric.buildActivity(SplashActivity.class).setup();
		run(600);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		until(() -> column("select adsid from ads").size() == 3);
		return main;
	}

	private static AdsActivity openAd(ListView list, int position) {
		// The row is drawn fresh for the click. follow returns the ad screen that the click
		// started.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return (AdsActivity) follow();
	}

	/** Clicks a view and gives the action and data of the activity it asked for. */
	private static String clicked(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return started.getAction() + " " + started.getData();
	}

	/**
	 * Wraps the array under "adsarr", the key the ads reply is read from.
	 */
	private static SFSObject ads(SFSArray arr) {
		SFSObject obj = new SFSObject();
		obj.putSFSArray("adsarr", arr);
		return obj;
	}
}
