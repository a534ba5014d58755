/*
 * One method, __buildTarget, returns an Object and may throw any Throwable.
 */
package org.zeroturnaround.javarebel.hibernate;

public interface Builder {

    Object __buildTarget() throws Throwable;

}
