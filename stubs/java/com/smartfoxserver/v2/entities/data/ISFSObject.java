// Replacement of the SmartFox 2X client API used by Meslang: a keyed object of typed values.
package com.smartfoxserver.v2.entities.data;

public interface ISFSObject {
    void putUtfString(String key, String value);
    void putInt(String key, int value);
    void putBool(String key, boolean value);
    void putSFSArray(String key, ISFSArray value);
    void putSFSObject(String key, ISFSObject value);
    /** The getters answer null for a missing key. */
    String getUtfString(String key);
    Integer getInt(String key);
    Boolean getBool(String key);
    ISFSArray getSFSArray(String key);
    ISFSObject getSFSObject(String key);
    boolean containsKey(String key);
    byte[] toBinary();
}
