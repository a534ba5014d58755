/*
 * Declares an empty interface; implementing it adds no methods or constants.
 */
package com.talnolio.javarebel;

public interface Marker {

}
