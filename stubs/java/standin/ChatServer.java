// Stand-in of the Meslang chat server and web backend, for running and testing the app on one
// machine. Memory only, on 127.0.0.1: port 9933 speaks the frames of the SmartFox replacement in
// stubs/java/sfs2x, port 8080 takes uploads, port 80 serves sms.php, davetiye.php and the stored
// files of the web root (system property "standin.web", default target/standin-web).
package standin;

import com.smartfoxserver.v2.entities.data.ISFSArray;
import com.smartfoxserver.v2.entities.data.SFSArray;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {
    static final String SITE = "http://www.chatserver.example/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** What tests may read of a user. */
    public record UserView(String name, String lang, String token, String durum, boolean online, String lastSeen) { }

    static class User {
        String name, lang, token, durum = "", lastSeen;
        boolean online;
        List<String> rehber = List.of();
    }

    record Group(String name, String owner, List<String> members) { }

    static class Conn {
        final Socket socket;
        final DataOutputStream out;
        String phone;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }
    }

    private static ChatServer current;

    final Path web = Path.of(System.getProperty("standin.web", "target/standin-web"));
    final ServerSocket chat;
    final HttpServer upload, site;
    final Set<Socket> sockets = new HashSet<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, Conn> conns = new HashMap<>();
    final Map<String, List<SFSObject>> held = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<Integer, Group> groups = new HashMap<>();
    final Map<String, byte[]> newGroupPictures = new HashMap<>();
    final List<String[]> ads;
    final Map<Integer, Integer> clicks = new HashMap<>();
    final Random random = new Random();
    int lastGroup;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static synchronized void start() throws IOException {
        if (current == null) current = new ChatServer();
    }

    /** Closes every socket and forgets everything. */
    public static synchronized void stop() throws IOException {
        if (current == null) return;
        current.close();
        current = null;
    }

    public static String lastCode(String phone) {
        synchronized (current) {
            return current.codes.get(phone);
        }
    }

    /** Null for a phone that never logged in. */
    public static UserView user(String phone) {
        synchronized (current) {
            User u = current.users.get(phone);
            return u == null ? null : new UserView(u.name, u.lang, u.token, u.durum, u.online, u.lastSeen);
        }
    }

    public static int adClicks(int id) {
        synchronized (current) {
            return current.clicks.getOrDefault(id, 0);
        }
    }

    ChatServer() throws IOException {
        Files.createDirectories(web);
        ads = Files.readAllLines(Path.of(System.getProperty("standin.ads", "stubs/ads.tsv"))).stream()
                .filter(line -> !line.startsWith("#")).map(line -> line.split("\t", -1)).toList();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        chat = new ServerSocket(9933, 50, local);
        upload = HttpServer.create(new InetSocketAddress(local, 8080), 0);
        upload.createContext("/upload", this::upload);
        upload.start();
        site = HttpServer.create(new InetSocketAddress(local, 80), 0);
        site.createContext("/", this::site);
        site.start();
        Thread accept = new Thread(this::accept, "standin accept");
        accept.setDaemon(true);
        accept.start();
        log("listening on 9933, 8080 and 80, web root " + web.toAbsolutePath());
    }

    void close() throws IOException {
        chat.close();
        upload.stop(0);
        site.stop(0);
        synchronized (this) {
            for (Socket s : sockets) s.close();
        }
        log("stopped");
    }

    static void log(String line) {
        System.out.println("standin: " + line);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    // ---- chat socket

    void accept() {
        try {
            while (true) {
                Socket s = chat.accept();
                synchronized (this) {
                    sockets.add(s);
                }
                Thread t = new Thread(() -> serve(s), "standin client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    void serve(Socket s) {
        Conn c = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            c = new Conn(s);
            while (true) {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                SFSObject frame = SFSObject.newFromBinaryData(bytes);
                synchronized (this) {
                    try {
                        handle(c, frame);
                    } catch (RuntimeException e) {
                        log("error on " + frame.getUtfString("cmd") + " from " + c.phone + ": " + e);
                    }
                }
            }
        } catch (IOException e) {
            // the peer left or stop() closed the socket
        }
        synchronized (this) {
            sockets.remove(s);
            if (c != null && c.phone != null && conns.get(c.phone) == c) {
                conns.remove(c.phone);
                User u = users.get(c.phone);
                u.online = false;
                u.lastSeen = now();
                log(c.phone + " disconnected");
            }
        }
    }

    void handle(Conn c, SFSObject frame) {
        switch (frame.getUtfString("t")) {
            case "login" -> {
                String phone = frame.getUtfString("user");
                if (phone == null || phone.isEmpty()) {
                    SFSObject error = frame("loginerror");
                    error.putUtfString("message", "no user name");
                    write(c, error);
                    return;
                }
                c.phone = phone;
                conns.put(phone, c);
                User u = users.computeIfAbsent(phone, p -> new User());
                u.online = true;
                u.lastSeen = now();
                String session = UUID.randomUUID().toString();
                sessions.put(session, phone);
                SFSObject answer = frame("login");
                answer.putUtfString("session", session);
                write(c, answer);
                log(phone + " logged in");
            }
            case "join" -> {
                write(c, frame("join"));
                List<SFSObject> waiting = held.remove(c.phone);
                if (waiting != null) waiting.forEach(f -> write(c, f));
            }
            default -> command(c.phone, frame.getUtfString("cmd"), (SFSObject) frame.getSFSObject("params"));
        }
    }

    static SFSObject frame(String type) {
        SFSObject f = new SFSObject();
        f.putUtfString("t", type);
        return f;
    }

    void write(Conn c, SFSObject frame) {
        byte[] bytes = frame.toBinary();
        try {
            c.out.writeInt(bytes.length);
            c.out.write(bytes);
            c.out.flush();
        } catch (IOException e) {
            log("could not write to " + c.phone + ": " + e);
        }
    }

    /** Sends an extension response to a phone, or holds it until that phone's next login. */
    void send(String phone, String cmd, SFSObject params, boolean hold) {
        SFSObject f = frame("ext");
        f.putUtfString("cmd", cmd);
        f.putSFSObject("params", params);
        Conn c = conns.get(phone);
        if (c != null) write(c, f);
        else if (hold) held.computeIfAbsent(phone, p -> new ArrayList<>()).add(f);
    }

    /**
     * Sends to a phone, with the sender under key, or to every other member of a group room
     * "grupl<id>", with the room under key. A null key adds nothing.
     */
    void toRoom(String sender, String room, String key, String cmd, SFSObject params, boolean hold) {
        if (room.startsWith("grupl")) {
            if (key != null) params.putUtfString(key, room);
            for (String member : groups.get(Integer.parseInt(room.substring(5))).members)
                if (!member.equals(sender)) send(member, cmd, params, hold);
        } else {
            if (key != null) params.putUtfString(key, sender);
            send(room, cmd, params, hold);
        }
    }

    void command(String phone, String cmd, SFSObject p) {
        User me = users.get(phone);
        if (me == null) {
            log(cmd + " before login: dropped, as the server takes requests from logged-in users only");
            return;
        }
        log(phone + " sent " + cmd);
        switch (cmd) {
            case "login" -> {
                boolean first = me.name == null;
                me.name = p.getUtfString("name");
                me.lang = p.getUtfString("lang");
                if (first) welcome(phone, me);
            }
            case "token" -> me.token = p.getUtfString("devicetoken");
            case "durum" -> me.durum = p.getUtfString("durum");
            case "rehber" -> {
                ISFSArray list = p.getSFSArray("list");
                me.rehber = new ArrayList<>();
                SFSArray phones = new SFSArray();
                for (int i = 0; i < list.size(); i++) {
                    String contact = list.getSFSObject(i).getUtfString("phone");
                    me.rehber.add(contact);
                    User u = users.get(contact);
                    if (u != null) {
                        SFSObject o = new SFSObject();
                        o.putUtfString("phone", contact);
                        o.putUtfString("durum", u.durum);
                        o.putUtfString("lastseen", u.lastSeen);
                        phones.addSFSObject(o);
                    }
                }
                SFSObject answer = new SFSObject();
                answer.putSFSArray("phones", phones);
                send(phone, "rehber", answer, true);
            }
            case "chat" -> {
                SFSObject status = new SFSObject();
                status.putUtfString("msg_id", p.getUtfString("msg_id"));
                status.putInt("status", 1);
                send(phone, "msgstatus", status, true);
                SFSObject m = new SFSObject();
                m.putUtfString("msg", p.getUtfString("msg"));
                m.putUtfString("msg_orj", p.getUtfString("msg"));
                m.putUtfString("lang", p.getUtfString("l"));
                m.putUtfString("msg_id", p.getUtfString("msg_id"));
                m.putUtfString("msg_date", now());
                m.putUtfString("senderName", me.name);
                m.putInt("secret", p.getInt("secret"));
                toRoom(phone, p.getUtfString("to"), "from", "chat", m, true);
            }
            case "msgstatus" -> {
                SFSObject status = new SFSObject();
                status.putUtfString("msg_id", p.getUtfString("msg_id"));
                status.putInt("status", p.getInt("status"));
                toRoom(phone, p.getUtfString("to"), null, "msgstatus", status, true);
            }
            case "write" -> {
                SFSObject w = new SFSObject();
                w.putBool("status", p.getBool("status"));
                toRoom(phone, p.getUtfString("phone"), "room", "write", w, false);
            }
            case "ping" -> {
                if (p.containsKey("userisonline")) {
                    String other = p.getUtfString("username");
                    SFSObject answer = new SFSObject();
                    answer.putUtfString("room", other);
                    answer.putBool("isonline", conns.containsKey(other) && users.get(other).online);
                    send(phone, "userisonline", answer, false);
                } else {
                    me.online = p.getBool("isonline");
                    me.lastSeen = now();
                }
            }
            case "davetiye" -> {
                String link = SITE + "?davet=" + phone;
                SFSObject answer = new SFSObject();
                if (p.getUtfString("type").equals("share")) {
                    answer.putUtfString("type", "share");
                    answer.putUtfString("link", link);
                } else {
                    answer.putUtfString("type", p.getUtfString("type"));
                    answer.putUtfString("invite_md", link);
                }
                send(phone, "davetiye", answer, false);
            }
            case "ads" -> {
                if ("clicked".equals(p.getUtfString("cmd"))) {
                    clicks.merge(p.getInt("adsid"), 1, Integer::sum);
                    return;
                }
                String[] header = ads.get(0);
                SFSArray list = new SFSArray();
                for (String[] row : ads.subList(1, ads.size())) {
                    SFSObject ad = new SFSObject();
                    int id = Integer.parseInt(row[0]);
                    ad.putInt("id", id);
                    for (int k = 1; k < header.length; k++) ad.putUtfString(header[k], row[k]);
                    ad.putInt("counter", clicks.getOrDefault(id, 0));
                    list.addSFSObject(ad);
                }
                SFSObject answer = new SFSObject();
                answer.putSFSArray("adsarr", list);
                send(phone, "ads", answer, false);
            }
            case "grup" -> grup(phone, p);
            default -> log("unknown command " + cmd);
        }
    }

    /** A new user's first login tells everyone who has that phone in their contacts. */
    void welcome(String phone, User me) {
        SFSObject m = new SFSObject();
        m.putUtfString("from", phone);
        m.putUtfString("msg", "newmember_welcome_msg");
        m.putUtfString("msg_orj", "newmember_welcome_msg");
        m.putUtfString("lang", me.lang);
        m.putUtfString("msg_id", UUID.randomUUID().toString());
        m.putUtfString("msg_date", now());
        m.putUtfString("senderName", me.name);
        users.forEach((other, u) -> {
            if (u.rehber.contains(phone)) send(other, "chat", m, true);
        });
    }

    void grup(String phone, SFSObject p) {
        String cmd = p.getUtfString("cmd");
        if (cmd.equals("create")) {
            int id = ++lastGroup;
            Group g = new Group(p.getUtfString("name"), phone, new ArrayList<>(List.of(phone)));
            groups.put(id, g);
            byte[] picture = newGroupPictures.remove(phone);
            if (p.getInt("img") == 1 && picture != null) save("gruppictures/" + id + ".jpg", picture);
            send(phone, "grup", created(id, g), true);
            addMembers(id, g, p.getSFSArray("list"));
            return;
        }
        int id = p.getInt("grupid");
        Group g = groups.get(id);
        if (cmd.equals("list")) {
            SFSArray list = new SFSArray();
            for (String member : g.members) {
                SFSObject o = new SFSObject();
                o.putUtfString("phone", member);
                o.putUtfString("name", users.containsKey(member) ? users.get(member).name : member);
                list.addSFSObject(o);
            }
            SFSObject answer = new SFSObject();
            answer.putUtfString("cmd", "list");
            answer.putInt("grupid", id);
            answer.putUtfString("owner", g.owner);
            answer.putSFSArray("list", list);
            send(phone, "grup", answer, false);
        } else if (cmd.equals("add")) {
            addMembers(id, g, p.getSFSArray("list"));
        } else if (cmd.equals("delete")) {
            String member = p.getUtfString("phone");
            g.members.remove(member);
            SFSObject removed = new SFSObject();
            removed.putUtfString("cmd", "remove");
            removed.putInt("grupid", id);
            send(member, "grup", removed, true);
        }
    }

    /** Adds the phones not yet in the group and sends each of them "create". */
    void addMembers(int id, Group g, ISFSArray phones) {
        for (int i = 0; i < phones.size(); i++) {
            String member = phones.getUtfString(i);
            if (g.members.contains(member)) continue;
            g.members.add(member);
            send(member, "grup", created(id, g), true);
        }
    }

    static SFSObject created(int id, Group g) {
        SFSObject o = new SFSObject();
        o.putUtfString("cmd", "create");
        o.putInt("grupid", id);
        o.putUtfString("name", g.name);
        o.putUtfString("owner", g.owner);
        return o;
    }

    // ---- HTTP

    void save(String file, byte[] bytes) {
        try {
            Path path = web.resolve(file);
            Files.createDirectories(path.getParent());
            Files.write(path, bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    void site(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        String answer = null;
        synchronized (this) {
            if (path.equals("/sms.php")) {
                String phone = q.get("phone");
                if (q.containsKey("onaykodu")) {
                    answer = q.get("onaykodu").equals(codes.get(phone)) ? "1" : "0";
                } else if (phone == null || phone.isEmpty()) {
                    answer = "0"; // a number the backend cannot use gets no SMS
                } else {
                    String code = String.valueOf(10000 + random.nextInt(90000));
                    codes.put(phone, code);
                    log("SMS to " + phone + ": MESLANG : " + code);
                    answer = "1";
                }
            } else if (path.equals("/davetiye.php")) {
                log("invitation SMS to " + q.get("phone") + " from " + q.get("name") + ": " + q.get("link"));
                answer = "1";
            }
        }
        if (answer != null) {
            reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = web.resolve(path.substring(1));
        if (Files.isRegularFile(file)) reply(ex, 200, Files.readAllBytes(file));
        else reply(ex, 404, new byte[0]);
    }

    /** A multipart upload; the session in the query names the sender. */
    void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        List<byte[]> files = new ArrayList<>();
        parseMultipart(ex.getRequestBody().readAllBytes(), boundary, fields, files);
        synchronized (this) {
            uploaded(sessions.get(query(ex).get("session")), fields, files);
        }
        reply(ex, 200, "1".getBytes(StandardCharsets.UTF_8));
    }

    void uploaded(String phone, Map<String, String> fields, List<byte[]> files) {
        String to = fields.get("__to");
        log(phone + " uploaded " + files.size() + " file(s) for " + to);
        if (to.equals("gruppicture")) {
            String id = fields.get("__grupid");
            if (id.equals("new")) newGroupPictures.put(phone, files.get(0));
            else save("gruppictures/" + id + ".jpg", files.get(0));
            return;
        }
        String name = "uploads/" + UUID.randomUUID().toString().replace("-", "");
        save(name + ".jpg", files.get(0));
        SFSObject m = new SFSObject();
        m.putUtfString("url", SITE + name + ".jpg");
        m.putUtfString("msg_id", fields.get("__msg_id"));
        m.putUtfString("senderName", users.get(phone).name);
        String cmd = "image", room = to;
        if (to.equals("video")) {
            save(name + ".mp4", files.get(1));
            cmd = "video";
            room = fields.get("__room");
        } else if (to.equals("lokasyon")) {
            m.putUtfString("lat", fields.get("__lat"));
            m.putUtfString("lng", fields.get("__lng"));
            cmd = "lokasyon";
            room = fields.get("__room");
        }
        toRoom(phone, room, "from", cmd, m, true);
    }

    /** Text parts go to fields by name, file parts (those with a filename) to files in order. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, List<byte[]> files) {
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, delimiter, 0);
        while (true) {
            int start = at + delimiter.length;
            if (b[start] == '-' && b[start + 1] == '-') return;
            int next = indexOf(b, delimiter, start);
            int head = indexOf(b, headEnd, start);
            String headers = new String(b, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, head + 4, next);
            if (headers.contains("filename=")) {
                files.add(content);
            } else {
                Matcher name = PART_NAME.matcher(headers);
                name.find();
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
