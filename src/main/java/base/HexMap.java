/*
 * Stores typed values in a HashMap whose keys and values are both HexEncoder hex strings. encode
 * gives the same output for the same input and keys, so a getter finds an entry by encoding the
 * plain key the same way the setter did. Numbers and booleans are stored as text and parsed back
 * on read, and a missing key reads as 0, false or null.
 */
package base;

import java.io.Serializable;
import java.util.HashMap;

public class HexMap implements Serializable {

    private static final long serialVersionUID = -5213029559709701379L;

    private HexEncoder mEncrypt;
    private HashMap<String, String> mList;

    public HexMap(int key1, int key2, int key3) {
        mList = new HashMap<String, String>();

        mEncrypt = new HexEncoder(key1, key2, key3);
    }

    protected String encode(String text) {
        // Converts using the platform default charset, which decode's new String also uses, so
        // text round-trips; a null text throws NullPointerException here.
        return mEncrypt.encode(text.getBytes());
    }

    protected String decode(String text) {
        return mEncrypt.decode(text.getBytes());
    }

    public void setInt(String key, int value) {
        // All setters share one key space, so setInt and setString under the same key overwrite
        // each other.
        mList.put(encode(key), encode("" + value));
    }

    public int getInt(String key) {
        String keyInHex = encode(key);
        int result = 0;

        if (mList.containsKey(keyInHex)) {
            // parseInt throws NumberFormatException when the stored text is not an int, for
            // example a long above 2147483647 written by setLong under the same key.
            result = Integer.parseInt(decode(mList.get(keyInHex)));
        }

        return result;
    }

    public void setLong(String key, long value) {
        mList.put(encode(key), encode("" + value));
    }

    public long getLong(String key) {
        String keyInHex = encode(key);
        long result = 0;

        if (mList.containsKey(keyInHex)) {
            result = Long.parseLong(decode(mList.get(keyInHex)));
        }

        return result;
    }

    public void setString(String key, String value) {
        mList.put(encode(key), encode(value));
    }

    public String getString(String key) {
        String keyInHex = encode(key);
        String result = null;

        if (mList.containsKey(keyInHex)) {
            String hexValue = mList.get(keyInHex);

            result = new String(decode(hexValue));
        }

        return result;
    }

    public void setBoolean(String key, boolean value) {
        mList.put(encode(key), encode("" + value));
    }

    public boolean getBoolean(String key) {
        String keyInHex = encode(key);
        boolean result = false;

        if (mList.containsKey(keyInHex)) {
            // True only when the stored text is "true", ignoring case; any other text gives false.
            result = Boolean.valueOf(decode(mList.get(keyInHex)));
        }

        return result;
    }

}
