/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.talnolio.jrebelbase.reflection;

class EmptyReflectionHolder {
}
