/*
 * Checks that a sequence made from an iterator can be traversed only once, that asIterable asks
 * for a new iterator on each pass, and that toList keeps every element in order.
 */
package r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.sequences.Sequence;

import org.junit.Test;

public class SequencesTest {
    @Test
    public void sequenceFromAnIteratorIsTraversedOnce() {
        Sequence sequence = Sequences.asSequence(Arrays.asList(1, 2, 3).iterator());
        assertEquals(Arrays.asList(1, 2, 3), SequenceConversions.toList(sequence));
        // A second iterator() call throws because asSequence wraps its result with constrainOnce.
        assertThrows(IllegalStateException.class, sequence::iterator);
        // An already constrained sequence is returned as is.
        assertSame(sequence, Sequences.constrainOnce(sequence));
    }

    @Test
    public void iterableAsksForAFreshIteratorEachTime() {
        // The lambda builds a new iterator on each call, so the two passes see "a", "b" twice.
        Sequence sequence = () -> Arrays.asList("a", "b").iterator();
        List seen = new ArrayList();
        for (int pass = 0; pass < 2; pass++) {
            for (Object element : SequenceConversions.asIterable(sequence)) {
                seen.add(element);
            }
        }
        assertEquals(Arrays.asList("a", "b", "a", "b"), seen);
    }

    @Test
    public void toListKeepsEveryElementInOrder() {
        // Empty, single-element and longer input each take a separate branch of toList.
        assertEquals(Arrays.asList(), SequenceConversions.toList(() -> Arrays.asList().iterator()));
        assertEquals(Arrays.asList("x"), SequenceConversions.toList(() -> Arrays.asList("x").iterator()));
        assertEquals(Arrays.asList(3, 1, 2), SequenceConversions.toList(() -> Arrays.asList(3, 1, 2).iterator()));
    }
}
