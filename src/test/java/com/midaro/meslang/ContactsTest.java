/*
 * Tests contact sync, the contacts and chats tabs of MainActivity, invitations and phone-number
 * normalising. A test fills Device's contacts list, which the app reads through the contacts
 * provider. Then start() stores the registered user, runs the splash screen, follows it to
 * MainActivity and waits for the menu and a connection. Sync results are checked in the rehber
 * table. Each list row is rendered fresh and joined as name|subtitle|unread count. Activities the
 * app starts, chats and share sheets, are taken from Robolectric's started-activity queue by
 * started.
 */
package com.midaro.meslang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ChatServer;

public class ContactsTest extends Device {

	static final String ME = "90l5321112233", AYSE = "90l5324445566", BORA = "90l5325556677", ALI = "90l5327778899";
	/**
	 * Starts with a space and is compared with endsWith, so only the link at the end of a shared
	 * or SMS text is checked.
	 */
	static final String LINK = " http://www.chatserver.example/?davet=" + ME;

	@Test
	public void contactSyncStoresNormalisedNumbersAndMarksRegisteredOnes() throws Exception {
		// Of these four contacts, only the first two numbers get stored. The short number and the
		// one with no digits leave no rehber row (the expected list below has only two).
		contacts.add(new String[]{"Ayse Kaya", "0532 444 55 66"});
		contacts.add(new String[]{"Can Weber", "+49 151 23456789"});
		contacts.add(new String[]{"Polis", "155"});
		contacts.add(new String[]{"Yeni", "(xxx) xxx-xxxx"});
		Peer ayse = new Peer(AYSE, "Ayse Kaya");
		// The status is set on the server before the sync, so it must come back with Ayse's
		// registration.
		ayse.send("durum", sfs("durum", "Busy"));
		until(() -> "Busy".equals(ChatServer.user(AYSE).durum()));
		// Can was registered at an earlier sync; the server no longer lists him
		exec("insert into rehber (phone,name,k,durum) values ('49l15123456789','Can Weber',1,'Away')");
		start();
		// The sync runs in the background; Ayse's k turning 1 means the server's answer has been
		// stored.
		until(() -> column("select k from rehber where phone=?", AYSE).contains("1"));
		// Can's row is kept but drops to k=0. durum and lastseen are compared only for registered
		// rows, ordered by id, so Can comes first.
		assertEquals(List.of("49l15123456789|0", "90l5324445566|1|Busy|" + ChatServer.user(AYSE).lastSeen()),
				column("select phone||'|'||k||case k when 1 then '|'||durum||'|'||lastseen else '' end from rehber order by id"));
		ayse.close();
	}

	@Test
	public void contactsTabListsRegisteredFirstSearchesOpensChatsAndInvitesOthers() throws Exception {
		contacts.add(new String[]{"Ali Veli", "0532 777 88 99"});
		contacts.add(new String[]{"Zeynep Ak", "0532 444 55 66"});
		contacts.add(new String[]{"Berk Oz", "0533 777 88 99"});
		Peer zeynep = new Peer(AYSE, "Zeynep Ak");
		MainActivity main = start();
		until(() -> column("select k from rehber where phone=?", AYSE).contains("1"));
		main.setSelectedTab(1);
		ListView l = list(main);
		// The registered contact comes first with no subtitle. The others follow by name with
		// their national number.
		assertEquals(List.of("Zeynep Ak||", "Ali Veli|5327778899|", "Berk Oz|5337778899|"), rows(l));
		l.performItemClick(row(l, 0), 0, 0);
		Intent chat = started();
		assertEquals(SohbetActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(List.of("Zeynep Ak", "5324445566", AYSE, 0, 1), List.of(chat.getStringExtra("name"),
				chat.getStringExtra("phone"), chat.getStringExtra("phone_db"), chat.getIntExtra("grup", -1), chat.getIntExtra("grupstatus", -1)));
		// Tapping an unregistered row does not open a chat; it starts a share sheet ending with
		// the invite link.
		l.performItemClick(row(l, 1), 1, 1);
		assertTrue(shared().endsWith(LINK));
		// "ber" matches "Berk Oz", so the filter ignores case. Zeynep drops out although she is
		// registered.
		search("ber");
		assertEquals(List.of("Berk Oz|5337778899|"), rows(list(main)));
		zeynep.close();
	}

	@Test
	public void inviteButtonSendsTheSmsInviteOnceAndShareIconSharesTheLink() throws Exception {
		contacts.add(new String[]{"Ali Veli", "0532 777 88 99"});
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Copies every byte into log while still writing to the real output, so the invite SMS
		// line printed below can be searched for.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true));
		try {
			MainActivity main = start();
			until(() -> !column("select id from rehber").isEmpty());
			main.setSelectedTab(1);
			View row = row(list(main), 0);
			View invite = row.findViewById(R.id.btn_davet);
			assertTrue(invite.isEnabled() && invite.getVisibility() == View.VISIBLE);
			invite.performClick();
			// The click disables the button at once and records the number in Globals.davetList.
			assertFalse(invite.isEnabled());
			assertEquals(List.of(ALI), Globals.davetList);
			assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
			until(() -> log.toString().contains("invitation SMS to " + ALI + " from Deniz Yilmaz:" + LINK));
			// A freshly rendered row is also disabled, so the sent state comes from davetList
			// rather than from the old view.
			assertFalse(row(list(main), 0).findViewById(R.id.btn_davet).isEnabled());
			row.findViewById(R.id.imgShare).performClick();
			assertTrue(shared().endsWith(LINK));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void chatsTabListsRoomsNewestFirstWithUnreadTypingSearchAndDelete() throws Exception {
		contacts.add(new String[]{"Ayse Kaya", "0532 444 55 66"});
		contacts.add(new String[]{"Bora Tas", "0532 555 66 77"});
		Peer ayse = new Peer(AYSE, "Ayse Kaya"), bora = new Peer(BORA, "Bora Tas");
		MainActivity main = start();
		until(() -> column("select k from rehber where k=1").size() == 2);
		// With no messages yet, the empty-chats text is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtNoSohbetMsg).getVisibility());
		main.findViewById(R.id.imgWrite).performClick();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof KisilerFragment);
		main.setSelectedTab(0);
		ayse.chat(ME, "m1", "Merhaba");
		ayse.chat(ME, "m2", "Orada misin");
		// Two messages from Ayse form one room row.
		until(() -> rows(list(main)).size() == 1);
		// A full second apart, Bora's message gets a later time and must sort above Ayse's.
		run(1000);
		bora.chat(ME, "m3", "Selam");
		SFSObject typing = sfs("phone", ME);
		typing.putBool("status", true);
		ayse.send("write", typing);
		// The newest room comes first. While Ayse is typing, her row shows the typing text in
		// place of her last message, with her 2 unread.
		until(() -> rows(list(main)).equals(List.of("Bora Tas|Selam|1", "Ayse Kaya|typing…|2")));
		search("ays");
		assertEquals(List.of("Ayse Kaya|typing…|2"), rows(list(main)));
		search("");
		ListView l = list(main);
		// Long-pressing row 1 (Ayse) reveals the delete item; choosing it deletes her room's
		// messages and its row.
		l.getOnItemLongClickListener().onItemLongClick(l, row(l, 1), 1, 1);
		assertTrue(Globals.mainmenu.findItem(R.id.action_sohbetler_item_delete).isVisible());
		main.onOptionsItemSelected(Globals.mainmenu.findItem(R.id.action_sohbetler_item_delete));
		assertEquals(List.of("m3"), column("select msg_id from mesajlar"));
		assertEquals(List.of("Bora Tas|Selam|1"), rows(list(main)));
		ayse.close();
		bora.close();
	}

	@Test
	public void phoneNumbersNormaliseWithTheUsersCountryAndSplitBack() {
		// The user's country code, applied to numbers written without '+'.
		Globals.myphone_ulke = "49";
		// The leading trunk 0 is dropped and the user's code added: 0151 23456789 becomes
		// 49l15123456789.
		assertEquals("49l15123456789", Globals.setPhoneNumber("0151 23456789"));
		assertEquals("90l5321112233", Globals.setPhoneNumber("+90 532 111 22 33"));
		// A number with no digits gives an empty string, which sync leaves out.
		assertEquals("", Globals.setPhoneNumber("(xxx) xxx-xxxx"));
		assertEquals("5321112233", Globals.getPhoneNumber("90l5321112233"));
		// getPhoneNumber keeps what follows the 'l', so the group form grupl12 gives 12 too.
		assertEquals("12", Globals.getPhoneNumber("grupl12"));
	}

	/** The registered user ME opens the app: splash, then the main screen, connected. */
	private static MainActivity start() throws Exception {
		registered(ME, "Deniz Yilmaz");
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Gives the splash screen time to finish and start the main screen before follow reads the
		// started intent.
		run(600);
		MainActivity main = (MainActivity) follow();
		until(() -> Globals.mainmenu != null && ServiceWorker.isConnected());
		return main;
	}

	/**
	 * Submit is false, so the list is filtered as the query text changes, as when typing.
	 */
	private static void search(String text) {
		((SearchView) MenuItemCompat.getActionView(Globals.mainmenu.findItem(R.id.action_search))).setQuery(text, false);
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.lstKisiler);
	}

	private static View row(ListView l, int i) {
		// A null convertView makes the adapter build a new row from its current data, not from
		// what was drawn earlier.
		return l.getAdapter().getView(i, null, l);
	}

	/** Each row as name|subtitle|unread count. */
	private static List<String> rows(ListView l) {
		List<String> rows = new ArrayList<>();
		// A list with no adapter yet yields an empty list instead of throwing.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			View r = row(l, i);
			rows.add(text(r, R.id.kisi_name) + "|" + text(r, R.id.kisi_phone) + "|" + text(r, R.id.kisi_unread));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent started() throws Exception {
		Intent[] next = {null};
		// The array cell lets the lambda keep the intent it took, since each
		// getNextStartedActivity call removes that intent from the queue.
		until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The text of the share sheet the app starts next. */
	private static String shared() throws Exception {
		Intent send = started();
		// Checks that the next start is a share sheet before its text is returned.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static SFSObject sfs(String key, String value) {
		SFSObject o = new SFSObject();
		o.putUtfString(key, value);
		return o;
	}
}
