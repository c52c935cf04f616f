/*
 * Wraps a native parser of an SKV byte document behind a long handle kept in nobj. The constructor
 * passes the bytes to native create. Each getter checks the handle, then calls the matching
 * private native method with the handle and the section and item names. destroy frees the handle.
 * After destroy, or if create returned 0, every accessor except isReady throws a RuntimeException
 * naming the method and, for keyed lookups, the section and item. Sections and items can also be
 * walked by index through getNumOfSections, getSectionName, getNumOfItems and getItemName. Nothing
 * in this class calls destroy on its own, so the caller must call it.
 */
package com.melridex.neutron.android;

public class SKVParser {
    public static final String HEADER = "# SKV";
    /**
     * Native handle, where 0 means there is no usable document: either create returned 0 or
     * destroy has run. It is checked before every native call except destroy.
     */
    private long nobj = 0;

    /**
     * Parsing happens entirely in native create, and the constructor does not throw on a 0 result.
     * Check isReady before reading, since a 0 handle makes every getter throw.
     */
    public SKVParser(byte[] skv) {
        nobj = create(skv);
    }

    /**
     * Zeroing nobj after the native call makes later getters fail in Java instead of passing a
     * freed handle to native code. A second call passes 0 to native destroy.
     */
    public void destroy() {
        destroy(nobj);
        nobj = 0;
    }

    /**
     * Every keyed lookup has the same shape: guard on the handle, then delegate to the private
     * native overload of the same name with nobj prepended. The "(1)" and "(2)" tags in the
     * messages tell apart the forms without and with a default.
     */
    public byte[] getBlob(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getBlob - " + section+" / "+item);
        }

        return getBlob(nobj, section, item);
    }

    public boolean getBoolean(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getBoolean(1) - " + section+" / "+item);
        }

        return getBoolean(nobj, section, item);
    }

    public int getInt16(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getInt16(1) - " + section+" / "+item);
        }

        return getInt16(nobj, section, item);
    }

    public int getInt32(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getInt32(1) - " + section+" / "+item);
        }

        return getInt32(nobj, section, item);
    }

    public int getInt8(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getInt8(1) - " + section+" / "+item);
        }

        return getInt8(nobj, section, item);
    }

    /**
     * Here section is a section index, not a name, and index selects an item within that section.
     * Valid ranges come from getNumOfSections and getNumOfItems, and no bounds check is done in
     * Java.
     */
    public String getItemName(int section, int index) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getItemName");
        }

        return getItemName(nobj, section, index);
    }

    public int getNumOfItems(int section) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getNumOfItems");
        }

        return getNumOfItems(nobj, section);
    }

    public int getNumOfSections() {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getNumOfSections");
        }

        return getNumOfSections(nobj);
    }

    /**
     * Returns a long rather than bytes, which is the same type as the doc argument of SKVWriter's
     * long constructor.
     */
    public long getSKV() {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getSKV");
        }

        return getSKV(nobj);
    }

    public String getSectionName(int index) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getSectionName");
        }

        return getSectionName(nobj, index);
    }

    public String getString(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getString(1) - " + section+" / "+item);
        }

        return getString(nobj, section, item);
    }

    public int getUInt16(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getUInt16(1) - " + section+" / "+item);
        }

        return getUInt16(nobj, section, item);
    }

    /**
     * The result is a Java int, which holds at most 2147483647. A caller needing the full unsigned
     * 32-bit range must read the bits unsigned, for example with Integer.toUnsignedLong.
     */
    public int getUInt32(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getUInt32(1) - " + section+" / "+item);
        }

        return getUInt32(nobj, section, item);
    }

    public int getUInt8(String section, String item) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getUInt8(1) - " + section+" / "+item);
        }

        return getUInt8(nobj, section, item);
    }

    /**
     * The only accessor that does not throw on a 0 handle, so it tells whether construction
     * succeeded and destroy has not yet run.
     */
    public boolean isReady() {
        return nobj != 0;
    }

    /**
     * The overloads that take a default route to the WithDefaultVal natives, which receive
     * defaultVal along with the names. The handle check still throws first, so the default covers
     * only the lookup, not a destroyed parser.
     */
    public boolean getBoolean(String section, String item, boolean defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getBoolean(2) - " + section+" / "+item);
        }

        return getBooleanWithDefaultVal(nobj, section, item, defaultVal);
    }

    public int getInt16(String section, String item, int defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getInt16(2) - " + section+" / "+item);
        }

        return getInt16WithDefaultVal(nobj, section, item, defaultVal);
    }

    public int getInt32(String section, String item, int defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getInt32(2) - " + section+" / "+item);
        }

        return getInt32WithDefaultVal(nobj, section, item, defaultVal);
    }

    public int getInt8(String section, String item, int defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getInt8(2) - " + section+" / "+item);
        }

        return getInt8WithDefaultVal(nobj, section, item, defaultVal);
    }

    public String getString(String section, String item, String defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getString(2) - " + section+" / "+item);
        }

        return getStringWithDefaultVal(nobj, section, item, defaultVal);
    }

    public int getUInt16(String section, String item, int defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getUInt16(2) - " + section+" / "+item);
        }

        return getUInt16WithDefaultVal(nobj, section, item, defaultVal);
    }

    public int getUInt32(String section, String item, int defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getUInt32(2) - " + section+" / "+item);
        }

        return getUInt32WithDefaultVal(nobj, section, item, defaultVal);
    }

    public int getUInt8(String section, String item, int defaultVal) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVParser.getUInt8(2) - " + section+" / "+item);
        }

        return getUInt8WithDefaultVal(nobj, section, item, defaultVal);
    }

    /**
     * JNI entry points, each taking the handle explicitly. Being private, they are reached only
     * through the public wrappers above, which hold the 0 check.
     */
    private native long create(byte[] skv);

    private native void destroy(long nobj);

    private native byte[] getBlob(long nobj, String section, String item);
    private native boolean getBoolean(long nobj, String section, String item);
    private native int getInt16(long nobj, String section, String item);
    private native int getInt32(long nobj, String section, String item);
    private native int getInt8(long nobj, String section, String item);
    private native String getItemName(long nobj, int section, int index);
    private native int getNumOfItems(long nobj, int section);
    private native int getNumOfSections(long nobj);
    private native long getSKV(long nobj);
    private native String getSectionName(long nobj, int index);
    private native String getString(long nobj, String section, String item);
    private native int getUInt16(long nobj, String section, String item);
    private native int getUInt32(long nobj, String section, String item);
    private native int getUInt8(long nobj, String section, String item);

    private native boolean getBooleanWithDefaultVal(long nobj, String section, String item, boolean defaultVal);
    private native int getInt16WithDefaultVal(long nobj, String section, String item, int defaultVal);
    private native int getInt32WithDefaultVal(long nobj, String section, String item, int defaultVal);
    private native int getInt8WithDefaultVal(long nobj, String section, String item, int defaultVal);
    private native String getStringWithDefaultVal(long nobj, String section, String item, String defaultVal);
    private native int getUInt16WithDefaultVal(long nobj, String section, String item, int defaultVal);
    private native int getUInt32WithDefaultVal(long nobj, String section, String item, int defaultVal);
    private native int getUInt8WithDefaultVal(long nobj, String section, String item, int defaultVal);
}
