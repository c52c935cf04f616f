package com.melridex.neutron.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SKVDocumentTest {

    @Test
    public void writtenDocumentReadsBackWithSectionsItemsAndTypes() {
        SKVWriter writer = new SKVWriter();
        writer.setString("msg", "txt", "안녕\nline two");
        writer.setBoolean("chatting", "sound.b", true);
        writer.setInt32("call", "safe_call_mode_idx.i32", -7);
        writer.setUInt32("tafic", "times.ui32", 0x16000600);
        writer.setUInt16("sipserver", "port.ui16", 5060);
        writer.setBlob("msg", "att", new byte[] {1, 2, 3});
        byte[] doc = writer.getDoc();
        writer.destroy();

        SKVParser parser = new SKVParser(doc);
        assertTrue(parser.isReady());
        assertEquals(5, parser.getNumOfSections());
        assertEquals("msg", parser.getSectionName(0));
        assertEquals(2, parser.getNumOfItems(0));
        assertEquals("att", parser.getItemName(0, 1));
        assertEquals("안녕\nline two", parser.getString("msg", "txt"));
        assertTrue(parser.getBoolean("chatting", "sound.b"));
        assertEquals(-7, parser.getInt32("call", "safe_call_mode_idx.i32"));
        assertEquals(0x16000600, parser.getUInt32("tafic", "times.ui32"));
        assertEquals(5060, parser.getUInt16("sipserver", "port.ui16", 1));
        assertArrayEquals(new byte[] {1, 2, 3}, parser.getBlob("msg", "att"));
        parser.destroy();
    }

    @Test
    public void missingItemsGiveNothingOrTheDefault() {
        SKVWriter writer = new SKVWriter();
        writer.setString("call", "bell_sound", "3");
        SKVParser parser = new SKVParser(writer.getDoc());
        assertNull(parser.getString("call", "nothing"));
        assertEquals("2", parser.getString("web", "url", "2"));
        assertFalse(parser.getBoolean("call", "sound.b"));
        assertTrue(parser.getBoolean("call", "sound.b", true));
        assertEquals(0, parser.getUInt32("tafic", "weeks.ui32"));
        assertEquals(18, parser.getUInt32("call", "codec_list.ui32", 18));
        // an item of another type is not read as this one
        assertEquals(1, parser.getInt32("call", "bell_sound", 1));
    }

    @Test
    public void writerOnAParsedDocumentChangesAndClearsItems() {
        SKVWriter first = new SKVWriter();
        first.setString("up", "picont", "policy");
        first.setString("up", "sm", "hello");
        SKVParser parser = new SKVParser(first.getDoc());

        SKVWriter writer = new SKVWriter(parser.getSKV());
        writer.setString("up", "picont", null);
        writer.setInt8("chatting", "att_photo_size.i8", 200);
        SKVParser again = new SKVParser(writer.getDoc());
        assertNull(again.getString("up", "picont"));
        assertEquals("hello", again.getString("up", "sm"));
        assertEquals(-56, again.getInt8("chatting", "att_photo_size.i8"));
        assertEquals(200, again.getUInt8("chatting", "att_photo_size.i8"));
    }

    @Test
    public void parserOfOtherBytesIsNotReadyAndDestroyedOneThrows() {
        SKVParser bad = new SKVParser("not a document".getBytes());
        assertFalse(bad.isReady());
        assertThrows(RuntimeException.class, () -> bad.getString("a", "b"));

        SKVParser parser = new SKVParser((SKVParser.HEADER + "\n[a]\ns b=c\n").getBytes());
        assertEquals("c", parser.getString("a", "b"));
        parser.destroy();
        assertFalse(parser.isReady());
        assertThrows(RuntimeException.class, () -> parser.getString("a", "b"));
    }
}
