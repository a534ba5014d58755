/*
 * Adds a logger and jrUnbind/jrBind to the context config class. These remove and re-create the
 * web bundle's component naming entries, and WebModuleCBP's run calls them around reinitialising
 * the module. The first version gets a ComponentEnvManager from the habitat field. If that source
 * does not compile, it falls back to the NamingManager from Switch. In both versions a
 * NamingException is logged, not thrown, so run goes on to rebind and reinject.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebModuleContextConfigCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports must be registered before compiling, because the source strings use short names
    // such as NamingException, ComponentEnvManager, Switch and NamingManager.
    cp.importPackage("javax.naming");
    cp.importPackage("com.sun.enterprise");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.container.common.spi.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Add logger field
    CtField loggerField = CtField
        .make(
            "private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebModuleContextConfig\");",
            ctClass);
    ctClass.addField(loggerField);

    // A CannotCompileException from either method here, such as one caused by a missing habitat
    // field or ComponentEnvManager class, selects the Switch-based versions.
    try {
      // Uses ComponentEnvManager from the habitat
      CtMethod unbindObjects = CtNewMethod
          .make(
              "public void jrUnbind() {"
                  + "try {"
                  + "ComponentEnvManager namingMgr = habitat.getComponent(ComponentEnvManager.class);"
                  + "namingMgr.unbindFromComponentNamespace(webBundleDescriptor);"
                  + "} catch (NamingException ex) {" + "jrLogger.error(null, ex);" + "}" + "}", ctClass);

      ctClass.addMethod(unbindObjects);

      CtMethod bindObjects = CtNewMethod.make(
          "public void jrBind() {"
              + "try {"
              + "ComponentEnvManager namingMgr = habitat.getComponent(ComponentEnvManager.class);"
              + "namingMgr.bindToComponentNamespace(webBundleDescriptor);"
              + "} catch (NamingException ex) {" + "jrLogger.error(null, ex);" + "}" + "}", ctClass);

      ctClass.addMethod(bindObjects);

    } catch (CannotCompileException e) {
      // When Switch returns no NamingManager, nothing is unbound and no error is logged. jrBind
      // behaves the same way.
      CtMethod unbindObjectsGF2 = CtNewMethod.make(
          "public void jrUnbind() {"
              + "try {"
              + "NamingManager nm = Switch.getSwitch().getNamingManager();"
              + "if (nm != null) nm.unbindObjects((WebBundleDescriptor) webBundleDescriptor);"
              + "} catch (NamingException ex) {" + "jrLogger.error(null, ex);" + "}" + "}", ctClass);

      ctClass.addMethod(unbindObjectsGF2);

      CtMethod bindObjectsGF2 = CtNewMethod.make(
          "public void jrBind() {"
              + "try {"
              + "NamingManager nm = Switch.getSwitch().getNamingManager();"
              + "if (nm != null) nm.bindObjects((WebBundleDescriptor) webBundleDescriptor);"

              + "} catch (NamingException ex) {" + "jrLogger.error(null, ex);" + "}" + "}", ctClass);
      ctClass.addMethod(bindObjectsGF2);
    }

  }

}
