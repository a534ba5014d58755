/*
 * Slot size of an analysis value, which SourceInterpreter sets to 1, or 2 for long and double.
 */
package com.talnolio.javarebel;

public interface Value {
    int getSize();
}
