/*
 * Wraps a HexMap behind synchronized accessors, so calls from different threads do not interleave
 * on the HashMap inside it. The three keys only seed the HexMap's encoder. The class is
 * Serializable, as are HexMap and HexEncoder, so a whole instance can be written out with its
 * stored entries.
 */
package base;

import java.io.Serializable;

public class BaseSaveData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All stored state lives here, guarded by the lock on this object.
     */
    private HexMap m;

    public BaseSaveData(int key1, int key2, int key3) {
        m = new HexMap(key1, key2, key3);
    }

    public synchronized long getLong(String key) {
        return m.getLong(key);
    }

    public synchronized void setLong(String key, long value) {
        m.setLong(key, value);
    }

    public synchronized int getInt(String key) {
        return m.getInt(key);
    }

    public synchronized void setInt(String key, int value) {
        m.setInt(key, value);
    }

    public synchronized String getString(String key) {
        return m.getString(key);
    }

    public synchronized void setString(String key, String value) {
        m.setString(key, value);
    }

    public synchronized boolean getBoolean(String key) {
        return m.getBoolean(key);
    }

    public synchronized void setBoolean(String key, boolean value) {
        m.setBoolean(key, value);
    }
}
