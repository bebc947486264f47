// Replacement of the SmartFox 2X client API used by Meslang: the keyed object, with a binary form
// (a tag byte per value: null, bool, int, UTF-8 string, object, array) that round-trips exactly.
package com.smartfoxserver.v2.entities.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SFSObject implements ISFSObject {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void putUtfString(String key, String value) { data.put(key, value); }
    public void putInt(String key, int value) { data.put(key, value); }
    public void putBool(String key, boolean value) { data.put(key, value); }
    public void putSFSArray(String key, ISFSArray value) { data.put(key, value); }
    public void putSFSObject(String key, ISFSObject value) { data.put(key, value); }
    public String getUtfString(String key) { return (String) data.get(key); }
    public Integer getInt(String key) { return (Integer) data.get(key); }
    public Boolean getBool(String key) { return (Boolean) data.get(key); }
    public ISFSArray getSFSArray(String key) { return (ISFSArray) data.get(key); }
    public ISFSObject getSFSObject(String key) { return (ISFSObject) data.get(key); }
    public boolean containsKey(String key) { return data.containsKey(key); }

    /**
     * Unlike SmartFox 2X, whose binary form follows its own wire protocol, this stub writes a
     * private tag scheme, so only newFromBinaryData here reads these bytes back, not a real
     * SmartFox client or server.
     */
    public byte[] toBinary() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes), this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static SFSObject newFromBinaryData(byte[] bytes) {
        try {
            return (SFSObject) read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The real class also encodes bytes, shorts, longs, floats, doubles and their arrays; this
     * stub handles only null, Boolean, Integer, String and its own two container classes.
     */
    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
        } else if (value instanceof Boolean b) {
            out.writeByte(1);
            out.writeBoolean(b);
        } else if (value instanceof Integer i) {
            out.writeByte(2);
            out.writeInt(i);
        } else if (value instanceof String s) {
            byte[] utf = s.getBytes(StandardCharsets.UTF_8);
            out.writeByte(3);
            out.writeInt(utf.length);
            out.write(utf);
        } else if (value instanceof SFSObject o) {
            out.writeByte(4);
            out.writeInt(o.data.size());
            for (Map.Entry<String, Object> e : o.data.entrySet()) {
                out.writeUTF(e.getKey());
                write(out, e.getValue());
            }
        } else {
            SFSArray a = (SFSArray) value;
            out.writeByte(5);
            out.writeInt(a.items.size());
            for (Object item : a.items) write(out, item);
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 0: return null;
            case 1: return in.readBoolean();
            case 2: return in.readInt();
            case 3: {
                byte[] utf = new byte[in.readInt()];
                in.readFully(utf);
                return new String(utf, StandardCharsets.UTF_8);
            }
            case 4: {
                SFSObject o = new SFSObject();
                for (int n = in.readInt(); n > 0; n--) o.data.put(in.readUTF(), read(in));
                return o;
            }
            default: {
                SFSArray a = new SFSArray();
                for (int n = in.readInt(); n > 0; n--) a.items.add(read(in));
                return a;
            }
        }
    }
}
