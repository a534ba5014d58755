/*
 * Rewrites the JAX-RS servlet container initializer so that class changes flow back into the IBM
 * REST servlet and its URL mapping. After the same marker-field guard the servlet processor uses,
 * it implements RebelServletContainerInitializer with an onReload that runs in two steps. First it
 * pushes the union of provider and path classes to updateScannedClasses, then it recomputes the
 * URL pattern and rewrites the servlet mapping when the registration lacks that pattern.
 * registerApplication is instrumented to remember the servlet instance and application class at
 * construction, and to flag the context after addMapping; onReload reads this state back through
 * IBMRestUtil.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.IBMRestUtil;
import org.apache.wink.server.internal.JrIBMRestServlet;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

public class JAXRSServletContainerInitializerCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
        // A second run returns here, before any interface or method could be added twice.
        try {
            clazz.addField(CtField.make("private boolean __processed;", clazz));
        } catch (DuplicateMemberException e) {
            // class was already processed
            return;
        }

        cp.importPackage("java.util");
        cp.importPackage("javax.servlet");
        cp.importPackage("com.ibm.wsspi.webcontainer.webapp");
        cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        // onReload receives the changed class set and a context that it casts to ServletContext.
        // Step one runs only when the remembered servlet implements JrIBMRestServlet and already
        // has a ServletConfig, that is, once it has been initialized. getProviderClasses,
        // getPathClasses and getURLPattern are called unqualified, so they must exist on the
        // target class.
        clazz.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));
        clazz.addMethod(CtNewMethod.make(
                "public void onReload(Set classes, RebelServletContext ctx) {" +
                    "  ServletContext servletContext = (ServletContext) ctx;" +
                    // 1) Reload application classes
                    "  Servlet __restServlet = (Servlet) " + IBMRestUtil.class.getName() + ".getIBMRestServlet(servletContext);" +
                    "  if (__restServlet instanceof " + JrIBMRestServlet.class.getName() + " && __restServlet.getServletConfig() != null) {" +
                    "    Set providerClasses = getProviderClasses(classes);" +
                    "    Set pathClasses = getPathClasses(classes);" +
                    "    Set defaultAppClasses = new HashSet();" +
                    "    defaultAppClasses.addAll(pathClasses);" +
                    "    defaultAppClasses.addAll(providerClasses);" +
                    "    ((" + JrIBMRestServlet.class.getName() + ") __restServlet).updateScannedClasses(defaultAppClasses);" +
                    "  }" +
                    // 2) Reload URL pattern
                    "  if (__restServlet != null && " + IBMRestUtil.class.getName() + ".canChangeMapping(servletContext)) {" +
                    "    Class applicationClassClass = " + IBMRestUtil.class.getName() + ".getIBMRestApplicationClass(servletContext);" +
                    "    String servletName = null;" +
                    "    if (applicationClassClass == null) {" +
                    "      servletName = javax.ws.rs.core.Application.class.getName();" +
                    "    }" +
                    "    else {" +
                    "      servletName = applicationClassClass.getName();" +
                    "    }" +
                    "    ServletRegistration preexistRegistration = servletContext.getServletRegistration(servletName);" +
                    "    String pattern = getURLPattern(applicationClassClass);" +
                    "    boolean patternChanged = true;" +

                    "    if (preexistRegistration != null && preexistRegistration.getMappings().contains(pattern)) {" +
                    "      patternChanged = false;" +
                    "    }" +

                    "    if (patternChanged) {" +
                    "      ServletConfig sconf = __restServlet.getServletConfig();" +
                    "      if (sconf == null) {" +
                    "        Object webAppConfig = ((IServletContext)servletContext).getWebAppConfig();" +
                    "        sconf = (ServletConfig)ReflectionUtil.invoke(webAppConfig, \"getServletInfo\", servletName);" +
                    "      }" +
                    "      if (sconf != null)" +
                    "        ((" + WasRebelServletConfig.class.getName() + ") sconf).rebelSetMapping(pattern);" +
                    "    }" +
                    "  }" +
                    "}"
                , clazz));

        // Javassist's getDeclaredMethod throws NotFoundException when registerApplication is
        // absent, which ends processing after onReload has already been added.
        CtMethod ctRegisterApplication = clazz.getDeclaredMethod("registerApplication");
        ctRegisterApplication.instrument(new ExprEditor() {
            @Override
            public void edit(NewExpr e) throws CannotCompileException {
                // Each construction of the servlet class still proceeds, and its result is passed
                // together with registerApplication's servletContext and applicationClassClass
                // locals to rememberIBMRestServlet; those local names must exist for the
                // replacement to compile.
                if ("com.ibm.websphere.jaxrs.server.IBMRestServlet".equals(e.getClassName())) {
                    e.replace("$_ = $proceed($$);" +
                            IBMRestUtil.class.getName() + ".rememberIBMRestServlet(servletContext, $_, applicationClassClass);");
                }
            }

            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // This matches any call named addMapping, whatever its declaring class, and flags
                // the context only after the call returns.
                if ("addMapping".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            IBMRestUtil.class.getName() + ".setCanChangeMapping(servletContext);");
                }
            }
        });

    }

}
