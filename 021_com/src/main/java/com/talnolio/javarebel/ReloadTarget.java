/*
 * Interface for registering Attributes, looking up AnnotationVisitors by tag, and resetting.
 */
package com.talnolio.javarebel;

public interface ReloadTarget {

    public void register( Attribute value );

    public AnnotationVisitor lookup( String tag, boolean asAnnotation );

    public void reset();
}
