package stub;

import com.melridex.neutron.android.SKVWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native half of neutron's SKVWriter (libneutron): builds a document (a new one,
 * or the one a parser's getSKV() handle names) and writes it in the text form SkvDoc describes.
 * Setting a string or blob to null removes the item.
 */
@Implements(SKVWriter.class)
public class ShadowSKVWriter {

    @Implementation
    protected long create(long doc) {
        SkvDoc shared = doc == 0 ? new SkvDoc() : SkvDoc.of(doc);
        return SkvDoc.register(shared);
    }

    @Implementation
    protected void destroy(long nobj) {
        SkvDoc.release(nobj);
    }

    @Implementation
    protected byte[] getDoc(long nobj) {
        return SkvDoc.of(nobj).toBytes();
    }

    @Implementation
    protected void setBlob(long nobj, String section, String item, byte[] val) {
        SkvDoc.of(nobj).set(section, item, "x", val);
    }

    @Implementation
    protected void setString(long nobj, String section, String item, String val) {
        SkvDoc.of(nobj).set(section, item, "s", val);
    }

    @Implementation
    protected void setBoolean(long nobj, String section, String item, boolean val) {
        SkvDoc.of(nobj).set(section, item, "b", val);
    }

    @Implementation
    protected void setInt8(long nobj, String section, String item, int val) {
        SkvDoc.of(nobj).set(section, item, "i8", val);
    }

    @Implementation
    protected void setInt16(long nobj, String section, String item, int val) {
        SkvDoc.of(nobj).set(section, item, "i16", val);
    }

    @Implementation
    protected void setInt32(long nobj, String section, String item, int val) {
        SkvDoc.of(nobj).set(section, item, "i32", val);
    }

    @Implementation
    protected void setUInt8(long nobj, String section, String item, int val) {
        SkvDoc.of(nobj).set(section, item, "u8", val);
    }

    @Implementation
    protected void setUInt16(long nobj, String section, String item, int val) {
        SkvDoc.of(nobj).set(section, item, "u16", val);
    }

    @Implementation
    protected void setUInt32(long nobj, String section, String item, int val) {
        SkvDoc.of(nobj).set(section, item, "u32", val);
    }
}
