/*
 * Interface exposing an int depth and a NamedValue descriptor.
 */
package com.talnolio.javarebel;

public interface TypeInfoSource {

    public int getDepth();

    public NamedValue getDescriptor();

}
