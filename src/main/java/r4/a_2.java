package r4;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps a sequence so that its iterator is handed out once; a second iterator() call is refused.
 */
public final class a_2 implements b_2 {
   public final AtomicReference sequence;

   public a_2(b_2 sequence) {
      Intrinsics.checkNotNullParameter(sequence, "sequence");
      this.sequence = new AtomicReference(sequence);
   }

   @Override
   public Iterator iterator() {
      b_2 wrapped = (b_2) this.sequence.getAndSet(null);
      if (wrapped == null) {
         throw new IllegalStateException("This sequence can be traversed only once.");
      }
      return wrapped.iterator();
   }
}
