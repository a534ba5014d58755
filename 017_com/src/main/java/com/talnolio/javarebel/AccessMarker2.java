/*
 * Empty class used as the parameter type of a package-private constructor in
 * ClassBytecodeProcessors.
 */
package com.talnolio.javarebel;

class AccessMarker2 {
}
