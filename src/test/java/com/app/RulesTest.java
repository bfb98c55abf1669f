/*
 * Unit checks, with no emulator or server, of the helpers requests are built from: query building
 * and URL encoding, reply splitting, byte appending, integer parsing, key resolution and PairList.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules every request rests on: QueryBuilder, Utils and PairList.
 */
public class RulesTest {
    @Test
    public void queriesUseAliasesAndAlternateValuesAndEndInAnEmptyZero() {
        QueryBuilder.setDefault("rule_name", "rn");
        // setDefault keeps the first alias given for a name, so rn stays and ignored is never
        // used.
        QueryBuilder.setDefault("rule_name", "ignored");
        QueryBuilder query = new QueryBuilder();
        query.addAliasedParam("rule_action", "photo", "p");
        query.addParam("rule_name", "a b");
        query.addParam("rule_name", "second");
        // buildQuery(true) uses aliases and alternate values and ends with 0=. buildQuery(false)
        // uses plain names and values with no terminator. The repeated addParam kept the first
        // value, a b, encoded as a+b.
        assertEquals("rule_action=p&rn=a+b&0=", query.buildQuery(true));
        assertEquals("rule_action=photo&rule_name=a+b", query.buildQuery(false));
        // A second build gives the same string, so building does not consume or alter the query.
        assertEquals("rule_action=p&rn=a+b&0=", query.buildQuery(true));
    }

    @Test
    public void urlEncodeKeepsSafeCharactersAndEncodesTheLowByte() {
        assertEquals("aZ09.-*_", QueryBuilder.urlEncode("aZ09.-*_"));
        assertEquals("x+y%26z%3D%0A", QueryBuilder.urlEncode("x y&z=\n"));
        // Only the low byte of each char is encoded: U+00E9 gives %E9 and U+263A gives %3A.
        assertEquals("%E9%3A", QueryBuilder.urlEncode("\u00e9\u263a"));
    }

    @Test
    public void splitSkipsEmptyPieces() {
        assertEquals("[a, b]", Utils.split(",a,,b,", ",").toString());
        assertEquals("[k=1, v=2]", Utils.split("k=1<br>v=2<br>", "<br>").toString());
        assertEquals(0, Utils.split("<br><br>", "<br>").size());
    }

    @Test
    public void appendBytesBuildsANewArray() {
        byte[] dest = { 1, 2 };
        // A length of -1 takes everything from the offset, so bytes 8 and 9 from offset 1 go after
        // 1 and 2. A null destination yields just the slice, and an empty slice with none yields
        // null.
        assertTrue(Arrays.equals(new byte[] { 1, 2, 8, 9 }, Utils.appendBytes(new byte[] { 7, 8, 9 }, 1, -1, dest)));
        assertTrue(Arrays.equals(new byte[] { 7, 8 }, Utils.appendBytes(new byte[] { 7, 8, 9 }, 0, 2, null)));
        assertNull(Utils.appendBytes(new byte[] { 7 }, 1, -1, null));
    }

    @Test
    public void parseIntOrFallsBack() {
        assertEquals(42, Utils.parseIntOr(" 42 ", 0));
        assertEquals(7, Utils.parseIntOr("x", 7));
        assertEquals(7, Utils.parseIntOr(null, 7));
    }

    @Test
    public void resolveKeyMatchesNamesFirstThenSoftKeys() {
        assertEquals(Utils.KEY_LEFT, Utils.resolveKey(0, "UPPER LEFT", 0));
        assertEquals(Utils.KEY_FIRE, Utils.resolveKey(0, "select", 2));
        assertEquals(Utils.KEY_RIGHT, Utils.resolveKey(0, "5", 5));
        assertEquals(Utils.KEY_DOWN, Utils.resolveKey(0, "8", 6));
        // A name matching no known key returns the key code it was given, here 35.
        assertEquals(35, Utils.resolveKey(35, "#", 0));
    }

    @Test
    public void pairListKeepsTheFirstValueAndItsOrder() {
        PairList list = new PairList();
        assertTrue(list.add("a", "1"));
        assertFalse(list.add("a", "2"));
        list.add("b", "3");
        // update replaces a present key's value in place and adds an absent key at the end, which
        // puts c at index 2.
        list.update("a", "4");
        list.update("c", "5");
        assertEquals("4", list.get("a"));
        assertEquals("a", list.getKey(0));
        assertEquals("c", list.getKey(2));
        assertNull(list.getKey(3));
        assertTrue(list.remove("b"));
        assertFalse(list.containsKey("b"));
        assertEquals(2, list.size());
    }
}
