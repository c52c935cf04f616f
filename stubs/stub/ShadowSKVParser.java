/*
 * Each parser handle is the number SkvDoc.register returns for the parsed document, and every
 * reader looks the document up again through SkvDoc.of with that handle, so create has to run
 * before any getter. Sections and items are reached either by position, through SkvDoc's name
 * lists, or by name.
 */
package stub;

import com.melridex.neutron.android.SKVParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native half of neutron's SKVParser (libneutron): parses the text form that
 * SkvDoc describes. A missing item (or one of another type) gives null, false, 0 or the default.
 */
@Implements(SKVParser.class)
public class ShadowSKVParser {

    @Implementation
    protected long create(byte[] skv) {
        return SkvDoc.register(SkvDoc.parse(skv));
    }

    @Implementation
    protected void destroy(long nobj) {
        SkvDoc.release(nobj);
    }

    /** The parser's own handle: a writer built from it works on the same document. */
    @Implementation
    protected long getSKV(long nobj) {
        return nobj;
    }

    @Implementation
    protected int getNumOfSections(long nobj) {
        return SkvDoc.of(nobj).sectionNames().size();
    }

    @Implementation
    protected String getSectionName(long nobj, int index) {
        return SkvDoc.of(nobj).sectionNames().get(index);
    }

    @Implementation
    protected int getNumOfItems(long nobj, int section) {
        SkvDoc doc = SkvDoc.of(nobj);
        return doc.itemNames(doc.sectionNames().get(section)).size();
    }

    @Implementation
    protected String getItemName(long nobj, int section, int index) {
        SkvDoc doc = SkvDoc.of(nobj);
        return doc.itemNames(doc.sectionNames().get(section)).get(index);
    }

    @Implementation
    protected byte[] getBlob(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getBlob(section, item);
    }

    @Implementation
    protected String getString(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getString(section, item, null);
    }

    @Implementation
    protected String getStringWithDefaultVal(long nobj, String section, String item, String defaultVal) {
        return SkvDoc.of(nobj).getString(section, item, defaultVal);
    }

    @Implementation
    protected boolean getBoolean(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getBoolean(section, item, false);
    }

    @Implementation
    protected boolean getBooleanWithDefaultVal(long nobj, String section, String item, boolean defaultVal) {
        return SkvDoc.of(nobj).getBoolean(section, item, defaultVal);
    }

    @Implementation
    protected int getInt8(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getInt(section, item, "i8", 0);
    }

    @Implementation
    protected int getInt16(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getInt(section, item, "i16", 0);
    }

    @Implementation
    protected int getInt32(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getInt(section, item, "i32", 0);
    }

    @Implementation
    protected int getUInt8(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getInt(section, item, "u8", 0);
    }

    @Implementation
    protected int getUInt16(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getInt(section, item, "u16", 0);
    }

    @Implementation
    protected int getUInt32(long nobj, String section, String item) {
        return SkvDoc.of(nobj).getInt(section, item, "u32", 0);
    }

    @Implementation
    protected int getInt8WithDefaultVal(long nobj, String section, String item, int defaultVal) {
        return SkvDoc.of(nobj).getInt(section, item, "i8", defaultVal);
    }

    @Implementation
    protected int getInt16WithDefaultVal(long nobj, String section, String item, int defaultVal) {
        return SkvDoc.of(nobj).getInt(section, item, "i16", defaultVal);
    }

    @Implementation
    protected int getInt32WithDefaultVal(long nobj, String section, String item, int defaultVal) {
        return SkvDoc.of(nobj).getInt(section, item, "i32", defaultVal);
    }

    @Implementation
    protected int getUInt8WithDefaultVal(long nobj, String section, String item, int defaultVal) {
        return SkvDoc.of(nobj).getInt(section, item, "u8", defaultVal);
    }

    @Implementation
    protected int getUInt16WithDefaultVal(long nobj, String section, String item, int defaultVal) {
        return SkvDoc.of(nobj).getInt(section, item, "u16", defaultVal);
    }

    @Implementation
    protected int getUInt32WithDefaultVal(long nobj, String section, String item, int defaultVal) {
        return SkvDoc.of(nobj).getInt(section, item, "u32", defaultVal);
    }
}
