package com.talnolio.jrebelbase;

/**
 * Marker interface.
 */
public interface Tagged {

}
