/*
 * Declares no members of its own; implementing types gain only the MarkerBase supertype.
 */
package com.talnolio.javarebel;

public interface RewriteMarker extends MarkerBase {}
