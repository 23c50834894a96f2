/*
 * Checks IndexedLinkedMap through its key index: putIfAbsent keeps the first value, remove clears
 * both the links and the index, and entryBefore follows the links after a removal.
 */
package s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkedMapTest {
    /**
     * Each key maps to its upper-case form and is inserted in argument order.
     */
    private static IndexedLinkedMap map(String... keys) {
        IndexedLinkedMap map = new IndexedLinkedMap();
        for (String key : keys) {
            map.putIfAbsent(key, key.toUpperCase());
        }
        return map;
    }

    @Test
    public void putIfAbsentKeepsTheFirstValue() {
        IndexedLinkedMap map = map("a");
        assertEquals("A", map.putIfAbsent("a", "other"));
        assertEquals("A", map.entry("a").value);
    }

    @Test
    public void removedKeyIsGone() {
        IndexedLinkedMap map = map("a", "b");
        assertEquals("A", map.remove("a"));
        assertFalse(map.contains("a"));
        assertNull(map.entry("a"));
        // Removing the same key again returns null.
        assertNull(map.remove("a"));
        assertTrue(map.contains("b"));
    }

    @Test
    public void previousEntryFollowsRemovals() {
        IndexedLinkedMap map = map("a", "b", "c");
        assertEquals("a", map.entryBefore("b").getKey());
        assertNull(map.entryBefore("a"));
        assertNull(map.entryBefore("absent"));
        map.remove("b");
        // With "b" removed, the entry before "c" is "a", whose value is "A".
        assertEquals("A", map.entryBefore("c").getValue());
    }
}
