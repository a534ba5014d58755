/*
 * Gives kotlin-reflect's reflection factory class a static listener that clears kotlin-reflect
 * caches on class reload. process adds a static final field and appends to the static initializer
 * a call to registerCel with the class itself. registerCel picks a clearing strategy, registers
 * the listener's weak form with ReloaderFactory and returns the listener, which the field then
 * holds.
 */
package org.zeroturnaround.javarebel.integration.kotlin;

import java.lang.reflect.Method;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class ReflectionFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor  {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");

        // The field holds the returned listener for as long as the class is loaded, while
        // ReloaderFactory gets only listener.weak; the field is null if registerCel failed.
        ctClass.addField(CtField.make("private static final ClassEventListener jrCel;", ctClass));

        // makeClassInitializer uses the existing static initializer or creates one; Class#method
        // is Javassist's syntax for a static call.
        ctClass.makeClassInitializer().insertAfter(
            "{ " +
                "  jrCel = " + ReflectionFactoryImplCBP.class.getName() + "#registerCel(" + ctClass.getName() + ".class);" +
                "}"
        );
    }

    public static ClassEventListener registerCel(final Class<?> kclass) {
        try {
            // Classes from the bootstrap loader report a null loader, so the system class loader
            // is used to look up the kotlin-reflect internals.
            ClassLoader classLoader = kclass.getClassLoader() != null ? kclass.getClassLoader() : MiscUtil.getSystemClassLoader();

            // newer kotlin-reflect exposes clearCaches directly
            final Method clearCaches = ReflectionUtil.getDeclaredMethod(kclass, "clearCaches");
            ClassEventListenerAdapter listener;
            // When clearCaches is declared on the class, the listener calls it statically on every
            // class event, whichever class was reloaded.
            if (clearCaches != null) {

                listener = new ClassEventListenerAdapter(ClassEventListener.PRIORITY_CORE) {
                    @Override
                    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
                        clearCaches.invoke(null);
                    }
                };

            }
            else {
                // KClassCacheKt.K_CLASS_CACHE = HashPMap.empty()
                // ModuleByClassLoaderKt.moduleByClassLoader.clear()

                final Class<?> cacheKtClass = Class.forName("kotlin.reflect.jvm.internal.KClassCacheKt", false, classLoader);
                // Classes are looked up without initializing them. The empty method and the
                // moduleByClassLoader map are resolved once here, so each event only resets
                // K_CLASS_CACHE to a fresh empty HashPMap and clears the map.
                final Class<?> hashPMapClass = Class.forName("kotlin.reflect.jvm.internal.pcollections.HashPMap", false, classLoader);
                final Class<?> moduleKtClass = Class.forName("kotlin.reflect.jvm.internal.ModuleByClassLoaderKt", false, classLoader);

                final Method empty = ReflectionUtil.getDeclaredMethod(hashPMapClass, "empty");
                final Map<?, ?> moduleByClassLoader = (Map<?, ?>) ReflectionUtil.getFieldValue(moduleKtClass, "moduleByClassLoader");
                listener = new ClassEventListenerAdapter(ClassEventListener.PRIORITY_CORE) {
                    @Override
                    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
                        ReflectionUtil.setFieldValue(null, cacheKtClass, "K_CLASS_CACHE", empty.invoke(null));
                        moduleByClassLoader.clear();
                    }
                };
            }

            // Registration happens only after one of the two branches has built the listener; a
            // missing class makes Class.forName throw, and the catch block then logs the error so
            // registerCel returns null.
            ReloaderFactory.getInstance().addClassReloadListener(listener.weak);
            return listener;
        } catch (Exception e) {
            LoggerFactory.getInstance().error("Setting up clean on ReflectionFactoryImpl failed with: " + e.getMessage(), e);
        }
        return null;
    }


}
