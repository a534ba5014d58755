/*
 * Rewrites the Jersey servlet container initializer so servlets it registers are tracked and can
 * be updated on reload. The first instance whose onStartup runs registers itself as a class reload
 * listener. onReload feeds changed classes into existing wrapping configs and runs startup again
 * for each Application class not yet registered in the context. onClassEvent re-reads
 * @ApplicationPath and remaps the servlet when the path no longer exists. Both servlet-adding
 * methods are split into a wrapper and a renamed copy. The wrapper creates a builder and calls the
 * copy with the builder appended. Edited calls in the copy fill the builder, and the wrapper then
 * registers it under "JERSEY2".
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletBuilder;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.jersey.JrJerseyServlet;

/**
 * Support for ServletContainerInitiallizer based Jersey
 *
 *
 */
public class JerseyServletContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @SuppressWarnings("serial")
  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    // Prefers onStartupImpl over onStartup when both exist. onReload later calls the chosen method
    // by name.
    CtMethod onStartupMethod = JavassistUtil.getFirstExistingMethod(ctClass, "onStartupImpl", "onStartup");
    // Parameter index 1 is the servlet context type. Its package decides whether the jakarta or
    // the javax names resolve for ServletContext, ApplicationPath and the servlet types used in
    // the source strings.
    if (onStartupMethod.getParameterTypes()[1].getName().startsWith("jakarta")) {
      cp.importPackage("jakarta.ws.rs");
      cp.importPackage("jakarta.servlet");
    } else {
      cp.importPackage("javax.ws.rs");
      cp.importPackage("javax.ws.rs.core");
      cp.importPackage("javax.servlet");
    }
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.jrebel.core.jersey2");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jaxrs");
    cp.importPackage("java.util.concurrent.atomic");

    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addField(CtField.make("private static final Logger _log = LoggerFactory.getLogger(\"Jersey2\");", ctClass));
    // Holds the first initializer instance, which is registered as the class reload listener
    ctClass.addField(CtField.make("private static final AtomicReference _INSTANCE = new AtomicReference();", ctClass));

    // The added priority method always returns 1.
    ctClass.addMethod(CtMethod.make("public int priority() { return 1; }", ctClass));

    CtMethod onStartup = ctClass.getDeclaredMethod("onStartup");
    // compareAndSet succeeds only while _INSTANCE is null. Only the first instance to start is
    // added as a reload listener, and later instances skip the call.
    onStartup.insertBefore("if (_INSTANCE.compareAndSet(null, $0)) {  ReloaderFactory.getInstance().addClassReloadListener($0);}");

    // The registry key "JERSEY2" matches the one passed to jerseyBuildAndRegister below, so
    // lookups find the servlets registered by the wrappers.
    ctClass.addMethod(CtNewMethod.make(
        "private static " + JrJaxRsServletRegistry.class.getName() + " jrGetRegistry(){" + 
        "  return " + JrJaxRsServletRegistry.class.getName() + ".getInstance(\"JERSEY2\");}", ctClass));

    // Returns without change when the application class has no @ApplicationPath or the computed
    // mapping already exists in the context. Otherwise the new mapping is added and stored as
    // current. The old mapping is removed first only when the registration supports removal; if it
    // does not, both mappings stay active. With no servlet registration, only a warning is logged.
    ctClass.addMethod(CtNewMethod.make("public void reloadApplicationPaths(" + JrJerseyServlet.class.getName() + " reg) {" +
      "  Class klass = reg.getApplicationClass();" +
      "  ApplicationPath ap = klass.getAnnotation(ApplicationPath.class);" +
      "  if (ap == null) {" +
      "    return;" +
      "  }" +
      "  _log.info(\"Reloading application paths for {} in {}\", klass, reg.getServletContext());" +
      "  String mapping = createMappingPath(ap);" +
      "  if (!mappingExists((ServletContext)reg.getServletContext(), mapping)) {" +
      "    RebelServletRegistration rdsr = reg.getServletRegistration();" +
      "    if (rdsr != null) {" +
      "      String oldMapping = reg.getCurrentMapping();" +
      "      if (rdsr.isRemoveSupported()) {" +
      "        _log.info(\"Removing mapping '{}'\", oldMapping);" +
      "        rdsr.removeMapping(oldMapping);" +
      "      }" +
      "      rdsr.jrAddMapping(new String[] { mapping });" +
      "      reg.replaceCurrentMapping(mapping);" +
      "      _log.info(\"Mapping added: '{}' -> '{}' in '{}'\", new Object[] {oldMapping, mapping, rdsr});" +
      "    } else {" +
      "      _log.warn(\"Couldn't find ServletRegistration for this application.\");" +
      "    }" +
      "  }" +
      "}", ctClass));

    // The event code is ignored. Every registration whose application class matches the reloaded
    // class gets its paths re-checked.
    ctClass.addMethod(CtMethod.make(
      "public void onClassEvent(int event, Class klass) {" + 
        "  Collection registrations = jrGetRegistry().getRegistrationsByClass(klass);" +
        "  Iterator itr = registrations.iterator();" +
        "  while (itr.hasNext()) {" +
        JrJerseyServlet.class.getName() + " r = (" + JrJerseyServlet.class.getName() + ")itr.next();" +
        "    reloadApplicationPaths(r);" +
        "  }" +
        "}", ctClass));
    
    // A null class set does nothing. Example: c = {A1, A2, R} where A1 and A2 are Application
    // classes and only A1 is unregistered in ctx. Startup then runs once with {R, A1}, so each run
    // sees exactly one Application class plus all non-Application classes.
    ctClass.addMethod(CtMethod.make("public void onReload(Set c, RebelServletContext ctx) {" + 
        "  if (c == null)" +
        "    return;" +
        "  LoggerFactory.getLogger(\"Jersey2\").info(\"JerseyServletContainerInitializer {} reloaded with classes {}\", this, c);" +
        "  Collection registrations = jrGetRegistry().getRegistrationsByContext(ctx);" +
        "  for (Iterator it = registrations.iterator(); it.hasNext();) {" +
        JrJerseyServlet.class.getName() + " r = (" + JrJerseyServlet.class.getName() + ")it.next();" +
        "    if (r.getConfig() instanceof JrWrappingResourceConfig) {" +
        "      JrWrappingResourceConfig o = (JrWrappingResourceConfig)r.getConfig();" +
        "      LoggerFactory.getLogger(\"Jersey2\").info(\"JrWrappingResourceConfig {} 'addClasses' with classes {}\", o, c);" +
        "      o.addClasses(c);" +
        "    }" +
        "  }" + 
        "  Set applicationClasses = getApplicationClasses(c);" +  
        "  LoggerFactory.getLogger(\"Jersey2\").info(\"getApplicationClasses {} {}\", this, applicationClasses);" +  
        "  if (!applicationClasses.isEmpty()) {" +
        "    Iterator itr = applicationClasses.iterator();" +
        "    while (itr.hasNext()) {" +
        "      Class clazz = (Class)itr.next();" +
        "      if (jrGetRegistry().getRegistrationsByContextAndClass(ctx, clazz).isEmpty() ) {" +
        "          LoggerFactory.getLogger(\"Jersey2\").info(\"New Application class '{}' found in context '{}'\", clazz, ctx);" +
        "          Set s = new HashSet();" +
        "          s.addAll(c);" +
        "          s.removeAll(applicationClasses);" +
        "          s.add(clazz);" +
        "          " + onStartupMethod.getName() + "(s, (ServletContext)ctx);" +
        "      }" +
        "    }" +
        "  }" + 
        "}", ctClass));
    
    // Applied only inside the renamed copies, where jrBuilder is a local variable.
    // forApplicationClass gives the config, and addServlet gives the registration and its name.
    // For addMapping, only the first element of the mapping array is recorded.
    ExprEditor addToMap = new ExprEditor() {
      public void edit( final MethodCall m ) throws CannotCompileException {
        if ("forApplicationClass".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
            "jrBuilder.config($_);");
        } else if (m.getMethodName().equals("addMapping")) {
          m.replace("$_ = $proceed($$);" +
            "_log.info(\"Mapping remembered: '{}' -> '{}'\", new Object[] {jrBuilder.getApplicationClass(), $1[0] });" +
            "jrBuilder.mapping($1[0]);");
        } else if (m.getMethodName().equals("addServlet")) {
          m.replace("$_ = $proceed($$);" +
            "jrBuilder" +
            "  .servletRegistration($_)" +
            "  .servletName(((ServletRegistration)$_).getName());");
        }
      }
    };

    CtMethod addServlet = ctClass.getDeclaredMethod("addServletWithApplication");
    // The copy keeps the original body and gains the builder as an extra last parameter. The
    // original is then replaced by a wrapper that calls the copy.
    CtMethod jrAddServlet = CtNewMethod.copy(addServlet, "__jrAddServletWithApplication", ctClass, null);
    // The return type decides whether the wrapper stores and returns the copy's result.
    boolean hasReturnAdd = jrAddServlet.getReturnType() != CtClass.voidType;
    jrAddServlet.addParameter(cp.get(JrJaxRsServletBuilder.class.getName()));
    ctClass.addMethod(jrAddServlet);
    
    // Here $1 is the servlet context and $2 the application class. Registration happens after the
    // copy returns, so the builder already holds what the edited calls recorded. If the copy
    // throws, nothing is registered.
    addServlet.setBody("{" +
      JrJaxRsServletBuilder.class.getName() + " builder = " + JrJaxRsServletRegistry.class.getName() + ".registrationBuilder();" +
      "  builder" +
      "    .servletContext($1)" +
      "    .applicationClass($2);" +
      (hasReturnAdd ? jrAddServlet.getReturnType().getName() + " result = " : "") + 
      "  __jrAddServletWithApplication($$, builder);" +
      "  builder.jerseyBuildAndRegister(\"JERSEY2\");" + 
      (hasReturnAdd ? "return result;" : "") +
      "}");

    // The local is declared before insertBefore so that the inserted code and the later call edits
    // can refer to jrBuilder.
    jrAddServlet.addLocalVariable("jrBuilder", cp.get(JrJaxRsServletBuilder.class.getName()));
    // $4 is the appended builder only while the original method takes exactly three parameters.
    jrAddServlet.insertBefore("jrBuilder = $4;");
    jrAddServlet.instrument(addToMap);

    // Split the same way as addServletWithApplication, but the servlet registration already exists
    // when the wrapper starts.
    CtMethod addServletExisting = ctClass.getDeclaredMethod("addServletWithExistingRegistration");
    CtMethod jrAddServletExisting = CtNewMethod.copy(addServletExisting, "__jrAddServletWithExistingRegistration", ctClass, null);
    boolean hasReturnExisting = jrAddServletExisting.getReturnType() != CtClass.voidType;
    jrAddServletExisting.addParameter(cp.get(JrJaxRsServletBuilder.class.getName()));
    ctClass.addMethod(jrAddServletExisting);
    
    // Here $1 is the servlet context, $2 the existing registration and $3 the application class.
    // The builder gets the registration and its name before the copy runs.
    addServletExisting.setBody("{" +
        JrJaxRsServletBuilder.class.getName() + " builder = " + JrJaxRsServletRegistry.class.getName() + ".registrationBuilder();" +
        "  builder" +
        "    .servletContext($1)" +
        "    .servletRegistration($2)" +
        "    .servletName(((ServletRegistration)$2).getName())" +
        "    .applicationClass($3);" +
        (hasReturnExisting ? addServletExisting.getReturnType().getName() + " result = " : "") + 
        "  __jrAddServletWithExistingRegistration($$, builder);" +
        "  builder.jerseyBuildAndRegister(\"JERSEY2\");" + 
        (hasReturnExisting ? "return result;" : "") +
        "}");

    jrAddServletExisting.addLocalVariable("jrBuilder", cp.get(JrJaxRsServletBuilder.class.getName()));    
    // $5 is the appended builder only while the original takes exactly four parameters.
    jrAddServletExisting.insertBefore("jrBuilder = $5;");    
    jrAddServletExisting.instrument(addToMap);    
  }
  

}
