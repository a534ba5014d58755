/*
 * Untyped boolean predicate that accepts any object.
 */
package org.zeroturnaround.javarebel.weld;

public interface JrScanningPredicate {

    boolean test(Object o);
}
