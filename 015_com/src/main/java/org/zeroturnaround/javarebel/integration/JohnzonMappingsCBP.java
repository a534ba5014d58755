/*
 * Javassist processor that makes the processed class a ClassEventListener. Its generated
 * onClassEvent removes the reported class from the class's own classes field. Each new instance
 * also registers itself with the reloader.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Makes the mappings drop cached entries of reloaded classes.
 */
public class JohnzonMappingsCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        classPool.importPackage(ReloaderFactory.class.getName());
        classPool.importPackage(WeakUtil.class.getName());
        classPool.importPackage(ClassEventListener.class.getName());
        ctClass.addInterface(classPool.get(ClassEventListener.class.getName()));

        // The generated body compiles only if the target declares a field named classes that
        // accepts remove with a Class argument. It runs for every event type.
        ctClass.addMethod(CtMethod.make(
          "public void onClassEvent(int eventType, Class klass) { " +
            " classes.remove(klass);" +
            "}", ctClass));

        ctClass.addMethod(CtMethod.make(
          "public int priority() { " +
            " return 0;" +
            "}", ctClass));

        CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
        for (final CtConstructor ctConstructor : ctConstructors) {
            // Only constructors that call super get the registration; constructors delegating to
            // this(...) are skipped, so each instance registers once.
            if (ctConstructor.callsSuper()) {
                // The instance is wrapped by WeakUtil.weakCEL before it is added as a reload
                // listener.
                ctConstructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
            }
        }
    }

}
