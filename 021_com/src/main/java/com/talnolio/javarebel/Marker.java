/*
 * Declares no methods; implementing it only tags a type.
 */
package com.talnolio.javarebel;

public interface Marker {
}
