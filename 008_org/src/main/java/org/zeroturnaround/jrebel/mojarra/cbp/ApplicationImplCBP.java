/*
 * Adds an unsubscribeEventListeners method to Mojarra's ApplicationImpl and makes it implement
 * JrApplication, but only when the class declares getListeners. The added method fetches the
 * listener set for each of twelve system event types with a null source and clears every set that
 * comes back non-null. When getListeners is absent, process returns before touching the class, so
 * neither the interface nor the method is added.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import com.sun.faces.application.JrApplication;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationImplCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the generated source name Set and the event classes without package
        // qualifiers.
        cp.importPackage("javax.faces.application");
        cp.importPackage("javax.faces.event");
        cp.importPackage("java.util");

        String methodName = "getListeners";
        try {
            // Looked up by name only, so any declared getListeners overload satisfies the check.
            ctClass.getDeclaredMethod(methodName);
        } catch (NotFoundException e) {
            // A missing getListeners is logged at trace level as a sign of JSF 1.2 and processing
            // ends here.
            LOG.trace("Field '" + methodName + "' not found, apparently JSF version is 1.2");
            return;
        }

        // Interface and method are added together, so a class patched here and cast to
        // JrApplication has unsubscribeEventListeners.
        ctClass.addInterface(cp.get(JrApplication.class.getName()));
        // Each event type repeats the same three steps: fetch with a null source, skip when null,
        // clear; adding another type means adding another such block whose class resolves through
        // the javax.faces.event import.
        ctClass.addMethod(CtNewMethod.make("public void unsubscribeEventListeners() {" +
            "  Set listeners = getListeners(PostAddToViewEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PostConstructViewMapEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PostRestoreStateEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PostValidateEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PreDestroyViewMapEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PreRemoveFromViewEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PreRenderComponentEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PreRenderViewEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PreValidateEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PreDestroyApplicationEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(PostConstructApplicationEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "  listeners = getListeners(ExceptionQueuedEvent.class, null);" +
            "  if (listeners != null) {" +
            "    listeners.clear();" +
            "  }" +
            "}", ctClass));
    }
}
