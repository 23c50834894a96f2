package s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkedMapTest {
    private static a_2 map(String... keys) {
        a_2 map = new a_2();
        for (String key : keys) {
            map.m(key, key.toUpperCase());
        }
        return map;
    }

    @Test
    public void putIfAbsentKeepsTheFirstValue() {
        a_2 map = map("a");
        assertEquals("A", map.m("a", "other"));
        assertEquals("A", map.i("a").g);
    }

    @Test
    public void removedKeyIsGone() {
        a_2 map = map("a", "b");
        assertEquals("A", map.n("a"));
        assertFalse(map.contains("a"));
        assertNull(map.i("a"));
        assertNull(map.n("a"));
        assertTrue(map.contains("b"));
    }

    @Test
    public void previousEntryFollowsRemovals() {
        a_2 map = map("a", "b", "c");
        assertEquals("a", map.o("b").getKey());
        assertNull(map.o("a"));
        assertNull(map.o("absent"));
        map.n("b");
        assertEquals("A", map.o("c").getValue());
    }
}
