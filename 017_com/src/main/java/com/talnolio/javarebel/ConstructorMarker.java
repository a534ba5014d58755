/*
 * Empty type passed as null to reach private constructors.
 */
package com.talnolio.javarebel;

class ConstructorMarker {
}
