/*
 * Turns an iterator into a sequence that can be walked only once, because every call to iterator()
 * on the wrapper hands back the same iterator.
 */
package r4;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;

public abstract class Sequences extends SequencesBase {
   public static Sequence asSequence(Iterator iterator) {
      Intrinsics.checkNotNullParameter(iterator, "<this>");
      // constrainOnce makes a second iteration fail instead of resuming an iterator that is
      // already used up.
      return constrainOnce(new Sequence() {
         @Override
         public Iterator iterator() {
            return iterator;
         }
      });
   }

   public static final Sequence constrainOnce(Sequence sequence) {
      Intrinsics.checkNotNullParameter(sequence, "<this>");
      // A ConstrainedOnceSequence is passed through as is, so it is never wrapped twice.
      return sequence instanceof ConstrainedOnceSequence ? sequence : new ConstrainedOnceSequence(sequence);
   }
}
