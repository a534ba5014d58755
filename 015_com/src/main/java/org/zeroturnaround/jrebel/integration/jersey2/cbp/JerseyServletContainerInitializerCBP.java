/*
 * Rewrites Jersey's servlet container initializer so that its servlet registrations are recorded
 * and kept in step with class reloads. process picks jakarta or javax imports from the start-up
 * method's signature. It then adds listener interfaces, a static instance slot and generated
 * methods, where onClassEvent and onReload look up registrations in the "JERSEY2" registry. Each
 * of the two addServlet methods is split into a copy that takes an extra builder argument and a
 * wrapper with the original signature. The wrapper fills the builder, calls the copy and registers
 * the result, and calls inside the copy are edited to feed that same builder.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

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

public class JerseyServletContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The start-up method, trying onStartupImpl before onStartup, serves as the signature probe
    // below and is also the method onReload calls again for new application classes.
    CtMethod onStartupMethod = JavassistUtil.getFirstExistingMethod(ctClass,
        "onStartupImpl", "onStartup");

    // The second start-up parameter is the servlet context type, so its package shows whether the
    // application uses jakarta or javax APIs. The imports let the generated source use simple
    // names such as ServletContext and ApplicationPath.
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
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jaxrs");
    cp.importPackage("java.util.concurrent.atomic");
    
    ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addField(CtField.make("private static final Logger _log = LoggerFactory.getLogger(\"Jersey2\");", ctClass));
    // _INSTANCE is static, so all instances of the class in one class loader share it.
    ctClass.addField(CtField.make("private static final AtomicReference _INSTANCE = new AtomicReference();", ctClass));
    ctClass.addMethod(CtMethod.make("public int priority() { return 1; }", ctClass));

    CtMethod onStartup = ctClass.getDeclaredMethod("onStartup");
    // compareAndSet succeeds only while the slot is empty, so only the first onStartup call on any
    // instance registers a reload listener and class events are not handled twice.
    onStartup.insertBefore("if (_INSTANCE.compareAndSet(null, $0)) { "
        + " ReloaderFactory.getInstance().addClassReloadListener($0);}");
    ctClass.addMethod(CtNewMethod.make(
        "private static " + JrJaxRsServletRegistry.class.getName() +
            " jrGetRegistry()" +
               " { " +
                 " return " + JrJaxRsServletRegistry.class.getName()+ ".getInstance(\"JERSEY2\");" +
               "}",
        ctClass));

    // Re-reads @ApplicationPath from the registration's application class and returns when the
    // annotation is absent. Work is done only if the derived mapping is not yet in the servlet
    // context. In that case the old mapping is removed (only where removal is supported), the new
    // one is added and recorded as current. For example, a move from M1 to M2 drops M1, and the
    // next change then starts from M2. Without a servlet registration it only logs a warning.
    ctClass.addMethod(CtNewMethod.make(
        "public void reloadApplicationPaths(" + JrJerseyServlet.class.getName() + " reg) {" +
             " Class klass = reg.getApplicationClass();" +
             " ApplicationPath ap = klass.getAnnotation(ApplicationPath.class);" +
             " if (ap == null) {" +
             "   return;" +
             " }" +

             " _log.info(\"Reloading application paths for {} in {}\", klass, reg.getServletContext());" +
             " String mapping = createMappingPath(ap);" +

             " if (!mappingExists((ServletContext)reg.getServletContext(), mapping)) {" +
               " RebelServletRegistration rdsr = reg.getServletRegistration();" +
               " if (rdsr != null) {" +
                 " String oldMapping = reg.getCurrentMapping();" +
                 " if (rdsr.isRemoveSupported()) {" +
                   " _log.info(\"Removing mapping '{}'\", oldMapping);" +
                    " rdsr.removeMapping(oldMapping);" +
                 " }" +
      " rdsr.jrAddMapping(new String[] { mapping });" +
                 " reg.replaceCurrentMapping(mapping);" +
                 " _log.info(\"Mapping added: '{}' -> '{}' in '{}'\", new Object[] {oldMapping, mapping, rdsr});" +
               " } else {" +
                 " _log.warn(\"Couldn't find ServletRegistration for this application.\");" +
               " }" +
             " }" +
           " }",
         ctClass));

    // The event code is ignored: every registration tied to the changed class has its paths
    // reloaded.
    ctClass.addMethod(CtMethod.make(
            "public void onClassEvent(int event, Class klass) {" +
              " Collection registrations = jrGetRegistry().getRegistrationsByClass(klass);" +
              " Iterator itr = registrations.iterator();" +
              " while (itr.hasNext()) {" +
                " " + JrJerseyServlet.class.getName() + " r = (" + JrJerseyServlet.class.getName() + ")itr.next();" +

                " reloadApplicationPaths(r);" +
              " }" +
            "}",
            ctClass));

    // Returns on a null set c. It first passes c to each registration whose config is a
    // JrWrappingResourceConfig. It then calls the start-up method for each application class in c
    // that has no registration in this context, passing c without the other application classes.
    // Example: c = {A1, A2, R} with A1 already registered gives one call with {A2, R}.
    ctClass.addMethod(CtMethod.make(
            "public void onReload(Set c, RebelServletContext ctx) {" +
              " if (c == null)" +
              "   return;" +
              " LoggerFactory.getLogger(\"Jersey2\").info(\"JerseyServletContainerInitializer {} reloaded with classes {}\", this, c);" +
              " Collection registrations = jrGetRegistry().getRegistrationsByContext(ctx);" +
              " for (Iterator it = registrations.iterator(); it.hasNext();) {" +
                " " + JrJerseyServlet.class.getName() + " r = (" + JrJerseyServlet.class.getName() + ")it.next();" +
                " if (r.getConfig() instanceof JrWrappingResourceConfig) {" +
                  " JrWrappingResourceConfig o = (JrWrappingResourceConfig)r.getConfig();" +
                  " LoggerFactory.getLogger(\"Jersey2\").info(\"JrWrappingResourceConfig {} 'addClasses' with classes {}\", o, c);" +
                  " o.addClasses(c);" +
                " }" +
              " }" +
              " Set applicationClasses = getApplicationClasses(c);  " +
              " LoggerFactory.getLogger(\"Jersey2\").info(\"getApplicationClasses {} {}\", this, applicationClasses);" +
              " if (!applicationClasses.isEmpty()) {" +
                " Iterator itr = applicationClasses.iterator();" +
                " while (itr.hasNext()) {" +
                  " Class clazz = (Class)itr.next();" +
                  " if (jrGetRegistry().getRegistrationsByContextAndClass(ctx, clazz).isEmpty() ) {" +
                      " LoggerFactory.getLogger(\"Jersey2\").info(\"New Application class '{}' found in context '{}'\", clazz, ctx);" +
                      " Set s = new HashSet();" +
                      " s.addAll(c);" +
                      " s.removeAll(applicationClasses);" +
                      " s.add(clazz);" +

                      " " + onStartupMethod.getName() + "(s, (ServletContext)ctx);" +
                  " }" +
                " }" +
              " }" +
            "}",
            ctClass));

    // record config, mapping and servlet registration in the builder after the original calls
    ExprEditor addToMap = new ExprEditor() {
      // Used only on the copies below, where the local jrBuilder already holds the builder passed
      // as the last argument.
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("forApplicationClass".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);jrBuilder.config($_);");
        } else if (m.getMethodName().equals("addMapping")) {
          // Only the first pattern of the addMapping array is recorded, while the original call
          // still receives all of them.
          m.replace(
              "$_ = $proceed($$);" +
              "_log.info(\"Mapping remembered: '{}' -> '{}'\", new Object[] {jrBuilder.getApplicationClass(), $1[0] });" +
              "jrBuilder.mapping($1[0]);");
        } else if (m.getMethodName().equals("addServlet")) {
          m.replace(
              "$_ = $proceed($$);" +
              "jrBuilder " +
                "  .servletRegistration($_)" +
                "  .servletName(((ServletRegistration)$_).getName());");
        }
      }
    };

    // register servlet instance builder
    CtMethod addServlet = ctClass.getDeclaredMethod("addServletWithApplication");
    // The copy keeps the original code but gains a trailing builder parameter, so callers keep the
    // original signature while its body is replaced below.
    CtMethod jrAddServlet = CtNewMethod.copy(addServlet, "__jrAddServletWithApplication", ctClass, null);
    boolean hasReturnAdd = (jrAddServlet.getReturnType() != CtClass.voidType);
    jrAddServlet.addParameter(cp.get(JrJaxRsServletBuilder.class.getName()));
    ctClass.addMethod(jrAddServlet);

    // The builder is started from the first two arguments, the copy runs with all original
    // arguments plus the builder, and registration happens only after it returns. By then the
    // edited calls have filled in config, mapping and registration.
    addServlet.setBody("{" +
          JrJaxRsServletBuilder.class.getName() + " builder = " + JrJaxRsServletRegistry.class.getName() + ".registrationBuilder(); " +
          " builder " +
          "   .servletContext($1) " +
          "   .applicationClass($2);" +
          (hasReturnAdd ? jrAddServlet.getReturnType().getName() + " result = " : "") +
          " __jrAddServletWithApplication($$, builder); " +
          " builder.jerseyBuildAndRegister(\"JERSEY2\");" +
          (hasReturnAdd ? "return result;" : "") +
        "}");

    // $4 is the appended builder, which assumes the original takes exactly three parameters. The
    // local must be declared before insertBefore assigns it and before instrument inserts code
    // that reads it.
    jrAddServlet.addLocalVariable("jrBuilder", cp.get(JrJaxRsServletBuilder.class.getName()));
    jrAddServlet.insertBefore("jrBuilder = $4;");
    jrAddServlet.instrument(addToMap);

    // configure existing registration builder
    CtMethod addServletExisting = ctClass.getDeclaredMethod("addServletWithExistingRegistration");
    // Same split for an existing registration, whose servlet name is taken from the second
    // argument and application class from the third before the copy runs.
    CtMethod jrAddServletExisting = CtNewMethod.copy(addServletExisting, "__jrAddServletWithExistingRegistration", ctClass, null);
    boolean hasReturnExisting = (jrAddServletExisting.getReturnType() != CtClass.voidType);
    jrAddServletExisting.addParameter(cp.get(JrJaxRsServletBuilder.class.getName()));
    ctClass.addMethod(jrAddServletExisting);

    addServletExisting.setBody("{" +
          JrJaxRsServletBuilder.class.getName() + " builder = " + JrJaxRsServletRegistry.class.getName() + ".registrationBuilder(); " +
          " builder " +
          "   .servletContext($1) " +
          "   .servletRegistration($2) " +
          "   .servletName(((ServletRegistration)$2).getName()) " +
          "   .applicationClass($3);" +
          (hasReturnExisting ? addServletExisting.getReturnType().getName() + " result = " : "") +
          " __jrAddServletWithExistingRegistration($$, builder); " +
          " builder.jerseyBuildAndRegister(\"JERSEY2\");" +
          (hasReturnExisting ? "return result;" : "") +
        "}");

    jrAddServletExisting.addLocalVariable("jrBuilder", cp.get(JrJaxRsServletBuilder.class.getName()));
    // The original takes four parameters here, so the appended builder is $5.
    jrAddServletExisting.insertBefore("jrBuilder = $5;");
    jrAddServletExisting.instrument(addToMap);
  }
}
