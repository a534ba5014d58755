package org.zeroturnaround.jrebel.mojarra.cbp;

import static org.zeroturnaround.jrebel.mojarra.MojarraPlugin.PRODUCT_PREFIX_MOJARRA;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Mojarra's AnnotationManager caches the annotation handlers found on each class. The manager is
 * made a reload listener that drops a class's cached handlers when the class is reloaded, so its
 * changed annotations are read again. As in BeanManagerCBP, the listener is held weakly.
 */
public class AnnotationManagerCBP extends JavassistClassBytecodeProcessor {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix(PRODUCT_PREFIX_MOJARRA);

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.zeroturnaround.javarebel");

        String fieldName = "cache";
        try {
            ctClass.getDeclaredField(fieldName);
        } catch (NotFoundException e) {
            LOG.log("Field '" + fieldName + "' not found, annotation handlers are not refreshed");
            return;
        }

        ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
        ctClass.addMethod(CtNewMethod.make(
            "public int priority() {  return ClassEventListener.PRIORITY_WEB;}", ctClass));
        ctClass.addMethod(CtNewMethod.make(
            "public void onClassEvent(int eventType, Class clazz) {" +
            "  if (eventType == ClassEventListener.EVENT_RELOADED && cache != null) {" +
            "    cache.remove(clazz);" +
            "  }" +
            "}", ctClass));

        CtConstructor[] constructors = ctClass.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
        }
    }
}
