/*
 * An empty abstract base that SequenceConversions extends; it declares no members.
 */
package r4;

public abstract class SequenceConversionsBase {
}
