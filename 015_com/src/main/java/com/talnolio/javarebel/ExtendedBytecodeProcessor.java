/*
 * Marker interface that extends ClassBytecodeProcessor and adds no methods.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public interface ExtendedBytecodeProcessor extends ClassBytecodeProcessor {

}
