/*
 * Drives the chat and group screens end to end, with a second user played by Peer over the
 * SmartFox client API. The tests share static state: the Media content provider answers every
 * query with the path in picked, so each pick sets picked before its result is delivered. start
 * registers the local user, launches the splash screen and waits until the contact shows as
 * synced. chat then opens a conversation with that contact. Incoming media arrives through upload,
 * which posts a multipart form to the peer's HTTP upload URI. Results are read back from the local
 * message and contact tables through column.
 */
package com.midaro.meslang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class MediaAndGroupTest extends Device {

	/**
	 * Phone ids of the local user and of the peer, used as they are in inserts, queries and
	 * logins.
	 */
	static final String ME = "90l5321112233", AYSE = "90l5324445566";
	/**
	 * The file path that Media.query returns for any Uri. It is static because the provider
	 * instance is built by Robolectric, not by the test.
	 */
	static String picked;

	/**
	 * A picked picture is sent, two incoming pictures get separate files, and an incoming video is
	 * stored with its thumbnail. A picked video is then sent with a generated thumbnail.
	 */
	@Test
	public void picturesAndVideosAreSentAndReceived() throws Exception {
		Peer ayse = start();
		SohbetActivity chat = chat();
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_resim_gonder));
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// Picking a picture must open the external images collection.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Set before the result is delivered, so the provider's row points at a real JPEG when the
		// activity looks up the picked Uri.
		picked = jpeg("DCIM/p.jpg").getPath();
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		SFSObject image = ayse.next("image");
		// The peer's image command carries the msg_id of the outgoing row (sender=1, msgtype=2).
		// That row's path must be a non-empty copy under a Sent folder.
		String sent = column("select mesaj from mesajlar where sender=1 and msgtype=2 and msg_id=?", image.getUtfString("msg_id")).get(0);
		assertTrue(sent, sent.contains("/Sent/") && new File(sent).length() > 0);
		assertTrue(image.getUtfString("url").startsWith("http://www.chatserver.example/uploads/"));

		// Two separate pictures are addressed to the local user through __to. The wait below needs
		// both incoming rows (sender=2) before either is checked.
		upload(ayse, new File[]{jpeg("a.jpg")}, "__to", ME);
		upload(ayse, new File[]{jpeg("b.jpg")}, "__to", ME);
		until(() -> column("select mesaj from mesajlar where sender=2 and msgtype=2").size() == 2);
		List<String> got = column("select mesaj from mesajlar where sender=2 and msgtype=2");
		assertTrue(got.toString(), got.get(0).contains("MeslangImages/") && new File(got.get(0)).length() > 0);
		// Both pictures share the name-free JPEG layout, so distinct paths show that the second
		// download did not overwrite the first.
		assertTrue("one file for two pictures: " + got, !got.get(0).equals(got.get(1)));
		// A received picture row, drawn by the adapter, must show its ImageView with a drawable
		// loaded.
		ImageView shown = row(chat, 2).findViewById(R.id.mesajResim);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertNotNull(shown.getDrawable());

		File clip = new File(Environment.getExternalStorageDirectory(), "c.mp4");
		// The clip is 8 bytes long, and that length is checked again after it is downloaded and
		// after it is uploaded.
		Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// The thumbnail part comes first and the clip second. The incoming row stores them as
		// thumbnail|clip, which the split below separates.
		upload(ayse, new File[]{jpeg("t.jpg"), clip}, "__to", "video", "__room", ME);
		until(() -> column("select mesaj from mesajlar where msgtype=4").size() == 1);
		String[] video = column("select mesaj from mesajlar where msgtype=4").get(0).split("\\|");
		assertTrue(video[0].endsWith(".jpg") && new File(video[0]).length() > 0);
		assertEquals(8, new File(video[1]).length());

		run(1000);
		// The shadow retriever reports 40x30, a 2000 ms duration and a frame at 1,000,000 µs (1 s,
		// half of 2000 ms) for this path, so a thumbnail can be taken from the clip.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_video_gonder));
		picked = clip.getPath();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/8")));
		String url = ayse.next("video").getUtfString("url");
		// The URL names the uploaded thumbnail. The clip is stored beside it under the same name
		// with .mp4, and its 8 bytes show that the clip itself was uploaded.
		assertEquals(8, new File("target/standin-web/uploads", Uri.parse(url).getLastPathSegment().replace(".jpg", ".mp4")).length());
		video = column("select mesaj from mesajlar where sender=1 and msgtype=4").get(0).split("\\|");
		// The outgoing video row keeps a generated thumbnail and the original clip path rather
		// than a copy.
		assertTrue(new File(video[0]).length() > 0 && video[1].equals(clip.getPath()));
		ayse.close();
	}

	/**
	 * A location is sent from the last known GPS fix, and a received one is stored and opens a geo
	 * intent.
	 */
	@Test
	public void locationIsSentAndReceived() throws Exception {
		Peer ayse = start();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.01);
		here.setLongitude(28.97);
		// The shadow LocationManager serves this fix as the last known GPS location, so sending
		// needs no location updates.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		SohbetActivity chat = chat();
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_lokasyon_gonder));
		SFSObject sent = ayse.next("lokasyon");
		// The coordinates travel as strings, and the stored row ends with |lat|lng.
		assertEquals("41.01", sent.getUtfString("lat"));
		assertEquals("28.97", sent.getUtfString("lng"));
		assertTrue(column("select mesaj from mesajlar where sender=1 and msgtype=3").get(0).endsWith("|41.01|28.97"));

		// An incoming location is an upload of a map picture with __lat and __lng. It is stored as
		// picture|lat|lng.
		upload(ayse, new File[]{jpeg("m.jpg")}, "__to", "lokasyon", "__room", ME, "__lat", "39.9", "__lng", "32.85");
		until(() -> column("select mesaj from mesajlar where sender=2 and msgtype=3").size() == 1);
		String[] got = column("select mesaj from mesajlar where sender=2 and msgtype=3").get(0).split("\\|");
		assertTrue(new File(got[0]).length() > 0);
		assertEquals("39.9|32.85", got[1] + "|" + got[2]);
		ListView list = (ListView) chat.findViewById(R.id.lstMesajlar);
		// Clicking the received row must open a geo Uri built from the stored coordinates, 39.9
		// and 32.85.
		list.performItemClick(row(chat, 1), 1, 1);
		assertEquals("geo:39.9,32.85", shadowOf(chat).getNextStartedActivity().getDataString());
		ayse.close();
	}

	/** A group needs a name of 3+ letters and 2+ members; a stale selection is dropped. */
	@Test
	public void groupFormChecksNameAndMembers() throws Exception {
		// Two synced contacts (k=1) become the two rows of the form's list.
		exec("insert into rehber (phone,name,k) values ('90l5324445566','Ayse Kaya',1), ('90l5327778899','Burak Can',1)");
		// A phone left over from an earlier selection, which opening the form must clear.
		Globals.selectedList.add("90l5320000000");
		GrupActivity grup = Robolectric.buildActivity(GrupActivity.class).setup().get();
		assertTrue(Globals.selectedList.isEmpty());
		check(grup, R.id.lstGrup, 0);
		assertEquals(List.of(AYSE), Globals.selectedList);
		// With one member the valid three-letter name "Tim" still fails, on the member count.
		assertEquals(grup.getString(R.string.alert_grupkisiler), alert(grup, "Tim"));
		check(grup, R.id.lstGrup, 1);
		// With two members ticked, the two-letter name "Ti" fails on the name.
		assertEquals(grup.getString(R.string.alert_grupadi), alert(grup, "Ti"));
	}

	/** Create with a cropped picture, list, remove, add back, leave; removed by another owner. */
	@Test
	public void groupsAreCreatedEditedAndClosed() throws Exception {
		// Burak is added to the device contacts and logged in before start, so the sync includes
		// him and he can receive group commands.
		contacts.add(new String[]{"Burak Can", "0532 777 88 99"});
		Peer burak = new Peer("90l5327778899", "Burak Can");
		Peer ayse = start();
		GrupActivity form = groupForm();
		// Picking the group picture starts a pick, and its result starts a crop of the same Uri.
		form.selectPicture(null);
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri source = Uri.parse("content://media/external/images/media/3");
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(source));
		Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(source, crop.getData());
		// The crop's EXTRA_OUTPUT is a file Uri. The test writes a JPEG there, standing in for the
		// crop app.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.copy(jpeg("crop.jpg").toPath(), cropped.toPath());
		// The app gives no sign when the picture upload is done but this flag, which createGrup sends.
		Field up = GrupActivity.class.getDeclaredField("IMGUPLOADED");
		up.setAccessible(true);
		// The field is static, hence the null receiver. Resetting it to 0 makes the wait below see
		// only this upload.
		up.setInt(null, 0);
		Path picture = Path.of("target/standin-web/gruppictures/1.jpg");
		// The server's picture for group 1 is removed first, so the size check after creation
		// reflects this upload.
		Files.deleteIfExists(picture);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// Reflection's checked exception is wrapped, since the condition passed to until throws
		// none.
		until(() -> { try { return up.getInt(null) == 1; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		((EditText) form.findViewById(R.id.edGrupAdi)).setText("Tim");
		form.saveGrup(null);
		// Saving sends a create command to every ticked member, and Burak receives the name.
		assertEquals("create", ayse.next("grup").getUtfString("cmd"));
		assertEquals("Tim", burak.next("grup").getUtfString("name"));
		until(() -> form.isFinishing());
		ActivityController<SohbetActivity> opened = Robolectric.buildActivity(SohbetActivity.class, shadowOf(form).getNextStartedActivity()).setup();
		SohbetActivity chat = opened.get();
		// The chat opened after creation is addressed to group id 1 as grupl1.
		assertEquals("grupl1", chat.sohbet_phone);
		assertEquals(List.of("1"), column("select grup from rehber where phone='grupl1'"));
		assertEquals(cropped.length(), Files.size(picture));
		// A new form must reset the upload flag, so a later group does not reuse this picture.
		Robolectric.buildActivity(GrupActivity.class).setup(); // the next group's form: no picture yet
		assertEquals(0, up.getInt(null));

		// Group info opens the edit screen, whose member list loads later, hence the wait for two
		// rows.
		chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_grup_bilgi));
		opened.pause();
		GrupEditActivity edit = (GrupEditActivity) follow();
		ListView members = (ListView) edit.findViewById(R.id.lstGrupEdit);
		until(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
		// Member order is not fixed, so Burak's row index is found by name.
		int b = "Burak Can".equals(((Map<?, ?>) members.getAdapter().getItem(0)).get("name")) ? 0 : 1;
		// The button on a member row removes that member, and he receives a remove command.
		members.getAdapter().getView(b, null, members).findViewById(R.id.btn_davet).performClick();
		assertEquals("remove", burak.next("grup").getUtfString("cmd"));

		edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_person));
		GrupKisiActivity add = (GrupKisiActivity) follow();
		// Only Burak, who is no longer a member, is offered for adding. Adding him sends him a
		// create again.
		assertEquals(1, ((ListView) add.findViewById(R.id.lstGrup)).getAdapter().getCount());
		check(add, R.id.lstGrup, 0);
		add.saveGrup(null);
		assertEquals("create", burak.next("grup").getUtfString("cmd"));

		// Leaving closes both the edit screen and the group chat and sets the group's status to 0.
		edit.findViewById(R.id.btnExitGrup).performClick();
		assertTrue(edit.isFinishing() && chat.isFinishing());
		assertEquals(List.of("0"), column("select grupstatus from rehber where phone='grupl1'"));

		// The peer creates a group containing the local user. It is stored as grupl2 with status
		// 1.
		SFSObject other = new SFSObject();
		other.putUtfString("cmd", "create");
		other.putUtfString("name", "Ayse's");
		other.putInt("img", 0);
		SFSArray list = new SFSArray();
		list.addUtfString(ME);
		other.putSFSArray("list", list);
		ayse.send("grup", other);
		until(() -> column("select grupstatus from rehber where phone='grupl2'").equals(List.of("1")));
		// A delete naming the local user and group 2 sets that group's status back to 0.
		SFSObject remove = new SFSObject();
		remove.putUtfString("cmd", "delete");
		remove.putUtfString("phone", ME);
		remove.putInt("grupid", 2);
		ayse.send("grup", remove);
		until(() -> column("select grupstatus from rehber where phone='grupl2'").equals(List.of("0")));
		ayse.close();
		burak.close();
	}

	/** The creator went back to the main screen before the server's answer came. */
	@Test
	public void groupCreatedAfterTheCreatorLeftItsFormIsStored() throws Exception {
		contacts.add(new String[]{"Burak Can", "0532 777 88 99"});
		Peer burak = new Peer("90l5327778899", "Burak Can");
		Peer ayse = start();
		GrupActivity form = groupForm();
		((EditText) form.findViewById(R.id.edGrupAdi)).setText("Tim");
		form.saveGrup(null);
		form.finish();
		Globals.mContext = Globals.mainContext;
		assertEquals("create", ayse.next("grup").getUtfString("cmd"));
		until(() -> column("select name from rehber where phone='grupl1'").equals(List.of("Tim")));
		ayse.close();
		burak.close();
	}

	/** The registered user on the main screen, with Ayse a synced contact online. */
	private Peer start() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		registered(ME, "Deniz Yilmaz");
		// The contact's number is written with spaces. The wait below shows it is matched to AYSE,
		// which is marked synced (k=1).
		contacts.add(new String[]{"Ayse Kaya", "0532 444 55 66"});
		// Ayse logs in before the app starts, so she is online when the contacts are synced.
		Peer ayse = new Peer(AYSE, "Ayse Kaya");
		Robolectric.buildActivity(SplashActivity.class).setup();
		run(600);
		follow();
		until(() -> column("select k from rehber where phone=?", AYSE).contains("1"));
		return ayse;
	}

	private static SohbetActivity chat() {
		// The chat screen reads these extras. lastseen is the string "null", not a null extra.
		Intent open = new Intent(app(), SohbetActivity.class).putExtra("name", "Ayse Kaya").putExtra("phone", AYSE)
				.putExtra("phone_db", AYSE).putExtra("lastseen", "null");
		return Robolectric.buildActivity(SohbetActivity.class, open).setup().get();
	}

	/** The chat's row at position as its adapter draws it. */
	private static View row(SohbetActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.lstMesajlar);
		return list.getAdapter().getView(position, null, list);
	}

	/** The group form with both synced contacts ticked. */
	private static GrupActivity groupForm() {
		GrupActivity form = Robolectric.buildActivity(GrupActivity.class).setup().get();
		check(form, R.id.lstGrup, 0);
		check(form, R.id.lstGrup, 1);
		return form;
	}

	/** Taps the checkbox of a contact row. */
	private static void check(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		list.getAdapter().getView(position, null, list).findViewById(R.id.cbKisi).performClick();
	}

	/**
	 * Sets the name, tries to save and returns the message of the latest alert dialog. It is meant
	 * for saves that the form refuses.
	 */
	private static String alert(GrupActivity grup, String name) {
		((EditText) grup.findViewById(R.id.edGrupAdi)).setText(name);
		grup.saveGrup(null);
		return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Writes a 40x30 bitmap as a quality-90 JPEG under external storage. mkdirs creates folders
	 * such as DCIM for names like "DCIM/p.jpg".
	 */
	private static File jpeg(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** A Peer's upload through the multipart form the app's ServiceWorker uses. */
	private static void upload(Peer from, File[] files, String... fields) throws Exception {
		MultipartEntityBuilder form = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		for (File file : files) {
			form.addPart("file", new FileBody(file));
		}
		for (int i = 0; i < fields.length; i += 2) {
			form.addTextBody(fields[i], fields[i + 1]);
		}
		form.addTextBody("__msg_id", "m" + System.nanoTime());
		HttpPost post = new HttpPost(from.sfs.getHttpUploadURI());
		post.setEntity(form.build());
		new DefaultHttpClient().execute(post);
	}

	/** The gallery: every picked Uri's DATA column is the file in picked. */
	public static class Media extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[]{picked});
			return cursor;
		}
	}
}
