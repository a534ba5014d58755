package com.talnolio.javarebel.internalsdk;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;

/**
 * InternalImpl obtains this by casting IntegrationFactory.getInstance(), so that instance must
 * implement it.
 */
public interface ExtendedIntegration extends Integration
{
    /**
     * Adds a late-stage bytecode processor.
     *
     * @param cbp bytecode processor
     */
    public void addLateIntegrationProcessor(ClassBytecodeProcessor cbp);

    public void addLateIntegrationProcessor(String name, ClassBytecodeProcessor cbp);
}
