package com.talnolio.jrebelbase.reflection;

/**
 * Common base type of the field accessors.
 * 
 */
public abstract class BaseFieldAccessor {

}
