/*
 * Rewrites the JAX-RS web endpoint implementation so a reload can re-read the application path,
 * rescan endpoint classes and signal the servlet to recreate the endpoint. It first detects the
 * Liberty profile by whether jaxRsModuleMetaData offers getModuleContainer, and that flag picks
 * between two code variants throughout. jrRescan reloads the path, then rescans classes, then sets
 * jrIsReloaded, which the servlet's checkAndReload later consumes via isReloaded. The constructor
 * is extended to wrap the instance in a WinkEndpoint and, outside Liberty, to keep the second
 * constructor argument as the publisher context.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrJaxRsWebEndpoint;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

public class JaxRsWebEndpointImplCBP extends JavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("java.lang.reflect");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.apache.wink.server.internal");
        cp.importPackage("com.ibm.ws.container.service.annotations");
        cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
        cp.importPackage("com.ibm.wsspi.anno.targets");
        cp.importPackage("com.ibm.ws.jaxrs20.endpoint");
        cp.importPackage("com.ibm.wsspi.webcontainer.webapp");

        // Liberty exposes the module container on the module metadata
        boolean libertyProfile = JavassistUtil.hasMethodOnField(clazz, "jaxRsModuleMetaData", "getModuleContainer", new String[0]);

        clazz.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Apache-Wink\");", clazz));

        // Only the non-Liberty variant stores the publisher context, because only that variant
        // reads WebAppConfig through it.
        if (!libertyProfile) {
            clazz.addField(CtField.make("private JaxRsPublisherContext jaxRsPublisherContext;", clazz));
        }

        clazz.addField(CtField.make("private WinkEndpoint jrWinkEndpoint;", clazz));

        // jrRescan sets this flag and isReloaded clears it; starting false means a fresh endpoint
        // is not recreated on its first check.
        clazz.addField(CtField.make("private boolean jrIsReloaded = false;", clazz));

        clazz.addInterface(cp.get(JrJaxRsWebEndpoint.class.getName()));

        // Loads the application class through the app context loader and computes its
        // @ApplicationPath value. Only when that value differs from the stored appPath does it
        // overwrite endpointInfo's private appPath field by reflection, update the endpoint
        // address and remap the servlet config; for example, stored /api and new /v2 produce the
        // mapping /v2 and the log line "/api -> /v2". A missing servlet config is looked up from
        // WebAppConfig, which is adapted from the module container on Liberty and read from the
        // publisher context otherwise. Any exception is logged and swallowed.
        clazz.addMethod(CtNewMethod.make(
                "private void _reloadApplicationPath(String _id) {" +
                    "  try {" +
                    "    Class _klass = super.jaxRsModuleMetaData.getAppContextClassLoader().loadClass(super.endpointInfo.getAppClassName());" +
                    "    String oldPath = super.endpointInfo.getAppPath();" +
                    "    String newPath = org.apache.wink.server.internal.WinkHelper.getApplicationPathValue(_klass, com.ibm.ws.jaxrs20.utils.UriEncoder.class);" +
                    "    if (!oldPath.equals(newPath)) {" +
                    "      Class _kl = super.endpointInfo.getClass();" +
                    "      Field f = _kl.getDeclaredField(\"appPath\");" +
                    "      f.setAccessible(true);" +
                    "      f.set(super.endpointInfo, newPath);" +
                    "      setEndpointInfoAddress(newPath);" +

                    "      IServletConfig sconfig = (IServletConfig)super.servletConfig;" +
                    "      if (sconfig == null) {" +
                               (libertyProfile
                                ? "        WebAppConfig webAppConfig = (WebAppConfig)super.jaxRsModuleMetaData.getModuleContainer().adapt(WebAppConfig.class);"
                                  : "        WebAppConfig webAppConfig = (WebAppConfig)jaxRsPublisherContext.getAttribute(\"webAppConfig\", WebAppConfig.class);") +
                    "        sconfig = webAppConfig.getServletInfo(endpointInfo.getServletName());" +
                    "      }" +

                    "      ((" + WasRebelServletConfig.class.getName() + ") sconfig).rebelSetMapping(newPath);" +
                    "      jrLogger.info(\"reloaded @ApplicationPath: \" + oldPath + \" -> \" + newPath + \" in '\" + _id + \"'\");" +
                    "    }" +
                    "  } catch (Exception ex) { " +
                    "    jrLogger.error(ex); " +
                    "  }" +
                    "}",
                clazz));

        // On Liberty, queries the module's annotation targets for classes annotated with
        // javax.ws.rs.Path under the seed policy and adds them to providerAndPathClassNames, so
        // names are only added, never removed; elsewhere it delegates to the rescan() injected
        // into EndpointInfo. Failures are logged, and the finally block stops the timer and logs
        // either the full class list at trace level or a finished message.
        clazz.addMethod(CtNewMethod.make("private void _rescanPathClasses(String _id) {" +
                "  StopWatch sw = jrLogger.createStopWatch(\"JaxRsWebEndpointImpl#rescan\");" +
                "  try {" +
                "    jrLogger.info(_id + \" rescanning for endpoints...\");" +
                (libertyProfile ?
                        "    AnnotationTargets_Targets scanner = ((WebAnnotations)super.jaxRsModuleMetaData.getModuleContainer().adapt(WebAnnotations.class)).getAnnotationTargets();" +
                        "    Set classes = scanner.getAnnotatedClasses(\"javax.ws.rs.Path\", AnnotationTargets_Targets.POLICY_SEED);" +
                        "    super.endpointInfo.getProviderAndPathClassNames().addAll(classes);"
                    : "    ((JrEndpoint)super.endpointInfo).rescan();") +
                "  } catch (Exception e) {" +
                "    jrLogger.error(_id + \" Rescanning failed\", e);" +
                "  } finally {" +
                "    sw.stop(); " +
                "    if (jrLogger.isTraceEnabled()) {" +
                "      jrLogger.trace(_id + \" latest endpoints after rescan: \" + new HashSet(super.endpointInfo.getProviderAndPathClassNames()));" +
                "    } else {" +
                "      jrLogger.info(_id + \" rescanning finished.\");" +
                "    }" +
                "  }" +
                "}"
                , clazz));

        // The identifier joins this instance's identity string with the servlet name and appears
        // only in log messages. jrIsReloaded is set even when either step failed, since both catch
        // their own exceptions.
        clazz.addMethod(CtNewMethod.make("public void jrRescan() {" +
                        "  String _id = MiscUtil.identityToString($0) + \"=\" + super.endpointInfo.getServletName();" +
                        "  _reloadApplicationPath(_id);" +
                        "  _rescanPathClasses(_id);" +
                        "  jrIsReloaded = true;" +
                        "}"
                , clazz));

        // Read-and-clear: the first call after a rescan returns true, and later calls return false
        // until the next jrRescan.
        clazz.addMethod(CtNewMethod.make("public boolean isReloaded() {" +
                        "  boolean r = jrIsReloaded;" +
                        "  jrIsReloaded = false;" +
                        "  return r;" +
                        "}"
                , clazz));

        clazz.addMethod(CtNewMethod.make("public ClassLoader jrGetAppContextClassLoader() {" +
                        "  return super.jaxRsModuleMetaData.getAppContextClassLoader();" +
                        "}"
                , clazz));

        // Failure to compile this body with CannotCompileException is how the processor detects
        // that the metadata lacks this getModuleInfo().getContainer().getURLs() chain.
        try {
            clazz.addMethod(CtNewMethod.make("public Collection jrGetModuleRoots() {" +
                "  return super.jaxRsModuleMetaData.getModuleInfo().getContainer().getURLs();" +
                "}"
                , clazz));
        } catch (CannotCompileException e) {
            // module roots are not available here, fall back to an empty set
            clazz.addMethod(CtNewMethod.make("public Collection jrGetModuleRoots() {" +
                "  return Collections.EMPTY_SET;" +
                "}"
                , clazz));
        }

        clazz.addMethod(CtNewMethod.make("public String jrGetAppClassName() {" +
                        "  return super.endpointInfo.getAppClassName();" +
                        "}"
                , clazz));

        // Only the first declared constructor is extended, and the non-Liberty variant assumes
        // that its second parameter ($2) is the publisher context; insertAfter runs the code at
        // the constructor's normal exit.
        CtConstructor c = clazz.getDeclaredConstructors()[0];
        c.insertAfter("jrWinkEndpoint = new WinkEndpoint(this);" + (!libertyProfile ? "this.jaxRsPublisherContext = $2;" : ""));
    }

}
