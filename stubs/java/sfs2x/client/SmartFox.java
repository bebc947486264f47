// Replacement of the SmartFox 2X client API used by Meslang: the client. It talks to the chat
// server over one TCP socket in frames of a 4-byte length and an SFSObject's binary form. Sent
// frames carry "t" = "login", "join" or "ext"; received ones "t" = "login" (with "session"),
// "loginerror", "join" or "ext" (with "cmd" and "params"). Events are dispatched on the reader thread.
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;

public class SmartFox {
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private volatile Socket socket;
    private DataOutputStream out;
    private String host;
    private int httpPort;
    private volatile String session;

    /** Connects on the calling thread; CONNECTION follows, on the reader thread when it succeeds. */
    public void connect(ConfigData config) {
        host = config.getHost();
        httpPort = config.getHttpPort();
        Socket s;
        try {
            s = new Socket(config.getHost(), config.getPort());
            synchronized (this) {
                socket = s;
                out = new DataOutputStream(s.getOutputStream());
            }
        } catch (IOException e) {
            fire(SFSEvent.CONNECTION, Map.of("success", Boolean.FALSE));
            return;
        }
        new Thread(() -> read(s), "SmartFox reader").start();
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Closes the socket without a CONNECTION_LOST event. */
    public synchronized void disconnect() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeAllEventListeners() {
        listeners.clear();
    }

    /** Sends nothing while not connected. */
    public synchronized void send(IRequest request) {
        if (socket == null) return;
        byte[] frame = request.toFrame().toBinary();
        try {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getHttpUploadURI() {
        return "http://" + host + ":" + httpPort + "/upload?session=" + session;
    }

    private void read(Socket s) {
        fire(SFSEvent.CONNECTION, Map.of("success", Boolean.TRUE));
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                SFSObject frame = SFSObject.newFromBinaryData(bytes);
                switch (frame.getUtfString("t")) {
                    case "login":
                        session = frame.getUtfString("session");
                        fire(SFSEvent.LOGIN, Map.of());
                        break;
                    case "loginerror":
                        fire(SFSEvent.LOGIN_ERROR, Map.of("errorMessage", frame.getUtfString("message")));
                        break;
                    case "join":
                        fire(SFSEvent.ROOM_JOIN, Map.of());
                        break;
                    default:
                        fire(SFSEvent.EXTENSION_RESPONSE, Map.of("cmd", frame.getUtfString("cmd"), "params", frame.getSFSObject("params")));
                }
            }
        } catch (IOException e) {
            boolean lost;
            synchronized (this) {
                lost = socket == s;
                if (lost) socket = null;
            }
            if (lost) fire(SFSEvent.CONNECTION_LOST, Map.of());
        }
    }

    private void fire(String type, Map<String, Object> arguments) {
        BaseEvent event = new BaseEvent(type, arguments);
        for (IEventListener listener : listeners.getOrDefault(type, List.of())) {
            try {
                listener.dispatch(event);
            } catch (SFSException e) {
                e.printStackTrace();
            }
        }
    }
}
