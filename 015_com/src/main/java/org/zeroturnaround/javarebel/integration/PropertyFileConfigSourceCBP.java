/*
 * Javassist processor for PropertyFileConfigSource. Each constructor records its URL argument and
 * registers the backing file with a per-instance FileMonitorAdapter. Injected code at the start of
 * getValue and getProperties reloads the properties through loadProperties whenever the adapter
 * reports the file as dirty.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reloads the properties of a PropertyFileConfigSource when its file changes.
 */
public class PropertyFileConfigSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as URL, File, Logger,
    // LoggerFactory, ResourceUtil and FileMonitorAdapter.
    classPool.importPackage("java.io");
    classPool.importPackage("java.net");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Geronimo\");", ctClass));

    ctClass.addField(CtField.make("private final URL jrPropertyFileUrl;", ctClass));
    // Each instance gets its own adapter, created by the field initializer before the constructor
    // code injected below runs.
    ctClass.addField(CtField.make("private final FileMonitorAdapter fma = new FileMonitorAdapter();", ctClass));

    // remember the file and register it for monitoring
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      // Appended to every declared constructor, where $1 is the first constructor parameter. The
      // file is registered only when it resolves to a File that exists.
      ctConstructor.insertAfter("jrPropertyFileUrl = $1;" +
        "File propertyFile = ResourceUtil.getFileFromURL(propertyFileUrl);" +
        "if (propertyFile != null && propertyFile.exists()) {" +
        "  fma.addFile(propertyFile);" +
        "}");
    }

    // reload the properties whenever the file we monitor is dirty
    final String[] methodNames = {"getValue", "getProperties"};
    for (String methodName : methodNames) {
      // getDeclaredMethod throws NotFoundException if the target lacks either method, and
      // processing then fails.
      ctClass.getDeclaredMethod(methodName).insertBefore(
        "if (fma.isDirty()) {" +
          "  jrLog.info(\"reloading PropertyFileConfigSource \" + jrPropertyFileUrl);" +
          "  properties = loadProperties(jrPropertyFileUrl);" +
          "}");
    }
  }
}
