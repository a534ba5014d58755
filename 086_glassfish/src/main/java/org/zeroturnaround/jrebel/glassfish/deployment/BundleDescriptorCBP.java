/*
 * Gives the bundle descriptor a memory of which archivist read it. jrSetArchivist stores the
 * archivist and its argument map, and the wrapped processAnnotations calls it during
 * readAnnotations. jrReinitialize replays rereadAnnotations with that map and then revalidates; it
 * does nothing if no archivist was stored. Each descriptor also becomes a class event listener,
 * registered as it is built, and clears its injectionInfos on every event.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BundleDescriptorCBP extends JavassistClassBytecodeProcessor {

  private void prepareDependencies(
    ClassPool cp,
    ClassLoader cl
  )
    throws Exception
  {
    // Empty rereadAnnotations and jrRevalidate are added in the pool so the source added below
    // compiles against them.
    CtClass archClass = cp.get("com.sun.enterprise.deployment.archivist.Archivist");
    archClass.addMethod(
      CtNewMethod.make("public void rereadAnnotations(Map archivistData) {}", archClass)
    );

    CtClass rddClass;
    try {
      rddClass = cp.get("com.sun.enterprise.deployment.RootDeploymentDescriptor");
    } catch (NotFoundException nfe) {
      rddClass = cp.get("org.glassfish.deployment.common.RootDeploymentDescriptor");
    }
    rddClass.addMethod(
      CtNewMethod.make("public void jrRevalidate() {}", rddClass)
    );
  }

  public void process(
    ClassPool cp,
    ClassLoader cl,
    CtClass ctClass
  )
    throws Exception
  {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.glassfish.deployment.common");

    prepareDependencies(cp, cl);

    // Marked transient, so Java serialization of the descriptor leaves out the archivist and its
    // map.
    ctClass.addField(CtField.make("protected transient Archivist __archivist;", ctClass));
    ctClass.addField(CtField.make("protected transient Map __archivistData;", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void jrSetArchivist(Archivist archivist, Map archivistData) {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-BundleDescriptor\");" +
      "log.info(\"Setting Archivist for bundle: {}\", getName());" +
      "__archivist = archivist;" +
      "__archivistData = archivistData;" +
      "}",
      ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {" +
      "if (__archivist != null) {" +
      "Logger log = LoggerFactory.getLogger(\"GlassFish-BundleDescriptor\");" +
      "log.info(\"Rereading annotations for bundle: \" + getName() + \" \" + MiscUtil.identityToString(this));" +
      "__archivist.rereadAnnotations(__archivistData);" +
      "jrRevalidate();" +
      "}" +
      "}",
      ctClass
    ));

    ctClass.addInterface(
      cp.get((classEventListenerClass == null ? classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName())
    );

    // Only constructors that call super register, so a constructor chaining to this(...) does not
    // register the same instance a second time.
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }

    // Drop cached injection info on any class event
    ctClass.addMethod(CtNewMethod.make("public int priority() {return PRIORITY_DEFAULT + 100;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {injectionInfos.clear();}", ctClass));
  }

  /**
   * Listener interface class, loaded once and cached.
   */
  static Class classEventListenerClass;
  static Class classForName(String pClassName) {
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
