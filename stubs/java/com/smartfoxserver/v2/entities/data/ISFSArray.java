// Replacement of the SmartFox 2X client API used by Meslang: a list of typed values.
package com.smartfoxserver.v2.entities.data;

public interface ISFSArray {
    void addUtfString(String value);
    void addSFSObject(ISFSObject value);
    int size();
    /** True when an equal value is in the list. */
    boolean contains(Object value);
    String getUtfString(int index);
    ISFSObject getSFSObject(int index);
}
