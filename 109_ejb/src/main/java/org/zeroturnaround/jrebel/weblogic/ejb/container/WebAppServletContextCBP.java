/*
 * Makes the processed servlet context class implement JrWebAppServletContext. Its
 * jrReinitialize(Class) reruns web annotation processing, reinitializes the component creator
 * between enterRedeploy and exitRedeploy, and refreshes the EJB references through compEnv. It
 * then passes each changed class to the contributor. A per-instance ThreadLocal list collects
 * classes reported by nested calls on the same thread so they are handled by the outer call.
 * Before anything else, empty jrReinitialize methods are added to pool copies of
 * WebComponentContributor and CompEnv so the generated body compiles.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

public class WebAppServletContextCBP extends JavassistClassBytecodeProcessor {

  /**
   * These stubs exist only so compEnv.jrReinitialize() and the contributor cast-and-call resolve
   * when the body below is compiled.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl)
      throws Exception {
    // add dummy method to WebComponentContributor
    CtClass wscClass = cp
        .get("weblogic.servlet.internal.WebComponentContributor");
    wscClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize(Class klass) {}", wscClass));
    // add dummy method to CompEnv
    CtClass ceClass = cp.get("weblogic.servlet.internal.CompEnv");
    ceClass
        .addMethod(CtNewMethod.make("public void jrReinitialize() {}", ceClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.servlet.internal");
    cp.importPackage("weblogic.utils.classloaders");

    try {
      // If either servlet class is missing from the pool, processing stops and the context class
      // gets no interface, field or method.
      prepareDependencies(cp, cl);
    } catch (NotFoundException e) {
      // Required servlet classes are not available
      return;
    }

    ctClass.addInterface(cp.get(JrWebAppServletContext.class.getName()));

    // Each instance gets its own ThreadLocal. A null value means no reinitialization is running on
    // the current thread.
    ctClass.addField(CtField.make("private ThreadLocal jrChangedClasses;",
        ctClass), "new ThreadLocal();");

    // Example: a call with A finds no list, so it creates [A] and starts work. If initialize
    // triggers a call with B on the same thread, B is appended and that call returns. The outer
    // call's loop then passes A and B to the contributor in order. The servlet class loader is
    // made the context loader during the work. The finally block restores the previous loader and
    // clears the list, so the next call starts fresh even after a logged exception.
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public void jrReinitialize(Class klass) {"
                    + "Logger log = LoggerFactory.getInstance().productPrefix(\"Weblogic-WebAppServletContext\");"
                    + "LinkedList changedClasses = (LinkedList) jrChangedClasses.get();"
                    + "if (changedClasses != null) {"
                    + "log.log(\"skipping recursive reinitialization\");"
                    + "changedClasses.add(klass);"
                    + "} else {"
                    + "changedClasses = new LinkedList();"
                    + "jrChangedClasses.set(changedClasses);"
                    + "changedClasses.add(klass);"
                    + "log.log(\"rescanning annotations\");"
                    + "ClassLoader localClassLoader = Thread.currentThread().getContextClassLoader();"
                    + "Thread.currentThread().setContextClassLoader(getServletClassLoader());"
                    + "try {"
                    + "WebAnnotationProcessor annotationProcessor = new WebAnnotationProcessorImpl();"
                    + "annotationProcessor.processAnnotations("
                    + "(GenericClassLoader) getServletClassLoader(),"
                    + "getWebAppModule().getWebAppBean(),"
                    + "helper"
                    + ");"
                    + WeblogicUtil.class.getName() + ".enterRedeploy();"
                    + "componentCreator.initialize(this);"
                    + WeblogicUtil.class.getName() + ".exitRedeploy();"
                    + "compEnv.jrReinitialize();"
                    + "while (!changedClasses.isEmpty()) {"
                    + "Class c = (Class) changedClasses.removeFirst();"
                    + "((WebComponentContributor) componentCreator).jrReinitialize(c);"
                    + "}" + "} catch (Exception e) {"
                    + "log.error(e);"
                    + "} finally {"
                    + "Thread.currentThread().setContextClassLoader(localClassLoader);"
                    + "jrChangedClasses.set(null);"
                    + "}}}", ctClass));
  }

}
