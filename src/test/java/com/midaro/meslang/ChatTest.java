/*
 * Tests the chat path end to end against ChatServer: sending and receiving texts, typing and
 * delivery statuses, offline queueing, notifications and the badge, secret messages, message ids,
 * and forwarding or sharing through KisisecActivity. Each test first calls login, which stores the
 * user, two registered contacts and either a live connection or an unconnected SmartFox client.
 * Peer objects play the other users on the server: the tests read what reaches them with next and
 * push messages with send and chat. Results are checked in the mesajlar and offlines tables
 * through column, and asynchronous steps are waited for with until.
 */
package com.midaro.meslang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import sfs2x.client.SmartFox;
import standin.ChatServer;

public class ChatTest extends Device {

	/**
	 * Numbers in the stored form: country code, 'l', then the national number, which
	 * Globals.getPhoneNumber gives back alone.
	 */
	static final String ME = "90l5321112233", AYSE = "90l5324445566", CAN = "90l5327778899";

	/** Chat: online shown, typing both ways (stopped on leaving), the row goes 1 then 2, empty sends nothing. */
	@Test
	public void chatSendsTextAndTypingAndShowsStatusAndPeer() throws Exception {
		Peer ayse = new Peer(AYSE, "Ayse Kaya");
		login(true);
		SohbetActivity chat = chat(AYSE);
		// The online subtitle comes from the server asynchronously, so it is polled for rather
		// than asserted at once.
		until(() -> chat.getString(R.string.sohbet_cevrimici).equals(subtitle(chat)));
		((EditText) chat.findViewById(R.id.edMesaj)).setText("Merhaba");
		// Only setting the text, with no click, already sends a write event with status true to
		// the peer.
		assertTrue(ayse.next("write").getBool("status"));
		View send = chat.findViewById(R.id.btnGonder);
		// One click produces two events in order: write false to end typing, then the chat message
		// itself.
		send.performClick();
		assertFalse(ayse.next("write").getBool("status"));
		String id = ayse.next("chat").getUtfString("msg_id");
		// The msg_id Ayse received identifies the stored row, which has status 1 right after a
		// connected send.
		assertEquals(List.of("1"), column("select status from mesajlar where mesaj='Merhaba' and msg_id=?", id));
		send.performClick();
		ayse.send("msgstatus", obj("msg_id", id, "to", ME, "status", 2));
		until(() -> column("select status from mesajlar").equals(List.of("2")));
		ayse.send("write", obj("phone", ME, "status", true));
		until(() -> chat.getString(R.string.yaziyor).equals(subtitle(chat)));
		((EditText) chat.findViewById(R.id.edMesaj)).setText("Bekle");
		assertTrue(ayse.next("write").getBool("status"));
		// Pausing the activity has to send write false, or the peer would keep showing that the
		// user is typing.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
		assertFalse(ayse.next("write").getBool("status"));
		ayse.close();
	}

	/** Sending and receiving offline: rows stored with status 0 and the queued ack are sent after login. */
	@Test
	public void workStoredOfflineIsSentAfterTheNextLogin() throws Exception {
		Peer ayse = new Peer(AYSE, "Ayse Kaya");
		// Offline: sends are stored with status 0, and acknowledgements go to the offlines table.
		login(false);
		SohbetActivity chat = chat(AYSE);
		// Offline, the subtitle is the rehber lastseen of the contact, formatted as day.month.year
		// hour:minute.
		assertEquals(chat.getString(R.string.sohbet_son_gorulme, "01.05.2024 10:20"), subtitle(chat));
		// Delivers a message to the ServiceWorker handler as if from the server. Its
		// acknowledgement cannot be sent, so it waits in offlines (count 1 below).
		ServiceWorker.getInstance().onExtensionResponse("chat", incoming("m1", "Nasilsin", 0));
		// a picture sent offline: its upload failed, and it is no text to resend
		exec("insert into mesajlar (msg_id,roomname,sender,mesaj,msgtype,status) values ('p1',?,1,'/sdcard/x.jpg',2,0)", AYSE);
		((EditText) chat.findViewById(R.id.edMesaj)).setText("Iyiyim");
		chat.findViewById(R.id.btnGonder).performClick();
		// All three rows, the received one included, have status 0, in insertion order.
		assertEquals(List.of("Nasilsin0", "/sdcard/x.jpg0", "Iyiyim0"), column("select mesaj||status from mesajlar order by id"));
		assertEquals(List.of("1"), column("select count(*) from offlines"));
		// Connecting flushes the queue: the text is resent first, then Ayse gets the queued ack
		// for m1 with status 2.
		ServiceWorker.ConnectToServer();
		until(() -> column("select count(*) from offlines").equals(List.of("0")));
		assertEquals("Iyiyim", ayse.next("chat").getUtfString("msg"));
		SFSObject ack = ayse.next("msgstatus");
		assertEquals("m1", ack.getUtfString("msg_id"));
		assertEquals(2, (int) ack.getInt("status"));
		// sender=1 marks the user's own rows: the picture stays at 0, and the resent text moves to
		// 1.
		assertEquals(List.of("0", "1"), column("select status from mesajlar where sender=1 order by id"));
		ayse.close();
	}

	/** Receiving: a sender missing from the contacts is notified under the plain title and opens by number. */
	@Test
	public void incomingChatFromAStrangerIsNotified() throws Exception {
		login(false);
		// This number has no rehber row, so the title is the generic yeni_mesaj string and not the
		// given senderName.
		ServiceWorker.getInstance().onExtensionResponse("chat", obj("from", "90l5329990000", "msg", "Selam", "msg_id", "s1", "senderName", "Cem", "secret", 0));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app().getString(R.string.yeni_mesaj), shown.extras.getString(Notification.EXTRA_TITLE));
		// The notification opens the chat using the stored-form number in the phone_db extra.
		assertEquals("90l5329990000", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("phone_db"));
	}

	/** Receiving: stored and acknowledged with 2; a notification and badge, or the open chat's list. */
	@Test
	public void incomingChatIsAcknowledgedThenNotifiedOrListed() throws Exception {
		// Nulls ShortcutBadger's static mShortcutBadger field, so nothing it held from an earlier
		// test in this JVM reaches the badge broadcasts checked below.
		Field badger = ShortcutBadger.class.getDeclaredField("mShortcutBadger");
		badger.setAccessible(true);
		badger.set(null, null);
		Peer ayse = new Peer(AYSE, "Ayse Kaya");
		login(true);
		ayse.chat(ME, "m1", "Merhaba");
		until(() -> column("select mesaj from mesajlar where sender=2").equals(List.of("Merhaba")));
		// Two msgstatus messages reach Ayse for m1; only the second one's status of 2 is checked.
		ayse.next("msgstatus");
		assertEquals(2, (int) ayse.next("msgstatus").getInt("status"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Ayse Kaya", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("grupstatus", 0));
		List<Intent> badges = shadowOf((Application) app()).getBroadcastIntents();
		// The last broadcast carries the badge count, which is 1 for the one unread message.
		assertEquals(1, badges.get(badges.size() - 1).getIntExtra("badge_count", 0));
		SohbetActivity chat = chat(AYSE);
		ayse.chat(ME, "m2", "Orada misin");
		ListView list = (ListView) chat.findViewById(R.id.lstMesajlar);
		// With the chat open, m2 is added to its list (2 items) instead of being notified. The
		// notification count stays 1, and the last badge broadcast drops to 0.
		until(() -> list.getAdapter().getCount() == 2);
		assertEquals(1, shadowOf(nm).size());
		assertEquals(0, badges.get(badges.size() - 1).getIntExtra("badge_count", 1));
		ayse.close();
	}

	/** Secret messages: the menu's level, the peer's on/off (not a level change), rows gone when due. */
	@Test
	public void secretLevelIsPickedFollowedAndRowsVanish() throws Exception {
		login(false);
		SohbetActivity chat = chat(AYSE);
		// Menu item 1 is the level with a 30-second lifetime, which messageIdsAndSecretDeleteTimes
		// maps to level 2.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_gizli));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		View banner = chat.findViewById(R.id.txtGizli);
		assertEquals(View.VISIBLE, banner.getVisibility());
		((EditText) chat.findViewById(R.id.edMesaj)).setText("Gizli");
		chat.findViewById(R.id.btnGonder).performClick();
		// The delta of 1 allows the clock to pass a second boundary between the two timestamps.
		assertEquals(30, Integer.parseInt(column("select strftime('%s',datetime_delete)-strftime('%s',datetime) from mesajlar").get(0)), 1);
		ServiceWorker w = ServiceWorker.getInstance();
		// While secret mode is on, a nonzero secret from the peer only confirms it: 5 leaves the
		// chosen level 2 in place. A 0 turns it off, and a nonzero value while it is off sets that
		// level (4 below).
		w.onExtensionResponse("chat", incoming("m1", "a", 5));
		assertEquals(2, Globals.secret_value);
		w.onExtensionResponse("chat", incoming("m2", "b", 0));
		assertEquals(0, Globals.secret_value);
		assertEquals(View.GONE, banner.getVisibility());
		w.onExtensionResponse("chat", incoming("m3", "c", 4));
		assertEquals(4, Globals.secret_value);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Backdates m1's delete time so the next updateMesajlar removes that row; the other rows
		// remain.
		exec("update mesajlar set datetime_delete='2020-01-01 00:00:00' where msg_id='m1'");
		chat.updateMesajlar();
		assertEquals(List.of("Gizli", "b", "c"), column("select mesaj from mesajlar order by id"));
	}

	/** md5 zero-padded, ids of room and second, the six delete times, status 0 while offline. */
	@Test
	public void messageIdsAndSecretDeleteTimes() throws Exception {
		login(false);
		// Checks that the hex digest is 32 lowercase characters with leading zeros kept.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Globals.md5("a"));
		ServiceWorker.saveMsg(CAN, "x", null, "en", 1, 1, null, null, null);
		// UNION ALL on the single row gives its datetime first and its msg_id second.
		List<String> row = column("select datetime from mesajlar union all select msg_id from mesajlar");
		// With a null id argument, saveMsg builds the id as md5 of own number, peer number and
		// datetime joined by '-'.
		assertEquals(Globals.md5(ME + "-" + CAN + "-" + row.get(0)), row.get(1));
		// Expected lifetimes in seconds for secret levels 1 to 6, in order.
		int[] seconds = {15, 30, 60, 300, 900, 3600};
		for (int level = 1; level <= 6; level++) {
			Globals.secret_value = level;
			ServiceWorker.saveMsg(AYSE, "x", null, "en", 1, 1, null, "id" + level, null);
			row = column("select strftime('%s',datetime_delete)-strftime('%s',datetime) from mesajlar where msg_id=?", "id" + level);
			assertEquals(seconds[level - 1], Integer.parseInt(row.get(0)), 1);
		}
		// Each row has status 0, because the user is offline, and the secret level in force when
		// it was saved (0 for the first).
		assertEquals(List.of("00", "01", "02", "03", "04", "05", "06"), column("select status||secret from mesajlar order by id"));
	}

	/** Forwarding: a long-pressed message, then a text shared while on the main screen. */
	@Test
	public void forwardAndSharedTextGoToThePickedContact() throws Exception {
		Peer ayse = new Peer(AYSE, "Ayse Kaya"), can = new Peer(CAN, "Can Demir");
		login(true);
		exec("insert into mesajlar (msg_id,roomname,sender,mesaj,msgtype,status) values ('m1',?,2,'Haber',1,2)", AYSE);
		SohbetActivity chat = chat(AYSE);
		ListView list = (ListView) chat.findViewById(R.id.lstMesajlar);
		// Long-presses the only row; item 0 of the dialog that opens is the forward choice.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// follow builds the KisisecActivity the forward started; row 1 is Can.
		pick(follow(), 1);
		assertEquals("Haber", can.next("chat").getUtfString("msg"));
		assertEquals(CAN, ((SohbetActivity) follow()).sohbet_phone);
		// Forwarding opens Can's chat and finishes the chat it came from.
		assertTrue(chat.isFinishing());
		// The share below then arrives with MainActivity already set up, as when it is received on
		// the main screen.
		Robolectric.buildActivity(MainActivity.class).setup();
		pick(share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Link")), 0);
		assertEquals("Link", ayse.next("chat").getUtfString("msg"));
		assertEquals(AYSE, ((SohbetActivity) follow()).sohbet_phone);
		ayse.close();
		can.close();
	}

	/** A forwarded or shared file inside the app's data dir (even through "..") is dropped. */
	@Test
	public void appPrivateFilesAreNotForwarded() throws Exception {
		login(false);
		File data = new File(app().getApplicationInfo().dataDir);
		// Goes out to a sibling directory and back through '..'. The text does not start with the
		// data directory, yet it resolves inside it.
		String file = data.getParent() + "/x/../" + data.getName() + "/x.jpg";
		chat(AYSE); // a forward starts from a chat
		Intent forward = new Intent(app(), KisisecActivity.class).putExtra("msg", file).putExtra("msgtype", 2);
		pick(Robolectric.buildActivity(KisisecActivity.class, forward).setup().get(), 1);
		// Serves the shared image's DATA column from the Uri's path parameter, here the private
		// file.
		Robolectric.setupContentProvider(Images.class, "images.test");
		Uri image = Uri.parse("content://images.test/1?path=" + Uri.encode(file));
		pick(share(new Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image)), 1);
		assertEquals(CAN, ((SohbetActivity) follow()).sohbet_phone);
		assertEquals(List.of(), column("select * from mesajlar"));
	}

	/** An image shared through a provider with no cursor, no row or no DATA column opens the chat, sends nothing. */
	@Test
	public void sharedImageWithoutAPathSendsNothing() throws Exception {
		login(false);
		Robolectric.setupContentProvider(Images.class, "images.test");
		// none gives a null cursor, empty gives a cursor with no row, and name gives a row with
		// only DISPLAY_NAME; each must leave mesajlar empty.
		for (String kind : new String[]{"none", "empty", "name"}) {
			pick(share(new Intent().setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://images.test/" + kind))), 1);
			assertEquals(CAN, ((SohbetActivity) follow()).sohbet_phone);
		}
		assertEquals(List.of(), column("select * from mesajlar"));
	}

	/** The user, registered, online or not, with Ayse and Can as registered contacts. */
	private static void login(boolean connect) throws Exception {
		registered(ME, "Deniz Yilmaz");
		Globals.mContext = app();
		Globals.getAyarlar();
		// k=1 marks both contacts as registered; Ayse's lastseen feeds the offline subtitle, and
		// Can has none.
		exec("insert into rehber (phone,name,k,lastseen) values (?,'Ayse Kaya',1,'2024-05-01 10:20:00'),(?,'Can Demir',1,null)", AYSE, CAN);
		if (connect) {
			ServiceWorker.ConnectToServer();
			// Waits until the server has the user and its name, so Peers can reach ME.
			until(() -> ChatServer.user(ME) != null && ChatServer.user(ME).name() != null);
		} else {
			// An unconnected client sends the app down its offline path instead of leaving
			// sfsClient null.
			ServiceWorker.sfsClient = new SmartFox();
		}
	}

	/** The chat opened with the extras the contacts list puts. */
	private static SohbetActivity chat(String phone) {
		// phone is the national part shown to the user, and phone_db is the stored form used in
		// the database.
		Intent i = new Intent(app(), SohbetActivity.class).putExtra("name", AYSE.equals(phone) ? "Ayse Kaya" : "Can Demir")
				.putExtra("phone", Globals.getPhoneNumber(phone)).putExtra("phone_db", phone).putExtra("grup", 0).putExtra("grupstatus", 1);
		return Robolectric.buildActivity(SohbetActivity.class, i).setup().get();
	}

	private static Activity share(Intent intent) {
		intent.setAction(Intent.ACTION_SEND).setClass(app(), KisisecActivity.class);
		return Robolectric.buildActivity(KisisecActivity.class, intent).setup().get();
	}

	/** Picks a row of the contact picker (0 Ayse, 1 Can) and confirms. */
	private static void pick(Activity kisisec, int row) throws Exception {
		ListView list = kisisec.findViewById(R.id.lstKisilerSec);
		// Selects the row by position, then confirms. run(25) gives the resulting send and
		// activity start time to happen.
		list.performItemClick(null, row, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(25);
	}

	private static String subtitle(SohbetActivity chat) {
		// String.valueOf turns a null subtitle into "null" instead of throwing.
		return String.valueOf(chat.getSupportActionBar().getSubtitle());
	}

	/** A text chat from Ayse as the server delivers it. */
	private static SFSObject incoming(String id, String text, int secret) {
		return obj("from", AYSE, "msg", text, "msg_id", id, "senderName", "Ayse Kaya", "secret", secret);
	}

	/**
	 * Takes alternating key and value. Integer and Boolean values go in as such, and any other
	 * value is cast to String, so an odd count or an object of another type throws.
	 */
	private static SFSObject obj(Object... pairs) {
		SFSObject o = new SFSObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof Integer n) o.putInt((String) pairs[i], n);
			else if (v instanceof Boolean b) o.putBool((String) pairs[i], b);
			else o.putUtfString((String) pairs[i], (String) v);
		}
		return o;
	}

	/** The MediaStore of a shared image: the DATA column is the Uri's path parameter; .../none gives no cursor, .../empty no row, .../name only a name. */
	public static class Images extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String kind = uri.getLastPathSegment();
			if (kind.equals("none")) return null;
			// For name, DISPLAY_NAME replaces the requested projection, so a DATA lookup finds no
			// such column.
			MatrixCursor cursor = new MatrixCursor(kind.equals("name") ? new String[]{OpenableColumns.DISPLAY_NAME} : projection);
			// Each row holds one value, the decoded path parameter, or null when the Uri has none.
			if (!kind.equals("empty")) cursor.addRow(new Object[]{uri.getQueryParameter("path")});
			return cursor;
		}
	}
}
