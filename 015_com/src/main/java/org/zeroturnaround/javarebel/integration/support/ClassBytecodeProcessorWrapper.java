/*
 * Lets a wrapping processor expose the processor it delegates to.
 */
package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public interface ClassBytecodeProcessorWrapper {
    ClassBytecodeProcessor getDelegate();
}
