/*
 * Rewrites the bytecode of HK2's ServiceLocatorImpl with Javassist so the class can trigger
 * reloading. A static jrReloader field is shared by every locator instance, and getReloader and
 * setReloader are added to read and replace it. Injected code passes each result of
 * reifyDescriptor and of addConfigurationInternal to that reloader. The added rerife method makes
 * a class's descriptor reify again. Exceptions from internalGetService are logged and rethrown,
 * and an hk2 version report runs after construction.
 */
package org.zeroturnaround.jrebel.hk2.cbp;

import org.jvnet.hk2.internal.DynamicConfigurationImpl;
import org.jvnet.hk2.internal.JrServiceLocator;
import org.jvnet.hk2.internal.JrServiceLocatorReloader;
import org.jvnet.hk2.internal.JrSystemDescriptor;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Adds the reloading capability to the {@code ServiceLocatorImpl} class.
 * 
 */
public class ServiceLocatorImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use simple names such as
    // ActiveDescriptor, SystemDescriptor, Annotation and Collector.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage("org.glassfish.hk2.api");
    cp.importPackage("org.jvnet.hk2.internal");
    cp.importPackage("java.lang.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // The field is static, so one reloader serves all instances of the class. It starts as a
    // DummyJrServiceLocatorReloader, so the injected calls have an object to call until
    // setReloader replaces it.
    ctClass.addField(CtField.make("private static "+JrServiceLocatorReloader.class.getName()+" jrReloader = new DummyJrServiceLocatorReloader();", ctClass));
    
    ctClass.addInterface(cp.getCtClass(JrServiceLocator.class.getName()));
    
    ctClass.addMethod(CtMethod.make("public JrServiceLocatorReloader getReloader() {"+
        "  return jrReloader;"+
        "}", ctClass));
    
    // This writes the static field, so calling it on any one locator changes the reloader for
    // every locator.
    ctClass.addMethod(CtMethod.make("public void setReloader(JrServiceLocatorReloader reloader) {"+
        "  jrReloader = reloader; "+
        "}", ctClass));
    
    // newer versions of internalGetDescriptor take an extra boolean argument
    boolean hasExtraArg = ctClass.getDeclaredMethod("internalGetDescriptor").getParameterTypes().length > 5;
    
    // rerife looks the descriptor up by class alone and passes null for every other lookup
    // argument. When internalGetDescriptor takes six parameters, hasExtraArg adds "false," so the
    // argument count matches.
    ctClass.addMethod(CtMethod.make("public void rerife(Class clazz) {"+
        "  ActiveDescriptor ad = internalGetDescriptor(null, clazz, null, null, "+(hasExtraArg? "false, " : "")+" new Annotation[0]);"+
        // reset the reified flag so that the descriptor gets reified again:
        "  if (ad != null && ad instanceof SystemDescriptor) {"+
        "    (("+JrSystemDescriptor.class.getName()+")ad).setReified(false);"+
        "    ((SystemDescriptor)ad).reify(clazz, new Collector());"+
        "  }"+
        "}", ctClass));
    
    // insertAfter runs only when reifyDescriptor returns normally, and $_ is the descriptor it
    // returned.
    ctClass.getDeclaredMethod("reifyDescriptor",
        new CtClass[] { cp.getCtClass("org.glassfish.hk2.api.Descriptor"), cp.getCtClass("org.glassfish.hk2.api.Injectee")}).
        insertAfter("{ jrReloader.registerServiceClass($_); }");
    
    ctClass.getDeclaredMethod("addConfiguration",
        new CtClass[] { cp.getCtClass(DynamicConfigurationImpl.class.getName())}).
        instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // Only calls to addConfigurationInternal are rewritten. $proceed($$) makes the
            // original call with the same arguments, and its result is still returned to
            // addConfiguration.
            if (m.getMethodName().equals("addConfigurationInternal")) {
              m.replace("{"+
                        "  $_ = $proceed($$);"+
                        "  jrReloader.registerBinders($_);"+
                        "}");
            }
          }
        });
    
    // Any Exception thrown by internalGetService is logged under "HK2" and then rethrown
    // unchanged, so callers see the same failure.
    ctClass.getDeclaredMethod("internalGetService").addCatch("{"+
        "  LoggerFactory.getLogger(\"HK2\").error(\"Exception was thrown\", $e);"+
        "  throw $e;"+
        "}", cp.get(Exception.class.getName()));
    
    // The major and minor version is detected from the bundle of the locator's class.
    CBPs.process(cp, ctClass).
        insertAfterLeafCtors("new VersionStats(\"hk2\",   new MajorMinorOnlyFrameworkVersion("+
            "    FrameworkVersionDetectors.byBundle(getClass())"+
            "  )).report();");
  }
}
