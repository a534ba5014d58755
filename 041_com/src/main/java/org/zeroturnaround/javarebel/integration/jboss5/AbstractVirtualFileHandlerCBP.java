/*
 * Instruments a JBoss 5 virtual file handler class so that its equals method logs diagnostics
 * while the RESOURCE_CREATED monitor is active. It adds an instance field that captures a stack
 * trace when the handler is constructed, so each logged comparison shows where both compared
 * handlers came from. A static timestamp limits how often true results are logged.
 */
package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * AbstractVirtualFileHandlerCBP for JBoss 5
 */
public class AbstractVirtualFileHandlerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The imported packages let the inserted source strings use short names such as LoggerFactory,
    // MiscUtil and AbstractVirtualFileHandler.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.jboss.virtual.plugins.context");

    // The exception is built in the field initializer, so its stack trace records where each
    // instance was constructed. It is never thrown, only handed to the logger.
    ctClass.addField(CtField.make("public final Exception created = new Exception();", ctClass));
    ctClass.addField(CtField.make("private static long lastEquals = 0l;", ctClass));
    // $_ is the result of equals and $1 its argument. False results are logged every time. A true
    // result at time t logs and sets lastEquals to t+1000, so further true results stay silent for
    // one second.
    ctClass.getDeclaredMethod("equals").insertAfter(
        "if (MonitorUtil.isActive(\"RESOURCE_CREATED\") && (!$_ || lastEquals < System.currentTimeMillis())) {" +
            "  LoggerFactory.getInstance().info(\"Result is : \" + $_ + \" This created at:\", created);" +
            "  LoggerFactory.getInstance().info(\"Target created at:\", ((AbstractVirtualFileHandler)$1).created);" +
            "  LoggerFactory.getInstance().info(\"Comapre1 \" + MiscUtil.identityToString(getVFSContext()) + \" vs \" + MiscUtil.identityToString(((AbstractVirtualFileHandler)$1).getVFSContext()));" +
            "  LoggerFactory.getInstance().info(\"Comapre2 \" + getPathName() + \" vs \" + ((AbstractVirtualFileHandler)$1).getPathName());" +
            "  LoggerFactory.getInstance().info(\"Comapre2 \" + getLocalPathName() + \" vs \" + ((AbstractVirtualFileHandler)$1).getLocalPathName(), new RuntimeException());" +
            "  lastEquals = System.currentTimeMillis() + 1000;" +
            "}");

  }

}
