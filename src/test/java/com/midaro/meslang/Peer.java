/*
 * Logs a second user into the SmartFox server and queues its connection, login, room-join and
 * extension-response events. The constructor blocks through connect, login and joining Lobby, each
 * waited for with next, then sends the app's login extension with name and language. Tests then
 * act as the other phone through send and chat, and wait for commands addressed to it with next,
 * which consumes the queue in order.
 */
package com.midaro.meslang;

import static org.junit.Assert.assertNotNull;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

/** A second Meslang user on another phone, talking to the stand-in server through the client API. */
class Peer {

	final String phone;
	final SmartFox sfs = new SmartFox();
	/**
	 * Filled by SmartFox's event thread and polled by the test thread. The queue is unbounded, so
	 * no event is dropped on arrival.
	 */
	private final BlockingQueue<BaseEvent> events = new LinkedBlockingQueue<>();

	Peer(String phone, String name) throws Exception {
		this.phone = phone;
		// Listeners are added before connect, so the connection event cannot arrive unseen.
		for (String type : new String[]{SFSEvent.CONNECTION, SFSEvent.LOGIN, SFSEvent.ROOM_JOIN, SFSEvent.EXTENSION_RESPONSE}) {
			sfs.addEventListener(type, events::add);
		}
		ConfigData config = new ConfigData();
		config.setHost(Globals.serverip);
		config.setPort(Globals.serverport);
		// The HTTP port is what getHttpUploadURI uses for MediaAndGroupTest's uploads.
		config.setHttpPort(8080);
		sfs.connect(config);
		next(SFSEvent.CONNECTION);
		sfs.send(new LoginRequest(phone, "pass", Globals.main_zone));
		next(SFSEvent.LOGIN);
		sfs.send(new JoinRoomRequest("Lobby"));
		next(SFSEvent.ROOM_JOIN);
		SFSObject login = new SFSObject();
		login.putUtfString("name", name);
		login.putUtfString("lang", "en");
		// Sent without waiting for a reply, so the first later next call may skip the server's
		// answer to it.
		send("login", login);
	}

	void send(String cmd, SFSObject params) {
		sfs.send(new ExtensionRequest(cmd, params));
	}

	/** Sends a text chat to a room, as the app's sendMsgToServer does. */
	void chat(String to, String msgId, String msg) {
		SFSObject chat = new SFSObject();
		chat.putUtfString("msg_id", msgId);
		chat.putUtfString("to", to);
		chat.putUtfString("l", "en");
		chat.putUtfString("msg", msg);
		// msgtype 1 and secret 0 as the app sends them for a text.
		chat.putInt("msgtype", 1);
		chat.putInt("secret", 0);
		send("chat", chat);
	}

	/** The params of the next server command cmd, skipping others (10 s at most). */
	SFSObject next(String cmd) throws InterruptedException {
		while (true) {
			BaseEvent event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + cmd, event);
			if (event.getType().equals(cmd)) {
				return null;
			}
			if (cmd.equals(event.getArguments().get("cmd"))) {
				return (SFSObject) event.getArguments().get("params");
			}
		}
	}

	void close() {
		sfs.disconnect();
	}
}
