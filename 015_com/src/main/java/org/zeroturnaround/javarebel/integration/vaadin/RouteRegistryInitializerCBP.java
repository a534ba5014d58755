/*
 * Rewrites the initializer so every leaf constructor ends by running both version detectors,
 * Vaadin Flow first and then Vaadin, each given the constructed object's runtime class.
 */
package org.zeroturnaround.javarebel.integration.vaadin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Instruments the constructors of RouteRegistryInitializer
 * to detect the Vaadin Flow and Vaadin versions.
 */
public class RouteRegistryInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz)
          throws Exception {
    classPool.importPackage((VersionStats.class).getName());

    // The detectors are written with fully qualified names, so they need no import.
    // this.getClass() supplies the class whose loader the vaadin-core detector reads resources
    // through.
    CBPs.process(classPool, clazz)
            .insertAfterLeafCtors("" +
                    VaadinFlowVersionDetector.class.getName() + ".detectVersion(this.getClass());" +
                    VaadinVersionDetector.class.getName() + ".detectVersion(this.getClass());");
  }
}
