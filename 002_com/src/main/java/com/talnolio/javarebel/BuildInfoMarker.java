/*
 * Package-private class with no members or behavior of its own.
 */
package com.talnolio.javarebel;

class BuildInfoMarker {
}
