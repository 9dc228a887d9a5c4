/*
 * Plain JUnit tests of Gad text, in which each group "[head]…{head}" holds "[key=value]" entries.
 * Reading a missing key or group gives "". checkHeadExists answers 1 or 0, and checkKeyExists
 * gives a positive position or -1. Edits return 1 when they changed something and 0 when they did
 * not, in which case the text stays as it was.
 */
package com.dorlaren.intellectual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GadTest {
    @Test
    public void readsGroups() {
        Gad gad = new Gad("[file][path=/a.mp4][path0=/b.mp4][size=10]{file}[end][num=2]{end}");
        assertEquals("/a.mp4", gad.getDataAt("path", "file"));
        assertEquals("10", gad.getDataAt("size", "file"));
        assertEquals("", gad.getDataAt("type", "file"));
        assertEquals("", gad.getDataAt("num", "tag0"));
        // "num" exists only in "end", so a lookup in "file" does not reach into the next group.
        assertEquals("", gad.getDataAt("num", "file"));
        assertEquals(1, gad.checkHeadExists("end"));
        assertEquals(0, gad.checkHeadExists("tag0"));
        assertTrue(gad.checkKeyExists("size", "file") > 0);
        assertEquals(-1, gad.checkKeyExists("type", "file"));
    }

    @Test
    public void editsGroups() {
        Gad gad = new Gad("[file][stop=false]{file}");
        assertEquals(1, gad.setDataAt("fail", "stop", "file"));
        assertEquals(0, gad.setDataAt("x", "size", "file"));
        assertEquals(1, gad.addKey("mp4", "type", "file"));
        // addKey puts the new key first in the group, ahead of stop.
        assertEquals("[file][type=mp4][stop=fail]{file}", gad.getDat());

        gad.addHead("end");
        gad.createList("path");
        gad.addToList("/a", "path", "path", 0);
        gad.addToList("/b", "path", "path", 1);
        gad.addToList("", "path", "path", 2);
        assertEquals(1, gad.setDataAtIndex("/c", "path", "path", 1));
        // The third entry, which was empty, is missing from getAll's result.
        assertArrayEquals(new String[]{"/a", "/c"}, gad.getAll("path", "path"));
        assertEquals(1, gad.checkHeadExists("end"));

        // A key missing from the named group, or a missing group, leaves later groups alone
        Gad two = new Gad("[a][x=1]{a}[b][k=2][k0=3]{b}");
        assertEquals(0, two.setDataAt("9", "k", "a"));
        assertEquals(0, two.setDataAt("9", "k", "c"));
        assertEquals(0, two.setDataAtIndex("9", "k", "a", 0));
        assertEquals("[a][x=1]{a}[b][k=2][k0=3]{b}", two.getDat());
    }
}
