package com.talnolio.javarebel;

/**
 * Parameter type of the ClassDescriptor constructor used by its builder.
 */
class ClassDescriptorMarker
{
}
