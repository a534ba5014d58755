/*
 * Declares no members; implementing it only tags a type.
 */
package com.talnolio.javarebel;

public interface Marker {
}
