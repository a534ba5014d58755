/*
 * Runs as a JVM shutdown hook, which JRebelAgent registers only when logging is enabled. It walks
 * every class that the shared instrumentation reports as loaded and skips JVM internals, agent
 * classes, versioned classes and classes from excluded loaders. For each remaining class it checks
 * whether instrumentation added a constructor that takes a VersionedObject. It logs a warning for
 * final classes that have no module, for classes whose loader runtime was destroyed, and for
 * classes that lack the constructor.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ClassLoaderFilter2;
import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.Modifier;

// reports loaded classes that were not instrumented
final class InstrumentationAuditThread extends Thread {
    final RebelLogger logger;

    InstrumentationAuditThread(RebelLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        for (Class<?> c : JRebelAgent.instrumentation.getAllLoadedClasses()) {
            // The skip test covers null entries, Object, interfaces, arrays and primitives. It
            // also skips reflection, tool and method-type internals, agent classes from the
            // bootstrap loader (null class loader), internal names (checked in slash form), names
            // with the CA suffix, VersionedObject subclasses and excluded loaders.
            if (c == null || c == Object.class || c.isInterface() || c.isArray() || c.isPrimitive() ||
                    c.getName().startsWith("sun.reflect.") || c.getName().startsWith("com.sun.tools.") ||
                    c.getName().startsWith("java.lang.invoke.MethodTypeForm") ||
                    c.getName().startsWith("java.lang.invoke.MethodType") ||
                    c.getName().startsWith("java.lang.invoke.MemberName") ||
                    // skip agent classes loaded by the bootstrap loader
                    ((c.getClassLoader() == null) && (c.getName().startsWith("com.talnolio.") ||
                            c.getName().startsWith("org.zeroturnaround.javarebel.integration.util"))) ||
                    ClassFilter2.isInternalClass(c.getName().replace('.', '/')) || MethodNames.hasCaSuffix(c.getName()) ||
                    c.getSuperclass() == VersionedObject.class || ClassLoaderFilter2.isExcluded(c.getClassLoader()) ||
                    VersionedObject.class.isAssignableFrom(c)) {
                continue;
            }
            try {
                RebelRuntime rt = ClassLoaderRegistry.getRuntime(c.getClassLoader());

                // A final class with no module, or a class whose loader runtime is already
                // destroyed, gets the "topmost" warning and is never probed for the constructor.
                if ((ModuleRegistry.getModuleForClass(c) == null && Modifier.isFinal(c.getModifiers())) ||
                        (rt != null && rt.isDestroyed())) {
                    logger.warn("topmost class in hierarchy is not instrumented " + c + " loaded with: " + c.getClassLoader());
                    continue;
                }
                // The constructor is only looked up, never called. A NoSuchMethodException means
                // the class was not instrumented. Any other Throwable, such as a linkage error, is
                // swallowed so that one bad class cannot stop the audit.
                c.getDeclaredConstructor(VersionedObject.class);
            } catch (NoSuchMethodException nse) {
                logger.warn("not instrumented " + c + " loaded with: " + c.getClassLoader() + " RM: " +
                        ModuleRegistry.getModuleForClass(c) + " Final: " + Modifier.isFinal(c.getModifiers()));
            } catch (Throwable t) {
                // ignore
            }
        }
    }
}
