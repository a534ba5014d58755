/*
 * Holds the bytecode of a CGLIB proxy class as a reloadable resource and regenerates it from its
 * generator once a refresh is requested. defineReloadableClass is the entry point: it builds the
 * resource, whose constructor loads the generator's dependent classes and binds the generator to
 * the loader. It then defines the class through the integration, registers it for reinit on
 * reload, and initializes it if asked. After that, requestRefresh marks the bytes stale, and the
 * next getBytes calls checkBytes. checkBytes asks the generator for new bytes under the context
 * class loader captured at construction and replaces the stored bytes only when they differ.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.util.BytecodeResource;
import org.zeroturnaround.javarebel.util.SensitiveResource;

/**
 * A resource holding the bytecode of a CGLIB proxy class.
 * It is identified by class name and regenerates the bytecode on request.
 */
public class CglibBytecodeResource extends BytecodeResource implements SensitiveResource {

    private static final Logger log = LoggerFactory.getLogger("CgLib");

    /**
     * Held weakly, so this resource does not keep the generator from being garbage collected; once
     * it is collected, checkBytes does nothing.
     */
    private final WeakReference<JrAbstractClassGenerator> generator;
    private final WeakReference<ClassLoader> contextClassLoader;
    private final String className;
    /**
     * Stays true until defineReloadableClass gets past class initialization; while it is true,
     * getBytes never regenerates.
     */
    private boolean initializing = true;
    /**
     * Set by requestRefresh and cleared by every getBytes call, so a refresh requested while still
     * initializing is dropped.
     */
    private boolean requiresNewBytes = false;

    private CglibBytecodeResource(JrAbstractClassGenerator generator, ClassLoader loader, byte[] bytes, String className) throws ClassNotFoundException {
        super("/CglibProxy/" + className, bytes);
        this.generator = new WeakReference<JrAbstractClassGenerator>(generator);
        // store context classloader to be used during regeneration
        this.contextClassLoader = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
        this.className = className;

        // A ClassNotFoundException here escapes the constructor and is caught in
        // defineReloadableClass, which then returns null.
        Class<?>[] dependent = generator.jrFindDependentClasses();
        if (dependent != null) {
            /* for side-effects by classloading */
            for (Class<?> c : dependent) {
                // Passing false loads each dependent class through the target loader without
                // running its static initializers.
                Class.forName(c.getName(), false, loader);
            }

            // bind the generator to the class loader
            IntegrationFactory.getInstance().bindToClassLoader(loader, generator);
        }
    }

    /**
     * Returns the defined class, or null when definition fails. The class is defined with
     * initialize false, and static init only happens in the explicit forName below, when
     * initialize is true.
     */
    public static Class<?> defineReloadableClass(JrAbstractClassGenerator generator, ClassLoader loader, String name, byte[] bytes, ProtectionDomain domain, boolean initialize) {
        StopWatch watch = log.createStopWatch("CglibBytecodeResource#defineReloadableClass");
        Class<?> defined = null;
        try {
            CglibBytecodeResource rs = new CglibBytecodeResource(generator, loader, bytes, name);

            defined = IntegrationFactory.getInstance().defineReloadableClass(loader, name, rs, domain, false);

            if (defined != null) {
                ReloaderFactory.getInstance().reinitOnReload(defined);

                log.info("Registering class '{}'", defined.getName());
                if (generator instanceof JrFastClassGenerator) {
                    ((JrFastClassGenerator) generator).jrRegisterProxy(defined);
                }
                // initialize the class only if the caller asked for it
                if (initialize) {
                    Class.forName(name, true, loader);
                }
                // we have passed class init so we can update resource to be self-maintaining
                rs.initializing = false;
            } else {
                log.info("Could not define reloadable class '{}'", name);
            }
        } catch (Throwable e) {
            log.error("Could not define reloadable class '{}'", name, e);
            return defined;
        } finally {
            watch.stop();
        }
        return defined;
    }

    @Override
    public void requestRefresh() {
        requiresNewBytes = true;
    }

    @Override
    public byte[] getBytes() {
        // Both conditions must hold: the class has passed initialization and a refresh was
        // requested since the last call.
        if (!initializing && requiresNewBytes) {
            checkBytes();
        }
        requiresNewBytes = false;
        return super.getBytes();
    }

    @Override
    public long lastModified() {
        // Returns a constant, so changes are signalled only through requestRefresh, never through
        // a timestamp.
        return 1;
    }

    private void checkBytes() {
        JrAbstractClassGenerator g = generator.get();
        if (g != null) {
            StopWatch watch = log.createStopWatch("CglibBytecodeResource#checkBytes");

            log.info("Regenerating class '{}'", className);

            ClassLoader context = MiscUtil.getContextClassLoader();
            // The generator runs under the context loader captured when the resource was created,
            // and the caller's loader is restored in finally.
            MiscUtil.setContextClassLoader(contextClassLoader.get());
            try {
                byte[] newBytes = g.jrGetBytes(className);
                // A null result or identical bytes leaves the stored bytecode untouched; only
                // different bytes replace it.
                if (newBytes != null && !Arrays.equals(super.getBytes(), newBytes)) {
                    setBytes(newBytes);
                    log.info("Regenerated class '{}'", className);
                } else {
                    log.info("Regenerated same class '{}'", className);
                }
            } catch (Throwable e) {
                // Any failure from the generator is logged, and the previous bytes stay in use.
                log.error("Regenerating of '{}' failed with: {}", className, e.getMessage(), e);
            } finally {
                MiscUtil.setContextClassLoader(context);
                watch.stop();
            }
        }
    }
}
