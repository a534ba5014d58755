/*
 * Declares an empty interface; implementing it adds no methods or behavior.
 */
package com.talnolio.reload;

public interface Marker {
}
