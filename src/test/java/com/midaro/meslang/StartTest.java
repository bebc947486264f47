package com.midaro.meslang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Device {

	@Test
	public void registeredUserStartsOnTheMainScreenAndSyncsContacts() throws Exception {
		registered("90l5321112233", "Deniz Yilmaz");
		contacts.add(new String[]{"Ayse Kaya", "0532 444 55 66"});
		Peer ayse = new Peer("90l5324445566", "Ayse Kaya");
		Robolectric.buildActivity(SplashActivity.class).setup();
		run(600);
		MainActivity main = (MainActivity) follow();
		until(() -> column("select k from rehber where phone='90l5324445566'").contains("1"));
		assertEquals("Deniz Yilmaz", standin.ChatServer.user("90l5321112233").name());
		ayse.close();
	}
}
