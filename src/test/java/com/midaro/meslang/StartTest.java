/*
 * Covers the launch path from the splash screen, registration with a code read from the SMS inbox,
 * and changes made in the settings screen. splash and splashAndFollow launch the app. save fills
 * name and phone and taps save, type enters a code, and language picks from the spinner and
 * returns the reloaded screen. stored clears the name, phone and language in Globals and reloads
 * them from the settings table, so checks see what a fresh start would load rather than what is in
 * memory.
 */
package com.midaro.meslang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.ChatServer;

/** The start, registering with an SMS code, and changing the settings. */
public class StartTest extends Device {

	static final String PHONE = "90l5321112233";

	@Test
	public void firstRunOpensSettingsAndARegisteredUserOpensMain() throws Exception {
		// With nothing stored, the splash screen opens settings with startmain=yes. After
		// registration it opens main with updaterehber=yes and loads the name.
		assertEquals("yes", splash(AyarlarActivity.class).getStringExtra("startmain"));
		registered(PHONE, "Deniz Yilmaz");
		assertEquals("yes", splash(MainActivity.class).getStringExtra("updaterehber"));
		assertEquals("Deniz Yilmaz", Globals.myname);
	}

	@Test
	public void registersWithTheCodeFromTheSmsInbox() throws Exception {
		AyarlarActivity ayarlar = firstRun();
		assertNull("no network alert while online", ShadowAlertDialog.getLatestAlertDialog());
		ayarlar = language(ayarlar, "English");
		save(ayarlar, "Deniz Yilmaz", "5321112233");
		until(() -> ChatServer.lastCode(PHONE) != null);
		// The inbox holds another code before the server's one. The code field must end up with
		// the server's code, which then completes registration.
		inbox.add("MESLANG : 00000");
		inbox.add("MESLANG : " + ChatServer.lastCode(PHONE));
		until(() -> next() != null);
		assertEquals(ChatServer.lastCode(PHONE), text(ayarlar, R.id.txtOnay));
		// The stored triple carries the chosen language en.
		assertEquals("Deniz Yilmaz/90l5321112233/en", stored());
		assertEquals("yes", ((MainActivity) follow()).getIntent().getStringExtra("updaterehber"));
		until(() -> ChatServer.user(PHONE) != null && "Deniz Yilmaz".equals(ChatServer.user(PHONE).name()));
	}

	@Test
	public void refusesAShortPhoneOrNameAndANumberTheServerCannotUse() throws Exception {
		AyarlarActivity ayarlar = firstRun();
		// A nine-digit phone and the name "Deni" are refused with their own alerts, and no code
		// entry is offered.
		save(ayarlar, "Deniz Yilmaz", "532111223");
		assertAlert(R.string.alert_telefon_yamzadiniz);
		save(ayarlar, "Deni", "5321112233");
		assertAlert(R.string.alert_adsoyad_yamzadiniz);
		assertTrue("no SMS asked for", ayarlar.findViewById(R.id.btnOnay).getVisibility() != View.VISIBLE);
		// A phone with no digits passes the local checks but fails at the server. The error toast
		// appears, save is enabled again and the code button stays hidden.
		save(ayarlar, "Deniz Yilmaz", "telefonumyok");
		until(() -> app().getString(R.string.sms_hata).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ayarlar.findViewById(R.id.btnAyarSave).isEnabled());
		assertTrue(ayarlar.findViewById(R.id.btnOnay).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aTypedCodeMustBeLongEnoughAndRight() throws Exception {
		AyarlarActivity ayarlar = firstRun();
		save(ayarlar, "Deniz", "5321112233");
		until(() -> ChatServer.lastCode(PHONE) != null);
		String wrong = app().getString(R.string.sms_kodu_hatali);
		// "1234" is too short and is refused at once, so the toast is checked without waiting.
		type(ayarlar, "1234");
		assertEquals("refused without asking the server", wrong, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A five-digit code that surely differs from the server's: 99998 if the real code is
		// 99999, otherwise 99999. It is refused after asking the server.
		type(ayarlar, "99999".equals(ChatServer.lastCode(PHONE)) ? "99998" : "99999");
		until(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ayarlar.findViewById(R.id.btnOnay).isEnabled());
		// A wrong code starts no activity, and the code button stays usable.
		assertNull(next());
		type(ayarlar, ChatServer.lastCode(PHONE));
		until(() -> next() != null);
		assertTrue(follow() instanceof MainActivity);
		// With no language picked, the stored language is tr.
		assertEquals("Deniz/90l5321112233/tr", stored());
	}

	@Test
	public void offlineTheSettingsScreenShowsTheNetworkAlert() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports Wi-Fi as disconnected, so the first settings screen shows the no-internet alert.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		firstRun();
		assertAlert(R.string.alert_nointernet_mesaj);
	}

	@Test
	public void changedNameAndLanguageReloadTheScreenAndReachTheServer() throws Exception {
		registered(PHONE, "Deniz Yilmaz");
		MainActivity main = (MainActivity) splashAndFollow();
		// The server must know the user's language en before the settings are changed.
		until(() -> ChatServer.user(PHONE) != null && "en".equals(ChatServer.user(PHONE).lang()));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		// Each language pick reloads the screen in that locale. The name field keeps its value
		// across reloads.
		AyarlarActivity ayarlar = language((AyarlarActivity) follow(), "Chinese");
		assertEquals(Locale.SIMPLIFIED_CHINESE, ayarlar.getResources().getConfiguration().locale);
		ayarlar = language(ayarlar, "Türkçe");
		assertEquals("tr", ayarlar.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Deniz Yilmaz", text(ayarlar, R.id.ayar_name));
		// Saving with the unchanged phone sends the new name and the language tr and stores them.
		save(ayarlar, "Deniz Yildiz", text(ayarlar, R.id.ayar_telefon));
		until(() -> "Deniz Yildiz".equals(ChatServer.user(PHONE).name()));
		assertEquals("tr", ChatServer.user(PHONE).lang());
		assertEquals("Deniz Yildiz/90l5321112233/tr", stored());
		((MainActivity) follow()).onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		ayarlar = (AyarlarActivity) follow();
		// A different number asks for a code for that number and leaves the stored settings
		// unchanged until it is confirmed.
		save(ayarlar, "Deniz Yildiz", "5321112244");
		until(() -> ChatServer.lastCode("90l5321112244") != null);
		assertEquals("a new number waits for its code", "Deniz Yildiz/90l5321112233/tr", stored());
	}

	@Test
	public void aNewVersionDropsTheStoredPushRegistration() throws Exception {
		// Version 1.37 keeps the stored id "abc", while 1.36 or a missing version row drops it.
		// The runs that follow check that the drop also deleted the row.
		assertEquals("same version keeps it", "abc", startWithRegId("1.37"));
		assertNull(startWithRegId("1.36"));
		exec("update ayarlar set val='1.37' where name='version'");
		assertNull("dropped from the table too", start());
		assertNull(startWithRegId(null));
		exec("insert into ayarlar (name,val) values ('version','1.37')");
		assertNull("dropped from the table too", start());
	}

	/** Starts the app from the launcher and returns the intent it opened, checking its screen. */
	private static Intent splash(Class<? extends Activity> screen) throws Exception {
		// run(600) gives the splash screen time to start its next screen and finish. The started
		// intent must name the expected screen.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		run(600);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Activity splashAndFollow() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		run(600);
		return follow();
	}

	/** The activity the app asked for last and the OS has not started yet, or null. */
	private static Intent next() {
		// peek leaves the intent queued, so until(() -> next() != null) does not take it away from
		// follow.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	private static AyarlarActivity firstRun() throws Exception {
		return (AyarlarActivity) splashAndFollow();
	}

	/** Picks a language; the screen reloads in it, and the reloaded screen is returned. */
	@SuppressWarnings("unchecked")
	private static AyarlarActivity language(AyarlarActivity ayarlar, String name) throws Exception {
		Spinner dil = (Spinner) ayarlar.findViewById(R.id.ayar_dil);
		// Robolectric's spinner reports a selection twice unless told to behave as the real one.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			// The position is looked up by the language's display name.
			dil.setSelection(((ArrayAdapter<String>) dil.getAdapter()).getPosition(name));
			run(100);
		} finally {
			// Cleared in finally, so later code gets the default spinner behaviour even if the
			// selection throws.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		// A language pick finishes the screen. follow returns the copy started in the new
		// language.
		assertTrue(ayarlar.isFinishing());
		return (AyarlarActivity) follow();
	}

	private static void save(AyarlarActivity ayarlar, String name, String phone) throws Exception {
		((EditText) ayarlar.findViewById(R.id.ayar_name)).setText(name);
		((EditText) ayarlar.findViewById(R.id.ayar_telefon)).setText(phone);
		ayarlar.findViewById(R.id.btnAyarSave).performClick();
		// run(300) lets the save's immediate work and alerts happen before the caller checks them.
		run(300);
	}

	private static void type(AyarlarActivity ayarlar, String code) {
		((TextView) ayarlar.findViewById(R.id.txtOnay)).setText(code);
		// Nothing is run after the tap. Local refusals show at once, and server answers are
		// awaited by the callers.
		ayarlar.findViewById(R.id.btnOnay).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertAlert(int message) {
		assertEquals(app().getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** What the next start loads from the settings table: name, phone and language. */
	private static String stored() {
		// Nulled first, so a value that getAyarlar does not load shows as "null" in the result.
		Globals.myname = Globals.myphone = Globals.mylang = null;
		Globals.getAyarlar();
		return Globals.myname + "/" + Globals.myphone + "/" + Globals.mylang;
	}

	/** A registered user's start with push registration "abc" stored beside a version (null: none). */
	private static String startWithRegId(String version) {
		// The table is dropped so no row from an earlier call survives. Registration then writes
		// the settings, with "abc" as regId and the given version or no version row.
		exec("drop table if exists ayarlar");
		registered(PHONE, "Deniz Yilmaz");
		exec("insert into ayarlar (name,val) values ('regId','abc')");
		exec(version == null ? "delete from ayarlar where name='version'" : "update ayarlar set val='" + version + "' where name='version'");
		return start();
	}

	/** The push registration id a fresh start of the app loads. */
	private static String start() {
		Globals.mContext = app();
		// Cleared first, so the result is only what getAyarlar loads from the table.
		Globals.regId = null;
		Globals.getAyarlar();
		return Globals.regId;
	}
}
