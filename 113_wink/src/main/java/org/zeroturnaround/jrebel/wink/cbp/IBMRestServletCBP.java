/*
 * Rewrites the IBM REST servlet so it can react to changed JAX-RS classes, choosing one of two
 * patches by the target's shape. process adds a marker field to make a repeat run a no-op, then
 * adds JrRestServlet and a static logger. It then branches: a class declaring scannedClasses gets
 * patchWas, and one without it gets patchLiberty. The WAS path compares scanned class sets and
 * forces a context reload, while the Liberty path registers the servlet as a request listener that
 * recreates the endpoint after the endpoint reports a reload.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrIBMRestServlet;
import org.apache.wink.server.internal.JrRestServlet;
import org.apache.wink.server.internal.WinkHelper;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class IBMRestServletCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
        // Adding the marker field throws DuplicateMemberException when it already exists, which
        // serves as the already-processed signal, so interfaces and methods are never added twice.
        try {
            clazz.addField(CtField.make("private boolean __processed;", clazz));
        } catch (DuplicateMemberException e) {
            // class was already processed
            return;
        }

        clazz.addInterface(cp.get(JrRestServlet.class.getName()));

        // These package imports let the injected source below use Set, Logger, LoggerFactory and
        // the Wink helper types unqualified.
        cp.importPackage("java.util");
        cp.importPackage("com.ibm.ws.webcontainer.webapp");
        cp.importPackage("java.io");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.apache.wink.server.internal");

        clazz.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Apache-Wink\");", clazz));

        // WAS has the scannedClasses field, Liberty doesn't
        try {
            // getDeclaredField throws NotFoundException instead of returning null, so the catch
            // block is the Liberty branch.
            clazz.getDeclaredField("scannedClasses");
            patchWas(cp, clazz);
        } catch (NotFoundException e) {
            patchLiberty(cp, clazz);
        }
    }

    /**
     * Makes the servlet a RequestListener: rawRequest always returns false, requestFinally does
     * nothing, and beforeRequest calls checkAndReload. checkAndReload asks the endpoint, cast to
     * JrJaxRsWebEndpoint, whether it was reloaded, and if so destroys and re-inits it. Because
     * isReloaded clears its flag as it reads it, each rescan recreates the endpoint once. Which
     * init overload is emitted depends on whether the target declares providerFactoryService.
     */
    private void patchLiberty(ClassPool cp, CtClass clazz) throws CannotCompileException, NotFoundException {
        cp.importPackage("com.ibm.wsspi.webcontainer.servlet");

        // stubs for RequestListener; beforeRequest() does the actual work
        clazz.addMethod(CtNewMethod.make("public boolean rawRequest(Object context, Object request, Object response) {" +
                        "  return false;" +
                        "}", clazz));
        clazz.addMethod(CtNewMethod.make("public void requestFinally() {" +
                        "  }",
                clazz));
        clazz.addMethod(CtNewMethod.make("public int priority() {" +
                        "  return 0;" +
                        "}"
                , clazz));
        clazz.addInterface(cp.get("org.zeroturnaround.javarebel.RequestListener"));

        clazz.addMethod(CtNewMethod.make(
                        "public void checkAndReload() {" +
                        "  if (((JrJaxRsWebEndpoint)this.endpoint).isReloaded()) {" +
                        "    jrLogger.info(\"Endpoint reloaded, recreate\");" +
                        "    this.endpoint.destroy();" +
                        (JavassistUtil.hasDeclaredField(clazz, "providerFactoryService")
                                ? "    this.endpoint.init(getServletConfig(), this.providerFactoryService);"
                                : "    this.endpoint.init(getServletConfig());") +
                        "  }" +
                        "}",
                clazz));
        clazz.addMethod(CtNewMethod.make("public void beforeRequest() {" +
                        "  checkAndReload();" +
                        "}"
                , clazz));

        // insertAfter places the listener registration at init's normal exit, with $0 as this,
        // when the servlet context is available to cast to RebelServletContext.
        CtMethod ctInit = clazz.getDeclaredMethod("init");
        ctInit.insertAfter("RequestIntegrationFactory.getInstance().addRequestListener((RebelServletContext) $0.getServletContext(), $0);");

    }

    /**
     * Adds updateScannedClasses, which replaces the contents of scannedClasses and forces a reload
     * only when the new set differs in size or members. For example, old {A,B} and new {A,B}
     * change nothing, while new {A,C} triggers clear, addAll and WinkHelper.forceReload. A null
     * scannedClasses skips both the comparison and the reload.
     */
    private void patchWas(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
        clazz.addMethod(CtNewMethod.make(
                        "public void updateScannedClasses(Set classes) {" +
                        "  if (scannedClasses != null && (classes.size() != scannedClasses.size() || !scannedClasses.containsAll(classes))) {" +
                        "    jrLogger.info(\"Classes changed new: {} old: {}\", classes, scannedClasses);" +
                        "    scannedClasses.clear();" +
                        "    scannedClasses.addAll(classes);" +
                        "    " + WinkHelper.class.getName() + ".forceReload(getServletContext());" +
                        "  }" +
                        "}",
                clazz));

        // JrIBMRestServlet is the type the container initializer checks with instanceof before it
        // calls updateScannedClasses.
        clazz.addInterface(cp.get(JrIBMRestServlet.class.getName()));

        CtMethod m = JavassistUtil.getDeclaredMethod(clazz, "service");
        if (m != null) m.insertBefore("checkAndReload();");

    }

}
