package stub;

import com.melridex.neutron.android.SKVParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the document model of the native "neutron" SKV library (libneutron), shared by
 * ShadowSKVParser, ShadowSKVWriter and the engine stand-in's config stores.
 *
 * A document is sections of typed items, kept in insertion order. Its bytes are text:
 * <pre>
 * # SKV
 * [section]
 * s name=text           string (\\ \n \r escaped)
 * b flag.b=1            boolean (1/0)
 * i8 | i16 | i32 | u8 | u16 | u32 name=number   (decimal, or 0x hex when read)
 * x data=BASE64         blob
 * </pre>
 * Native handles are numbers in a table: each parser or writer holds its own handle, and a
 * writer built from SKVParser.getSKV() works on the parser's document.
 */
public final class SkvDoc {
    static final class Item {
        final String type;
        final Object value;

        Item(String type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    final Map<String, Map<String, Item>> sections = new LinkedHashMap<>();

    private static final Map<Long, SkvDoc> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    static long register(SkvDoc doc) {
        if (doc == null) {
            return 0;
        }
        long h = NEXT.getAndIncrement();
        HANDLES.put(h, doc);
        return h;
    }

    static SkvDoc of(long handle) {
        return HANDLES.get(handle);
    }

    static void release(long handle) {
        HANDLES.remove(handle);
    }

    /** Null when the bytes are not an SKV document. */
    public static SkvDoc parse(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (!text.startsWith(SKVParser.HEADER)) {
            return null;
        }
        SkvDoc doc = new SkvDoc();
        Map<String, Item> section = null;
        String[] lines = text.split("\r?\n");
        for (int n = 1; n < lines.length; n++) {
            String line = lines[n];
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = doc.section(line.substring(1, line.length() - 1));
                continue;
            }
            int sp = line.indexOf(' ');
            int eq = line.indexOf('=', sp + 1);
            if (section == null || sp < 0 || eq < 0) {
                return null;
            }
            String type = line.substring(0, sp);
            String name = line.substring(sp + 1, eq).trim();
            String raw = line.substring(eq + 1);
            Object value;
            try {
                switch (type) {
                    case "s": value = unescape(raw); break;
                    case "b": value = raw.trim().equals("1") || raw.trim().equals("true"); break;
                    case "x": value = Base64.getDecoder().decode(raw.trim()); break;
                    case "i8": case "i16": case "i32": case "u8": case "u16": case "u32":
                        value = narrow(type, Long.decode(raw.trim()));
                        break;
                    default: return null;
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
            section.put(name, new Item(type, value));
        }
        return doc;
    }

    public synchronized byte[] toBytes() {
        StringBuilder sb = new StringBuilder(SKVParser.HEADER).append('\n');
        for (Map.Entry<String, Map<String, Item>> s : sections.entrySet()) {
            sb.append('[').append(s.getKey()).append("]\n");
            for (Map.Entry<String, Item> e : s.getValue().entrySet()) {
                Item item = e.getValue();
                String v;
                switch (item.type) {
                    case "s": v = escape((String) item.value); break;
                    case "b": v = (Boolean) item.value ? "1" : "0"; break;
                    case "x": v = Base64.getEncoder().encodeToString((byte[]) item.value); break;
                    default: v = String.valueOf(item.value);
                }
                sb.append(item.type).append(' ').append(e.getKey()).append('=').append(v).append('\n');
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    Map<String, Item> section(String name) {
        return sections.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** A null value removes the item. */
    public synchronized void set(String section, String item, String type, Object value) {
        if (value == null) {
            Map<String, Item> s = sections.get(section);
            if (s != null) {
                s.remove(item);
            }
            return;
        }
        if (value instanceof Integer) {
            value = narrow(type, (Integer) value);
        }
        section(section).put(item, new Item(type, value));
    }

    private synchronized Item item(String section, String item) {
        Map<String, Item> s = sections.get(section);
        return s == null ? null : s.get(item);
    }

    public String getString(String section, String item, String def) {
        Item i = item(section, item);
        return i != null && i.type.equals("s") ? (String) i.value : def;
    }

    public boolean getBoolean(String section, String item, boolean def) {
        Item i = item(section, item);
        return i != null && i.type.equals("b") ? (Boolean) i.value : def;
    }

    /** Any integer item, read at the width the type names (i8 ... u32). */
    public int getInt(String section, String item, String type, int def) {
        Item i = item(section, item);
        return i != null && i.value instanceof Long ? (int) narrow(type, (Long) i.value) : def;
    }

    public byte[] getBlob(String section, String item) {
        Item i = item(section, item);
        return i != null && i.type.equals("x") ? (byte[]) i.value : null;
    }

    /** Copies an item, with its type, into section toSection of another document; a missing item is removed there. */
    public void copy(String section, String item, SkvDoc to, String toSection) {
        Item i = item(section, item);
        to.set(toSection, item, i == null ? "s" : i.type, i == null ? null : i.value);
    }

    public synchronized List<String> sectionNames() {
        return new ArrayList<>(sections.keySet());
    }

    public synchronized List<String> itemNames(String section) {
        Map<String, Item> s = sections.get(section);
        return s == null ? new ArrayList<>() : new ArrayList<>(s.keySet());
    }

    private static long narrow(String type, long v) {
        switch (type) {
            case "i8": return (byte) v;
            case "i16": return (short) v;
            case "u8": return v & 0xFF;
            case "u16": return v & 0xFFFF;
            case "u32": return v & 0xFFFFFFFFL;
            default: return (int) v;
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
