package r4;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public abstract class e_2 extends d_2 {
   /**
    * The iterator() method always returns the same iterator, so the result can be traversed once.
    */
   public static b_2 a(Iterator iterator) {
      Intrinsics.checkNotNullParameter(iterator, "<this>");
      return b(new b_2() {
         @Override
         public Iterator iterator() {
            return iterator;
         }
      });
   }

   public static final b_2 b(b_2 sequence) {
      Intrinsics.checkNotNullParameter(sequence, "<this>");
      // An a_2 is passed through as is, so it is never wrapped twice.
      return sequence instanceof a_2 ? sequence : new a_2(sequence);
   }
}
