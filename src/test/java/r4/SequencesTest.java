package r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SequencesTest {
    @Test
    public void sequenceFromAnIteratorIsTraversedOnce() {
        b_2 sequence = e_2.a(Arrays.asList(1, 2, 3).iterator());
        assertEquals(Arrays.asList(1, 2, 3), g_2.d(sequence));
        assertThrows(IllegalStateException.class, sequence::iterator);
        assertSame(sequence, e_2.b(sequence));
    }

    @Test
    public void iterableAsksForAFreshIteratorEachTime() {
        b_2 sequence = () -> Arrays.asList("a", "b").iterator();
        List seen = new ArrayList();
        for (int pass = 0; pass < 2; pass++) {
            for (Object element : g_2.c(sequence)) {
                seen.add(element);
            }
        }
        assertEquals(Arrays.asList("a", "b", "a", "b"), seen);
    }

    @Test
    public void toListKeepsEveryElementInOrder() {
        assertEquals(Arrays.asList(), g_2.d(() -> Arrays.asList().iterator()));
        assertEquals(Arrays.asList("x"), g_2.d(() -> Arrays.asList("x").iterator()));
        assertEquals(Arrays.asList(3, 1, 2), g_2.d(() -> Arrays.asList(3, 1, 2).iterator()));
    }
}
