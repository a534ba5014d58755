/*
 * Declares a single no-argument invalidate hook for implementing classes.
 */
package com.talnolio.javarebel;

public interface Invalidatable
{
    public void invalidate();
}
