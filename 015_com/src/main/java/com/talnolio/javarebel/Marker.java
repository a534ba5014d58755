/*
 * Empty package-private class with no state or behavior of its own.
 */
package com.talnolio.javarebel;

class Marker {
    Marker() {
    }
}
