/*
 * Builds an SKV document in native memory through a long handle kept in nobj. A constructor
 * creates the native writer, from doc 0 or from a caller-supplied long. Each setter checks the
 * handle and forwards section, item and value to its native counterpart. getDoc returns the
 * document as bytes, and destroy frees the handle. After destroy, or if create returned 0, every
 * setter and getDoc throw a RuntimeException naming the method and its arguments.
 */
package com.melridex.neutron.android;

public class SKVWriter {

    /**
     * Here 0 means no native writer. Every method except isReady and destroy checks it.
     */
    private long nobj = 0;

    /**
     * Calls the same native create as SKVWriter(long), with doc 0.
     */
    public SKVWriter() {
        nobj = create(0);
    }

    /**
     * Zeroing nobj after the native call keeps later setters and getDoc from reaching native code
     * with a freed handle.
     */
    public void destroy() {
        destroy(nobj);
        nobj = 0;
    }

    /**
     * Leaves nobj unchanged, so it can be called between setters and destroy is still needed
     * afterward.
     */
    public byte[] getDoc() {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.getDoc");
        }

        return getDoc(nobj);
    }

    public boolean isReady() {
        return nobj != 0;
    }

    /**
     * Unlike the other setters, the error message leaves out val.
     */
    public void setBlob(String section, String item, byte[] val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setBlob - " + section+" / "+item);
        }

        setBlob(nobj, section, item, val);
    }

    public void setBoolean(String section, String item, boolean val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setBoolean - " + section+" / "+item+" / "+val);
        }

        setBoolean(nobj, section, item, val);
    }

    public void setInt16(String section, String item, int val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setInt16 - " + section+" / "+item+" / "+val);
        }

        setInt16(nobj, section, item, val);
    }

    public void setInt32(String section, String item, int val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setInt32 - " + section+" / "+item+" / "+val);
        }

        setInt32(nobj, section, item, val);
    }

    public void setInt8(String section, String item, int val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setInt8 - " + section+" / "+item+" / "+val);
        }

        setInt8(nobj, section, item, val);
    }

    public void setString(String section, String item, String val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setString - " + section+" / "+item+" / "+val);
        }

        setString(nobj, section, item, val);
    }

    public void setUInt16(String section, String item, int val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setUInt16 - " + section+" / "+item+" / "+val);
        }

        setUInt16(nobj, section, item, val);
    }

    /**
     * The value is a Java int, so an unsigned value above 2147483647 has to be passed with its
     * bits reinterpreted, for example 3000000000 as (int) 3000000000L.
     */
    public void setUInt32(String section, String item, int val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setUInt32 - " + section+" / "+item+" / "+val);
        }

        setUInt32(nobj, section, item, val);
    }

    public void setUInt8(String section, String item, int val) {
        if (nobj == 0) {
            throw new RuntimeException("nobj == 0 in SKVWriter.setUInt8 - " + section+" / "+item+" / "+val);
        }

        setUInt8(nobj, section, item, val);
    }

    /**
     * Passes doc straight to native create, and the long returned by SKVParser.getSKV has the same
     * type.
     */
    public SKVWriter(long doc) {
        nobj = create(doc);
    }

    private native long create(long doc);
    private native void destroy(long nobj);
    private native byte[] getDoc(long nobj);

    private native void setBlob(long nobj, String section, String item, byte[] val);
    private native void setBoolean(long nobj, String section, String item, boolean val);
    private native void setInt16(long nobj, String section, String item, int val);
    private native void setInt32(long nobj, String section, String item, int val);
    private native void setInt8(long nobj, String section, String item, int val);
    private native void setString(long nobj, String section, String item, String val);
    private native void setUInt16(long nobj, String section, String item, int val);
    private native void setUInt32(long nobj, String section, String item, int val);
    private native void setUInt8(long nobj, String section, String item, int val);
}
