package com.talnolio.javarebel.internalsdk;

/**
 * Marker interface for live sources.
 */
public interface LiveSource {}
