/*
 * Turns Kotlin Sequences into Java collections: asIterable wraps one without reading its elements,
 * while toList reads it once in full.
 */
package r4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

public abstract class SequenceConversions extends SequenceConversionsBase {
   /**
    * Each iterator() call asks the sequence for a new iterator, so a sequence that can be iterated
    * only once supports only one pass.
    */
   public static Iterable asIterable(final Sequence sequence) {
      Intrinsics.checkNotNullParameter(sequence, "<this>");
      return new Iterable() {
         @Override
         public Iterator iterator() {
            return sequence.iterator();
         }
      };
   }

   /**
    * No elements give emptyList(), one gives listOf(element), and two or more give an ArrayList,
    * so only that last case is mutable.
    */
   public static List toList(Sequence sequence) {
      Intrinsics.checkNotNullParameter(sequence, "<this>");
      Iterator iterator = sequence.iterator();
      if (!iterator.hasNext()) {
         return CollectionsKt.emptyList();
      } else {
         Object element = iterator.next();
         if (!iterator.hasNext()) {
            return CollectionsKt.listOf(element);
         } else {
            ArrayList list = new ArrayList();

            // The held element is added before hasNext is tested, so the final fetched element is
            // in the list when it returns.
            while(true) {
               list.add(element);
               if (!iterator.hasNext()) {
                  return list;
               }

               element = iterator.next();
            }
         }
      }
   }
}
