package com.talnolio.javarebel;

/**
 * Parameter type of the ClassDescriptor3 constructor used by its builder.
 */
class ClassDescriptorMarker
{
}
