/*
 * An empty package-private class with no fields or methods.
 */
package com.talnolio.javarebel;

class Placeholder {
}
