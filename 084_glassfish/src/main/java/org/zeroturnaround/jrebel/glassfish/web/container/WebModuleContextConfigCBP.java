/*
 * Rewrites the target class with Javassist so it gains a static logger field and two public
 * methods, jrBind and jrUnbind, which bind or unbind the class's webBundleDescriptor field in the
 * component naming namespace. It first compiles these methods against ComponentEnvManager, fetched
 * from the class's habitat field. If compilation throws CannotCompileException, it compiles
 * versions that use the NamingManager from Switch instead. Both versions log a NamingException
 * rather than throw it.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds jrBind and jrUnbind methods that bind and unbind the
 * webBundleDescriptor in the component naming namespace.
 */
public class WebModuleContextConfigCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the short type names in the method source strings below, such as
    // NamingException and ComponentEnvManager, resolve when Javassist compiles them.
    cp.importPackage("javax.naming");
    cp.importPackage("com.sun.enterprise");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.container.common.spi.util");

    // Needed so Logger and LoggerFactory resolve in the field source on the next line.
    cp.importPackage("org.zeroturnaround.javarebel");
    // The field must be added before the methods, because their bodies call jrLogger.error and
    // would not compile without it.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"GlassFish-WebModuleContextConfig\");", ctClass));

    // Which branch runs depends on whether this source compiles against the classes the pool can
    // see.
    try {
        // ComponentEnvManager based API
        ctClass.addMethod(CtNewMethod.make("" +
                "public void jrUnbind() {" +
                "try {" +
                "ComponentEnvManager namingMgr = habitat.getComponent(ComponentEnvManager.class);" +
                "namingMgr.unbindFromComponentNamespace(webBundleDescriptor);" +
                "} catch (NamingException ex) {" +
                "jrLogger.error(ex);" +
                "}" +
                "}", ctClass));
        ctClass.addMethod(CtNewMethod.make("" +
                "public void jrBind() {" +
                "try {" +
                "ComponentEnvManager namingMgr = habitat.getComponent(ComponentEnvManager.class);" +
                "namingMgr.bindToComponentNamespace(webBundleDescriptor);" +
                "} catch (NamingException ex) {" +
                "jrLogger.error(ex);" +
                "}" +
                "}", ctClass));
    } catch (CannotCompileException e) {
        // fall back to the NamingManager based API
        ctClass.addMethod(CtNewMethod.make("" +
                "public void jrUnbind() {" +
                "try {" +
                "NamingManager nm = Switch.getSwitch().getNamingManager();" +
                "if (nm != null) nm.unbindObjects((WebBundleDescriptor) webBundleDescriptor);" +
                "} catch (NamingException ex) {" +
                "jrLogger.error(ex);" +
                "}" +
                "}", ctClass));
        // The null check makes jrBind do nothing when Switch provides no NamingManager.
        ctClass.addMethod(CtNewMethod.make("" +
                "public void jrBind() {" +
                "try {" +
                "NamingManager nm = Switch.getSwitch().getNamingManager();" +
                "if (nm != null) nm.bindObjects((WebBundleDescriptor) webBundleDescriptor);" +
                "} catch (NamingException ex) {" +
                "jrLogger.error(ex);" +
                "}" +
                "}", ctClass));
    }
  }
}
