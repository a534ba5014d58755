package com.talnolio.javarebel.internalsdk;

/**
 * Marker interface identifying a group of proxy classes.
 */
public interface ProxyClassGroupId {}
