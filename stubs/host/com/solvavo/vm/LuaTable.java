/* Stand-in for the host app runtime: a script table with a keyed part and a list part. */
package com.solvavo.vm;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Vector;

public class LuaTable implements Serializable {
    public final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
    public final Vector<Object> list = new Vector<>();

    /** As in Lua, setting a key to null removes it. */
    public void setTable(Object key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    public Object getTable(Object key) {
        return map.get(key);
    }

    public void add(Object value) {
        list.add(value);
    }

    public int size() {
        return list.size();
    }
}
