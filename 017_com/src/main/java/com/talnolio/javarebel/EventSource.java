/*
 * Marker interface with no methods, used as the source of the events here.
 */
package com.talnolio.javarebel;

public interface EventSource {}
