/*
 * Adds a public __adminPort field to CommandRunnerImpl in the same class pool. It also appends
 * code to the processed class's configure method, which reads the LR_GF___adminPort property from
 * its first argument with "4848" as the default. That value is stored in the field of the
 * CommandRunner component taken from the habitat. GlassFishMainCBP writes the same property name
 * into the startup context.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds an admin port field to the command runner and sets it from the startup properties after configuration.
 */
public class ConfiguratorImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("com.sun.enterprise.glassfish.bootstrap");
    pool.importPackage("java.util");

    // pool.get throws NotFoundException when CommandRunnerImpl is not in the pool, stopping
    // process before configure is changed.
    CtClass commandRunner = pool.get("com.sun.enterprise.v3.admin.CommandRunnerImpl");
    CtField field = CtField.make("public String __adminPort = \"-1\";", commandRunner);
    commandRunner.addField(field);

    CtMethod configureMethod = ctClass.getDeclaredMethod("configure");
    configureMethod.insertAfter( "{"
        + "  String adminPort = $1.getProperty(\"LR_GF___adminPort\", \"4848\");"
        + "  com.sun.enterprise.v3.admin.CommandRunnerImpl impl = (com.sun.enterprise.v3.admin.CommandRunnerImpl) $0.habitat.getComponent(org.glassfish.api.admin.CommandRunner.class);"
        + "  impl.__adminPort = adminPort;"
    +  "}");
  }
}
