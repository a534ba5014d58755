/*
 * Keeps values by field name in a map that is created on first use and wrapped by
 * Collections.synchronizedMap, so each single get, put or remove is synchronized. A null object
 * value removes the entry. Each primitive getter unboxes the stored value; when the name is absent
 * it first stores that type's zero, so reading creates the entry. A value held under another boxed
 * type makes the cast throw ClassCastException: for example, setInt("x", 1) followed by
 * getLong("x").
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A dynamic fields container. */
public class ObjectFieldStore {

    /**
     * Null until getFields first runs; volatile so that other threads see the map once it is set.
     */
    private volatile Map fields;

    private Map getFields() {
        if (fields == null) {
            fields = Collections.synchronizedMap(new HashMap());
        }
        return fields;
    }

    /** Gets object reference by specified field name. */
    public Object get(String fieldName) {
        return getFields().get(fieldName);
    }

    /** Sets/unsets field values by name. */
    public void set(String fieldName, Object value) {
        if (value != null) {
            getFields().put(fieldName, value);
        } else {
            // After removal, get returns null for this name, the same as for a name never set.
            getFields().remove(fieldName);
        }
    }

    public double getDouble(String fieldName) {
        // The lookup and the default put are two separate synchronized calls, so the pair is not
        // atomic.
        Double dd = (Double)getFields().get(fieldName);
        if (dd == null) {
            dd = Double.valueOf(0D);
            getFields().put(fieldName, dd);
        }
        // For example, getDouble on an unset name stores 0.0 and returns 0.0, and a later get of
        // that name returns that Double.
        return dd;
    }

    public void setDouble(String fieldName, double value) {
        getFields().put(fieldName, Double.valueOf(value));
    }

    public long getLong(String fieldName) {
        Long ll = (Long)getFields().get(fieldName);
        if (ll == null) {
            ll = Long.valueOf(0L);
            getFields().put(fieldName, ll);
        }
        return ll;
    }

    public void setLong(String fieldName, long value) {
        getFields().put(fieldName, Long.valueOf(value));
    }

    public boolean getBoolean(String fieldName) {
        Boolean b = (Boolean)getFields().get(fieldName);
        if (b == null) {
            b = Boolean.FALSE;
            getFields().put(fieldName, b);
        }
        return b;
    }

    public void setBoolean(String fieldName, boolean value) {
        // Autoboxing yields Boolean.TRUE or Boolean.FALSE, as Boolean.valueOf would.
        getFields().put(fieldName, value);
    }

    public char getChar(String fieldName) {
        Character c = (Character)getFields().get(fieldName);
        if (c == null) {
            c = Character.valueOf((char)0);
            getFields().put(fieldName, c);
        }
        return c;
    }

    public void setChar(String fieldName, char value) {
        getFields().put(fieldName, Character.valueOf(value));
    }

    public int getInt(String fieldName) {
        Integer n = (Integer)getFields().get(fieldName);
        if (n == null) {
            n = Integer.valueOf(0);
            getFields().put(fieldName, n);
        }
        return n;
    }

    public void setInt(String fieldName, int value) {
        getFields().put(fieldName, Integer.valueOf(value));
    }

    public byte getByte(String fieldName) {
        Byte n = (Byte)getFields().get(fieldName);
        if (n == null) {
            n = Byte.valueOf((byte)0);
            getFields().put(fieldName, n);
        }
        return n;
    }

    public void setByte(String fieldName, byte value) {
        getFields().put(fieldName, Byte.valueOf(value));
    }

    public short getShort(String fieldName) {
        Short n = (Short)getFields().get(fieldName);
        if (n == null) {
            n = Short.valueOf((short)0);
            getFields().put(fieldName, n);
        }
        return n;
    }

    public void setShort(String fieldName, short value) {
        getFields().put(fieldName, Short.valueOf(value));
    }

    public float getFloat(String fieldName) {
        Float n = (Float)getFields().get(fieldName);
        if (n == null) {
            n = Float.valueOf(0F);
            getFields().put(fieldName, n);
        }
        return n;
    }

    public void setFloat(String fieldName, float value) {
        getFields().put(fieldName, Float.valueOf(value));
    }

}
