/*
 * Supplies do-nothing defaults for the boot-time instrumenter and preinit hooks, leaving the other
 * Profile methods to subclasses.
 */
package com.talnolio.javarebel.profile;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class BaseProfile implements Profile {

    public void addBoottimeInstrumenters(Map<Class<?>, ClassBytecodeProcessor> instrumenters) {}

    public void preinit() {}
}
