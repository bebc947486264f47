// Replacement of the SmartFox 2X client API used by Meslang: the list of typed values.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

public class SFSArray implements ISFSArray {
    final List<Object> items = new ArrayList<>();

    public void addUtfString(String value) { items.add(value); }
    public void addSFSObject(ISFSObject value) { items.add(value); }
    public int size() { return items.size(); }
    public boolean contains(Object value) { return items.contains(value); }
    public String getUtfString(int index) { return (String) items.get(index); }
    public ISFSObject getSFSObject(int index) { return (ISFSObject) items.get(index); }
}
