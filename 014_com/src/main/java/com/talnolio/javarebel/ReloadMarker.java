/*
 * Empty marker interface with no members.
 */
package com.talnolio.javarebel;

public interface ReloadMarker {}
