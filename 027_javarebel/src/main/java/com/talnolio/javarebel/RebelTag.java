package com.talnolio.javarebel;

/**
 * Empty implementation of the {@link Marker} interface.
 * 
 * @see Marker
 */
public final class RebelTag implements Marker {}
