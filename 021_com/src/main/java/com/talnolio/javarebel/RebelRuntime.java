/*
 * Runs reloadable classes for one class loader. It decides which classes are managed, has the
 * loader's RebelRuntimeHost define them, watches their resources for changes and reloads their
 * descriptors. getResourceMonitor caches either a ResourceWatcher or a "missing" mark for each
 * class name, and loadReloadableClass, getReloadableClassURL and checkAndReload all rely on it.
 * Field access and static, virtual and super invocations walk a class hierarchy: reloadable
 * classes go through their ProxyInfo descriptor, and other classes go through reflection cached in
 * methodCache. A locator class generated on demand lets classes defined by the host find this
 * runtime through their loader.
 */
package com.talnolio.javarebel;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import com.talnolio.javarebel.internalsdk.InternalFactory;
import lombok.SneakyThrows;

import org.zeroturnaround.javarebel.ClassFileSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.ClassFileSourceAdapter;

/**
 * The reloading runtime.
 */
public class RebelRuntime {
    private static final RebelLogger LOG = RebelLogger.getInstance("Core");
    /**
     * Static monitor shared by every RebelRuntime of this class, so constructors wait for the
     * licence one at a time.
     */
    private static final Long lock = new Long(1L);
    public static final AccessorException NO_SUCH_METHOD = new AccessorException();

    /**
     * Maps each class name to its ResourceWatcher. getResourceMonitor fills it while holding the
     * classLoader monitor, and an entry means the class is managed.
     */
    private final Map classResourceMonitors = new HashMap();
    /**
     * Holds names already found to have no managed resource, so later lookups return null without
     * asking the source again. The constructor puts the first name in.
     */
    private final Set missingClasses = new HashSet();
    private final ClassResourceSource classResourceSource;
    /**
     * Maps slash-form class names to ProxyInfo descriptors. findDescriptor reads it and
     * putDescriptor writes it.
     */
    private final Map classDescriptors = new SegmentedHashMap();
    /**
     * Holds reflective invokers keyed by owner, method name and descriptor. The map is
     * synchronized because findMethodInvoker reads and writes it without holding the classLoader
     * monitor.
     */
    private final Map methodCache = Collections.synchronizedMap(new HashMap());

    private final String runtimeClassName;
    private final String runtimeClassDottedName;
    private final ClassLoader classLoader;

    public RebelRuntime(ClassLoader classLoader, ClassFileSource classFileSource) {
        // Wraps the ClassFileSource in an adapter so both constructors share one
        // ClassResourceSource path.
        this(classLoader, new ClassFileSourceAdapter(classFileSource));
    }

    public RebelRuntime(ClassLoader classLoader, ClassResourceSource classResourceSource) {
        System.currentTimeMillis();

        // The hash code makes the locator name specific to this runtime. For example, a hash code
        // of 12345 gives "com/talnolio/javarebel/RebelLocator$$12345".
        runtimeClassName = "com/talnolio/javarebel/RebelLocator$$" + this.hashCode();
        // The dotted form is what loadReloadableClass and getReloadableClassURL compare requested
        // names against. The slash form is the internal name used inside the generated bytecode.
        runtimeClassDottedName = runtimeClassName.replace('/', '.');

        try {
            // The licence class is marked missing from the start, so getResourceMonitor never
            // creates a monitor for it and loadReloadableClass returns null for it.
            missingClasses.add("com.talnolio.licensing.UserLicense");

            // Under the static lock, one runtime at a time waits for the agent's licence (its
            // banner and check run in LicensingManager, at its start). Setting the
            // rebel.regression system property skips the wait.
            synchronized (lock) {
                if (System.getProperty("rebel.regression") == null) {
                    LicensingManager.getLicense();
                }
            }

            // Must be assigned before the logging below, because describe() dereferences
            // classLoader.
            this.classLoader = classLoader;

            if (RebelLogger.isEnabled()) {
                RebelLogger.log("Rebel runtime under '" + describe() + "' created.");
            }

            this.classResourceSource = classResourceSource;
        } catch (Throwable t) {
            // Any failure, including one from the licence wait, goes through
            // RebelUtils.logAndRethrow and its result is thrown, so construction fails instead of
            // leaving a runtime without its loader or source.
            throw RebelUtils.logAndRethrow(t);
        }
    }

    /**
     * The rebel host of a class loader: the loader itself when it hosts a runtime, else null.
     */
    public static RebelRuntimeHost getRuntimeHost(ClassLoader loader) {
        // Only a loader that itself implements RebelRuntimeHost counts. A child of a host loader,
        // or the null bootstrap loader, gives null.
        return loader instanceof RebelRuntimeHost ? (RebelRuntimeHost) loader : null;
    }

    /**
     * The runtime of the loader that defined clazz, or null when that loader hosts none.
     */
    static RebelRuntime getRebelRuntime(Class clazz) {
        // A bootstrap class has a null loader, which getRuntimeHost maps to null, so such classes
        // have no runtime.
        RebelRuntimeHost host = getRuntimeHost(clazz.getClassLoader());
        return host == null ? null : host.getRebelRuntime();
    }

    public final boolean isReloadable(Class clazz) {
        // Asks the runtime of the class's own defining loader, so this can be true for a class
        // that belongs to another runtime.
        return findDescriptor(clazz) != null;
    }

    public final ProxyInfo findDescriptor(Class clazz) {
        // The lookup goes to the class's defining runtime, not necessarily this one. The name is
        // converted to slash form, so com.x.Foo is looked up as com/x/Foo.
        RebelRuntime runtime = getRebelRuntime(clazz);
        if (runtime == null) return null;

        return runtime.getDescriptor(clazz.getName().replace('.', '/'));
    }

    public final ProxyInfo getDescriptor(String name) {
        return (ProxyInfo) classDescriptors.get(name);
    }

    public final void putDescriptor(String name, ProxyInfo descriptor) {
        classDescriptors.put(name, descriptor);
    }

    private String describe() {
        // Combines the loader's class name with its identity hash, so two loaders of the same
        // class are told apart in the logs without calling the loader's own hashCode.
        return classLoader.getClass().getName() + "@" + System.identityHashCode(classLoader);
    }

    public final ClassLoader getClassLoader() {
        return classLoader;
    }

    public final String getRuntimeClassName() {
        return runtimeClassName;
    }

    private Resource findResource(String className) {
        // Returns null when getResourceMonitor finds the name unmanaged. Otherwise it returns the
        // watched resource.
        ResourceWatcher watcher = getResourceMonitor(className);
        return watcher == null ? null : watcher.getResource();
    }

    /**
     * Get a modification monitor for the named resource (class etc).
     * @see ResourceWatcher
     * @param key the resource name
     */

    public ResourceWatcher getResourceMonitor(final String key) {
        // PerfTimer.start may give null, so the finally block null-checks the span.
        StopWatch span = PerfTimer.start("getResourceMonitor");
        try {
            // The loader monitor guards both caches. reloadClass and newAccessor hold the same
            // monitor, so none of them interleaves with monitor creation.
            synchronized (classLoader) {
                // first check for class
                ResourceWatcher monitor = (ResourceWatcher) classResourceMonitors.get(key);
                // A cached watcher is returned first, then a cached "missing" answer, before the
                // class source is consulted.
                if (monitor != null) return monitor;
                if (missingClasses.contains(key)) return null;

                // Only names the class source can supply are candidates at all.
                Resource base = classResourceSource.getClassResource(key);
                if (base != null) {
                    // An override resource takes precedence and is watched without the
                    // managed-class check. Otherwise the base resource is used only when the
                    // configuration marks the class as managed for this loader.
                    Resource resource = OverrideClassResourceSource.getInstance().getClassResource(key);
                    if (resource == null) {
                        if (!ConfigurationFactory.getInstance().isManagedClass(classLoader, key, base)) {
                            resource = null;
                        } else {
                            resource = base;
                        }
                    }
                    if (resource != null) {
                        monitor = new ResourceWatcher(resource);
                        classResourceMonitors.put(key, monitor);
                        return monitor;
                    }
                }

                // This negative answer is cached, so a name found unmanaged once stays unmanaged
                // for the life of this runtime, even if the source or configuration changes later.
                missingClasses.add(key);
                return null;
            }
        } finally {
            if (span != null) span.stop();
        }
    }

    /**
     * Check for a class modification and issue a reload.
     */
    public static boolean checkAndReload(Class clazz) throws ClassNotFoundException {
        // Precondition: clazz was defined by a runtime host and has a resource monitor, because
        // both lookups are dereferenced directly. The key is the dotted class name, the same form
        // the other lookups use.
        RebelRuntime runtime = getRebelRuntime(clazz);
        String name = clazz.getName();
        // Returns true when a modification was seen and reloadClass was called, even if
        // reloadClass then declines to reload.
        if (runtime.getResourceMonitor(name).isModified()) {
            runtime.reloadClass(name);
            return true;
        }
        return false;
    }

    /**
     * Reloads the class descriptor of the named class.
     */
    public void reloadClass(final String className) throws ClassNotFoundException {
        // Holding the loader monitor, the same one getResourceMonitor and newAccessor take, keeps
        // a reload from interleaving with monitor or accessor creation on this loader.
        synchronized (classLoader) {
            // The Class object is not replaced. For an already loaded class this yields the
            // existing Class, and only its descriptor is refreshed.
            Class clazz = classLoader.loadClass(className);
            ProxyInfo descriptor = findDescriptor(clazz);
            // The descriptor is left as it is when the agent's reload check refuses (as in ReloadSupport).
            if (!LicensingManager.checkReloadable(null)) return;
            RebelLogger.echo("JavaRebel: Reloading class '" + className + "'.");
            // The order matters: the descriptor rebuilds its names first, then the bean
            // introspection caches are flushed so property lookups are not served from before the
            // reload, and the listeners run last, against the refreshed state.
            descriptor.initNames();
            Introspector.flushCaches();
            SDKReloaderImpl.fireReloadListeners(clazz);
        }
    }

    @SneakyThrows
    public Class loadReloadableClass(final String name) {
        // Every return and throw below passes through the finally block, which calls stopLoading
        // to match this call.
        LoadingState.startLoading();
        try {
            if (RebelLogger.isEnabled()) {
                RebelLogger.log(describe() + " searching for class '" + name + "'.");
            }

            // special "pseudoclass"

            if (name.equals(runtimeClassDottedName)) {
                // Only this runtime's exact locator name triggers generation. A locator of another
                // runtime has a different hash suffix, so it falls through to the resource lookup
                // and is reported as not found.
                RebelRuntime runtime = this;

                byte[] bytes;

                // The writer is created with flags 0, and the stack and local sizes are supplied
                // by hand in the visitMaxs calls below.
                ClassWriter gencls = new ClassWriter(0);
                // Old class-file version V1_2 needs no stack map frames for the hand-written jumps
                // in <clinit>. The superclass is Object.
                gencls.visit(Opcodes.V1_2, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, runtime.runtimeClassName, null, "java/lang/Object", null);
                gencls.visitSource("RebelLocator.java", null);

                FieldVisitor fw;

                // ---- fields ----

                fw = gencls.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                        "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RebelRuntime.class), null, null);
                // REBEL_RUNTIME is public static final and is assigned exactly once, in the
                // generated <clinit>.
                fw.visitEnd();

                // class$0 holds the locator's own Class, which <clinit> fills on first use by
                // calling Class.forName on its own name.
                fw = gencls.visitField(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                        "class$0", "Ljava/lang/Class;", null, null);
                fw.visitEnd();

                // ---- methods ----

                MethodVisitor clinit = gencls.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, "<clinit>", "()V", null, null);
                clinit.visitCode();

                Label ls0 = new Label();
                Label le0 = new Label();
                Label lh0 = new Label();

                // Only the forName call between ls0 and le0 is guarded. A ClassNotFoundException
                // thrown there lands at lh0.
                clinit.visitTryCatchBlock(ls0, le0, lh0, "java/lang/ClassNotFoundException");

                Label be0 = new Label();
                clinit.visitLabel(be0);
                clinit.visitLineNumber(9, be0);

                // Stack: class$0 is loaded and duplicated. If it is non-null, control jumps to en
                // with one copy left on the stack.
                clinit.visitFieldInsn(Opcodes.GETSTATIC, runtime.runtimeClassName, "class$0", "Ljava/lang/Class;");
                clinit.visitInsn(Opcodes.DUP);

                Label en = new Label();
                clinit.visitJumpInsn(Opcodes.IFNONNULL, en);

                // On null, the duplicate is dropped and Class.forName is called on the locator's
                // own dotted name.
                clinit.visitInsn(Opcodes.POP);

                clinit.visitLabel(ls0);
                clinit.visitLdcInsn(runtime.runtimeClassName.replace('/', '.'));
                clinit.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
                clinit.visitLabel(le0);

                // The result is stored in class$0 while one copy stays on the stack, so en is
                // reached with the Class on top along both paths.
                clinit.visitInsn(Opcodes.DUP);
                clinit.visitFieldInsn(Opcodes.PUTSTATIC, runtime.runtimeClassName, "class$0", "Ljava/lang/Class;");
                clinit.visitJumpInsn(Opcodes.GOTO, en);

                clinit.visitLabel(lh0);
                // The handler starts with the exception e on the stack. NEW gives [e, ref], DUP_X1
                // gives [ref, e, ref], SWAP gives [ref, ref, e], and getMessage gives [ref, ref,
                // msg]. The constructor consumes ref and msg, leaving one ref for ATHROW.
                clinit.visitTypeInsn(Opcodes.NEW, "java/lang/NoClassDefFoundError");
                clinit.visitInsn(Opcodes.DUP_X1);
                clinit.visitInsn(Opcodes.SWAP);
                clinit.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");
                clinit.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");
                clinit.visitInsn(Opcodes.ATHROW);

                // The generated class finds its runtime through its own defining loader. The chain
                // is getClassLoader, then RebelRuntime.getRuntimeHost, then getRebelRuntime, and the
                // result is stored in REBEL_RUNTIME. The class must therefore be defined by the
                // rebel loader that hosts this runtime.
                clinit.visitLabel(en);
                clinit.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
                clinit.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(RebelRuntime.class), "getRuntimeHost", "(Ljava/lang/ClassLoader;)" + TypeDescriptor.getDescriptor(RebelRuntimeHost.class));
                clinit.visitMethodInsn(Opcodes.INVOKEINTERFACE, TypeDescriptor.getInternalName(RebelRuntimeHost.class), "getRebelRuntime", "()" + TypeDescriptor.getDescriptor(RebelRuntime.class));
                clinit.visitFieldInsn(Opcodes.PUTSTATIC, runtime.runtimeClassName, "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RebelRuntime.class));

                Label be1 = new Label();
                clinit.visitLabel(be1);
                clinit.visitLineNumber(5, be1);

                clinit.visitInsn(Opcodes.RETURN);

                // A stack depth of 3 is reached in the handler, at [ref, ref, e]. The static
                // initializer uses no locals.
                clinit.visitMaxs(3, 0);
                clinit.visitEnd();

                // A public no-arg constructor that only calls Object's constructor.
                MethodVisitor init = gencls.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "<init>", "()V", null, null);
                init.visitCode();

                Label ls1 = new Label();
                init.visitLabel(ls1);
                init.visitLineNumber(6, ls1);

                init.visitVarInsn(Opcodes.ALOAD, 0);
                init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
                init.visitInsn(Opcodes.RETURN);

                Label le1 = new Label();
                init.visitLabel(le1);

                init.visitLocalVariable("this", "L" + runtime.runtimeClassName + ";", null, ls1, le1, 0);
                // One local, this in slot 0, spans the whole body. A stack of 1 is enough for the
                // single ALOAD.
                init.visitMaxs(1, 1);
                init.visitEnd();

                gencls.visitEnd();

                bytes = gencls.toByteArray();
                // The host of this runtime's own loader defines the class, which the generated
                // <clinit> relies on to find this runtime. So classLoader must be a
                // RebelRuntimeHost here.
                return getRuntimeHost(classLoader).defineRebelClass(runtime.runtimeClassName.replace('/', '.'), bytes);
            }

            // The accessor, interface and method proxies ("$$A$", "$$I", "$$M$") of the older
            // instrumentation are not made here: the agent instruments and reloads the classes that
            // this runtime defines (see the define below), so no descriptor asks for them.

            // check whether we have a resource for the described class
            Resource resource = findResource(name);
            // A non-null resource means getResourceMonitor accepted the name as managed. The
            // watcher created for it is the one checkAndReload later queries.
            if (resource != null) {
                // let's load an instrumented class
                Resource resource0 = resource;
                String name0 = name;
                RebelRuntime runtime = this;

                StopWatch span = PerfTimer.start("loadProxy");
                if (RebelLogger.isEnabled()) {
                    RebelLogger.log(runtime.describe() + " loading instrumented class '" + name0 + "' from  '" + resource0 + "'.");
                }

                // Defined by the host after the managed class processors; the agent instruments the
                // class as the host defines it.
                byte[] bytes = SDKIntegrationImpl.processManagedClass(runtime.classLoader, name0, resource0.getBytes());
                // The processed bytes, not the raw resource bytes, are what the host defines.
                Class proxyClass = getRuntimeHost(runtime.classLoader).defineRebelClass(name0, bytes);

                if (RebelLogger.isEnabled()) {
                    RebelLogger.log(runtime.describe() + " loaded instrumented class '" + name0 + "' from  '" + resource0 + "'.");
                }

                if (span != null) span.stop();

                // Load listeners fire only for plain instrumented classes, and only when the
                // rebel.class_load_notify system property is set.
                if (System.getProperty("rebel.class_load_notify") != null) {
                    SDKReloaderImpl.fireLoadListeners(proxyClass);
                }

                return proxyClass;
            }
        } catch (RebelRuntimeException e) {
            // The wrapper is unwrapped, so callers see the ClassNotFoundException itself, logged
            // once.
            LOG.error((ClassNotFoundException) e.getCause());
            throw (ClassNotFoundException) e.getCause();
        } catch (Throwable t) {
            // a ClassNotFoundException is logged and passed on as it is
            if (t instanceof ClassNotFoundException) {
                LOG.error(t);
                throw t;
            }
            // the agent's loading guard, met when its define hook loads the class being defined,
            // is passed on unlogged, as the bytecode processors pass it
            if (InternalFactory.getInstance().getClassBytecodeProcessorIntegration().isIgnoredException(t)) {
                throw t;
            }
            // Every other failure is logged, and the result of logAndRethrow is thrown.
            throw RebelUtils.logAndRethrow(t);
        } finally {
            LoadingState.stopLoading();
        }

        // Reached when the name is neither this runtime's locator nor a managed class. Null then
        // tells the caller that no reloadable class has that name.
        if (RebelLogger.isEnabled()) {
            RebelLogger.log(describe() + " not found class '" + name + "'.");
        }
        return null;
    }

    /**
     * Returns a URL only for the locator and for names carrying a proxy marker whose base class is
     * managed. A plain managed class name gets null here.
     */
    public URL getReloadableClassURL(String name) {
        if (RebelLogger.isEnabled()) {
            RebelLogger.log(describe() + " searching for URL for class '" + name + "'.");
        }

        try {
            // special "pseudoclass"

            if (name.equals(runtimeClassDottedName)) {
                if (RebelLogger.isEnabled()) {
                    RebelLogger.log(describe() + " found URL for class '" + name + "'.");
                }
                // The locator's URL is that of the RebelLocatorAnchor class file, looked up
                // through this runtime's loader.
                return classLoader.getResource(RebelLocatorAnchor.class.getName().replace('.', '/') + ".class");
            }

            // accessor class requests: their markers are recognised only for URL lookup, as
            // loadReloadableClass has no branch for them.

            if (name.endsWith("$$I")) {
                String base = name.substring(0, name.length() - "$$I".length());
                Resource resource = findResource(base.replace('/', '.'));
                if (resource != null) {
                    if (RebelLogger.isEnabled()) {
                        RebelLogger.log(describe() + " found URL for class '" + name + "'.");
                    }
                    return classLoader.getResource(base + ".class");
                }
            }

            // The base is everything before the first marker, so com/x/Foo$$A$3 gives com/x/Foo.
            // If the base is unmanaged, the name falls through to the next marker check.
            int aidx = name.indexOf("$$A$");
            if (aidx != -1) {
                String base = name.substring(0, aidx);
                Resource resource = findResource(base.replace('/', '.'));
                if (resource != null) {
                    if (RebelLogger.isEnabled()) {
                        RebelLogger.log(describe() + " found URL for class '" + name + "'.");
                    }
                    return classLoader.getResource(base + ".class");
                }
            }

            int midx = name.indexOf("$$M$");
            if (midx != -1) {
                String base = name.substring(0, midx);
                Resource resource = findResource(base.replace('/', '.'));
                if (resource != null) {
                    if (RebelLogger.isEnabled()) {
                        RebelLogger.log(describe() + " found URL for class '" + name + "'.");
                    }
                    return classLoader.getResource(base + ".class");
                }
            }

            // $$N$ is checked last. A name with no managed base under any marker ends at the null
            // below.
            int nidx = name.indexOf("$$N$");
            if (nidx != -1) {
                String base = name.substring(0, nidx);
                Resource resource = findResource(base.replace('/', '.'));
                if (resource != null) {
                    if (RebelLogger.isEnabled()) {
                        RebelLogger.log(describe() + " found URL for class '" + name + "'.");
                    }
                    return classLoader.getResource(base + ".class");
                }
            }
        } catch (Throwable t) {
            // Failures in the lookups are logged, and the result of logAndRethrow is thrown.
            throw RebelUtils.logAndRethrow(t);
        }

        if (RebelLogger.isEnabled()) {
            RebelLogger.log(describe() + " not found URL for class '" + name + "'.");
        }
        return null;
    }

    /**
     * Gets the value of the field of the target instance.
     * @param target target of the operation
     * @param className the owner of the field. Can be a supertype.
     * @param fieldName the name of the field
     * @param fieldDesc the field descriptor
     */
    public Object getFieldValue(final Object target, final String className, final String fieldName, String fieldDesc) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // Searches the owner and its supertypes in the order collectSupertypes gives and returns
        // the first match. For a field the descriptor lists, that is the entry in the target's
        // __REBEL_FIELDS__ map. Otherwise it is a declared field read by reflection.
        if (target == null) throw new NullPointerException("Target is null!");
        LoadingState.startLoading();
        StopWatch span = PerfTimer.start("getFieldValue");
        try {
            Class tmpClass = classLoader.loadClass(className.replace('/', '.'));
            LinkedList classes = ReflectionUtils.collectSupertypes(false, tmpClass);
            while (true) {
                try {
                    if (classes.size() > 0) {
                        Class clazz = (Class) classes.removeFirst();

                        if (isReloadable(clazz)) {
                            ProxyInfo proxyInfo = findDescriptor(clazz);
                            if (target != null && proxyInfo.getMethodNames().contains(fieldDesc + fieldName)) {
                                // the field is a part of the emitted field set
                                Field rebelFieldsField = clazz.getDeclaredField("__REBEL_FIELDS__");
                                rebelFieldsField.setAccessible(true);
                                // The map is read from the target instance. If it is null, the
                                // search falls through to reflection on the same class.
                                Map rebelFields = (Map) rebelFieldsField.get(target);
                                if (rebelFields != null) {
                                    Object value = rebelFields.get(fieldDesc + fieldName);
                                    // A missing map entry yields the primitive's default: false
                                    // or zero. Reference types stay null.
                                    if (value == null) {
                                        switch (TypeDescriptor.getType(fieldDesc).getSort()) {
                                            case TypeDescriptor.BOOLEAN:
                                                value = Boolean.FALSE;
                                                break;
                                            case TypeDescriptor.CHAR:
                                                value = new Character((char) 0);
                                                break;
                                            case TypeDescriptor.BYTE:
                                                value = new Byte((byte) 0);
                                                break;
                                            case TypeDescriptor.SHORT:
                                                value = new Short((short) 0);
                                                break;
                                            case TypeDescriptor.INT:
                                                value = new Integer(0);
                                                break;
                                            case TypeDescriptor.FLOAT:
                                                value = new Float(0.0f);
                                                break;
                                            case TypeDescriptor.LONG:
                                                value = new Long(0);
                                                break;
                                            case TypeDescriptor.DOUBLE:
                                                value = new Double(0.0);
                                                break;
                                        }
                                    }
                                    return value;
                                }
                            }
                        }

                        // since the class might not be a part of the emitted set, we have to use reflection
                        try {
                            // Reflection looks only at fields declared by this class. A
                            // NoSuchFieldException moves the search to the next supertype.
                            Field field = clazz.getDeclaredField(fieldName);
                            field.setAccessible(true);
                            return field.get(target);
                        } catch (NoSuchFieldException ex) {
                            // ignore, try supertypes
                        }
                        continue;
                    }
                } catch (Throwable t) {
                    // Any other failure, such as a class-load or access error, is logged with the
                    // field and owner names and rethrown unchanged.
                    RebelLogger.log("Field '" + fieldName + "' not found in class '" + className.replace('/', '.') + "'!");
                    LOG.error(t);
                    throw t;
                }
                // Reached once the supertype list is empty without a match.
                throw new NoSuchFieldException("Field '" + fieldName + "' not found in class '" + className.replace('/', '.') + "'!");
            }
        } finally {
            LoadingState.stopLoading();
            if (span != null) span.stop();
        }
    }

    /**
     * Sets the value for the field of the target instance.
     * @param target target of the operation
     * @param value the new value of the field
     * @param className the owner of the field. Can be a supertype.
     * @param fieldName the name of the field
     * @param fieldDesc the field descriptor
     */
    public void setFieldValue(final Object target, final Object value, final String className, final String fieldName, String fieldDesc) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // Mirrors getFieldValue with the same search order and key, writing where that method
        // reads. A value stored here is therefore found by getFieldValue under the same descriptor
        // and name.
        if (target == null) throw new NullPointerException("Target is null!");
        LoadingState.startLoading();
        StopWatch span = PerfTimer.start("setFieldValue");
        try {
            Class tmpClass = classLoader.loadClass(className.replace('/', '.'));
            LinkedList classes = ReflectionUtils.collectSupertypes(false, tmpClass);
            while (true) {
                try {
                    if (classes.size() > 0) {
                        Class clazz = (Class) classes.removeFirst();
                        if (isReloadable(clazz)) {
                            ProxyInfo proxyInfo = findDescriptor(clazz);
                            if (target != null && proxyInfo.getMethodNames().contains(fieldDesc + fieldName)) {
                                Field rebelFieldsField = clazz.getDeclaredField("__REBEL_FIELDS__");
                                rebelFieldsField.setAccessible(true);
                                Map rebelFields = (Map) rebelFieldsField.get(target);
                                if (rebelFields != null) {
                                    // Writing into the map under the descriptor-plus-name key
                                    // means getFieldValue reads the value back from the same
                                    // entry.
                                    rebelFields.put(fieldDesc + fieldName, value);
                                    return;
                                }
                            }
                        }

                        // not in the emitted field set; use reflection
                        try {
                            Field field = clazz.getDeclaredField(fieldName);
                            field.setAccessible(true);
                            // Reflection sets the first field of that name declared along the
                            // supertype walk. A NoSuchFieldException moves on to the next
                            // supertype.
                            field.set(target, value);
                            return;
                        } catch (NoSuchFieldException ex) {
                            // ignore, try supertypes
                        }
                        continue;
                    }
                } catch (Throwable t) {
                    RebelLogger.log("Field '" + fieldName + "' not found in class '" + className.replace('/', '.') + "'!");
                    LOG.error(t);
                    throw t;
                }
                // Reached once every supertype was tried without a map entry or a declared field.
                throw new NoSuchFieldException("Field '" + fieldName + "' not found in class '" + className.replace('/', '.') + "'!");
            }
        } finally {
            LoadingState.stopLoading();
            if (span != null) span.stop();
        }
    }

    /**
     * Precondition: desc starts with '('. The receiver becomes the first argument, so type
     * com/x/Foo and desc (I)V give (Lcom/x/Foo;I)V. The array length is type plus desc plus 2,
     * because '(', 'L' and ';' add three characters and dropping desc's own '(' removes one.
     */
    private static String prependReceiverType(final String type, final String desc) {
        final char[] cd = new char[type.length() + desc.length() + 2];
        cd[0] = '(';
        cd[1] = 'L';
        System.arraycopy(type.toCharArray(), 0, cd, 2, type.length());
        cd[2 + type.length()] = ';';
        System.arraycopy(desc.toCharArray(), 1, cd, 3 + type.length(), desc.length() - 1);
        return new String(cd);
    }

    /**
     * Retrieves a new accessor instance for the given class.
     */
    public Object newAccessor(final Class origin) {
        // Holding the loader monitor keeps this from interleaving with reloadClass. The descriptor
        // comes from origin's defining runtime.
        synchronized (classLoader) {
            ProxyInfo pi = findDescriptor(origin);
            return pi.newInstance2(classLoader);
        }
    }

    /**
     * Invokes static method on the given type.
     * @see Invocation
     * @param descriptor the method's descriptor
     */
    public Invocation invokeStatic(Object[] varargs, final String className, final String methodName, final String descriptor) throws ClassNotFoundException, NoSuchMethodException {
        // Lookup order: the descriptor's __RS__-suffixed name, then the plain name, then
        // reflection from the superclass upward.
        LoadingState.startLoading();
        StopWatch span = PerfTimer.start("invokeStatic");
        try {
            if (varargs == null) varargs = new Object[0];

            Class clazz = classLoader.loadClass(className.replace('/', '.'));

            // Any pending change to the class is reloaded before its descriptor is consulted, so
            // the lookup sees the current method set.
            checkAndReload(clazz);
            MemberHolder holder = findDescriptor(clazz).getMethodInfo(this, methodName + "__RS__", descriptor);
            if (holder == null) {
                holder = findDescriptor(clazz).getMethodInfo(this, methodName, descriptor);
            }
            if (holder != null) {
                // A static invocation has no receiver, so the target is null.
                return new Invocation(holder.instance(getRuntimeHost(classLoader)), null, varargs);
            } else {
                // otherwise, the method was (supposedly) called from some superclass, we try to get through the reflection API
                JavaType[] argTypes = JavaType.getArgumentTypes(descriptor);
                // Argument and return types are resolved through this loader, because reflection
                // matches on Class objects as well as on the name.
                Class[] argClasses = ReflectionUtils.resolveClasses(argTypes, classLoader);
                JavaType returnType = JavaType.getReturnType(descriptor);
                Class returnClass = ReflectionUtils.resolveClass(returnType, classLoader);
                // since we did not find the reloadable method on the current class, it has to be somewhere above!
                Invoker invoker = findMethodInvoker(clazz.getSuperclass(), methodName, descriptor, argClasses, returnClass);

                // if the method was not found, it might not be a part of the reloadable set of classes
                if (invoker == null) {
                    // The reflective search ran out of superclasses without finding the method.
                    throw new NoSuchMethodException("Method '" + className + "." + methodName + descriptor + "' could not be found!");
                }

                return new Invocation(invoker, null, varargs);
            }
        } finally {
            LoadingState.stopLoading();
            if (span != null) span.stop();
        }
    }

    /**
     * Invokes non-static method on the given object upon its exact runtime type.
     * @param target method's target runtime object
     * @see Invocation
     * @param descriptor the method's descriptor
     */
    public Invocation invokeVirtual(Object target, Object[] varargs, final String className, final String methodName, final String descriptor) throws ClassNotFoundException, NoSuchMethodException {
        // Walks from the target's exact runtime class up to Object, and the first class that
        // yields a method wins.
        LoadingState.startLoading();
        StopWatch span = PerfTimer.start("invokeVirtual");
        try {
            if (target == null) {
                throw new NullPointerException();
            }
            if (varargs == null) {
                varargs = new Object[0];
            }

            // argClasses is resolved lazily, at most once per call, and only when a non-reloadable
            // class is met.
            Class[] argClasses = null;
            JavaType returnType = JavaType.getReturnType(descriptor);
            Class returnClass = ReflectionUtils.resolveClass(returnType, classLoader);

            Class clazz = target.getClass(), superclazz = null;
            while (clazz != null) {
                // walk up from the exact runtime type through its superclasses

                String tmpClassName = clazz.getName().replace('.', '/');

                if (!isReloadable(clazz)) {
                    argClasses = (argClasses != null) ? argClasses
                            : ReflectionUtils.resolveClasses(JavaType.getArgumentTypes(descriptor), classLoader);

                    // the method name is prepended with a special prefix
                    Invoker invoker = findMethodInvoker(superclazz, "___" + methodName, descriptor, argClasses, returnClass);
                    // superclazz is the class visited one step earlier, a subclass of clazz. A
                    // ___-prefixed method found from there upward is therefore tried first. On the
                    // first step superclazz is null, and findMethodInvoker returns null.
                    if (invoker == null) {
                        invoker = findMethodInvoker(clazz, methodName, descriptor, argClasses, returnClass);
                    }
                    if (invoker != null) {
                        return new Invocation(invoker, target, varargs);
                    }
                } else {
                    // A changed class is reloaded before its descriptor is asked for the method.
                    checkAndReload(clazz);
                    ProxyInfo d = findDescriptor(clazz);
                    // The descriptor is looked up with the receiver prepended, so class com/x/Foo
                    // and (I)V give (Lcom/x/Foo;I)V.
                    MemberHolder holder = d.getMethodInfo(this, methodName, prependReceiverType(tmpClassName, descriptor));
                    if (holder != null) {
                        Object[] tmp = new Object[varargs.length + 1];
                        // The target becomes the first argument and the invocation gets no
                        // receiver, matching the prepended descriptor.
                        tmp[0] = target;
                        System.arraycopy(varargs, 0, tmp, 1, varargs.length);
                        return new Invocation(holder.instance(getRuntimeHost(classLoader)), null, tmp);
                    }
                }
                // Remembers the class just visited, so the next non-reloadable step can try the
                // ___ name from it.
                superclazz = clazz;
                clazz = clazz.getSuperclass();
            }

            // Thrown when the walk passes Object without a match.
            throw new NoSuchMethodException("Method '" + className + "." + methodName + descriptor + "' could not be found!");
        } finally {
            LoadingState.stopLoading();
            if (span != null) span.stop();
        }
    }

    /**
     * Invokes non-static method on the given object through the superclasses of the named class.
     * @param target method's target runtime object
     * @see Invocation
     * @param descriptor the method's descriptor
     * @param supername the name of the class whose superclasses are searched
     */
    public Invocation invokeSuper(Object target, Object[] varargs, final String supername, final String className, final String methodName, final String descriptor) throws ClassNotFoundException, NoSuchMethodException {
        // Starts at supername's superclass and walks upward, with clazz trailing one step behind
        // superclazz.
        LoadingState.startLoading();
        StopWatch span = PerfTimer.start("invokeSuper");
        try {
            if (target == null) {
                throw new NullPointerException();
            }
            if (varargs == null) {
                varargs = new Object[0];
            }

            // we set the initial class to check later on from higher up
            Class clazz = classLoader.loadClass(supername.replace('/', '.'));

            Class superclazz = clazz.getSuperclass();
            JavaType returnType = JavaType.getReturnType(descriptor);
            Class returnClass = ReflectionUtils.resolveClass(returnType, classLoader);
            while (superclazz != null) {
                Class argClasses[] = null;

                // The first non-reloadable superclass ends the search. Either a method is found
                // there or above it through findMethodInvoker's recursion, or
                // NoSuchMethodException names that class.
                if (!isReloadable(superclazz)) {
                    argClasses = (argClasses != null) ? argClasses
                            : ReflectionUtils.resolveClasses(JavaType.getArgumentTypes(descriptor), classLoader);

                    // the method name is prepended with a special prefix
                    Invoker invoker = findMethodInvoker(clazz, "___" + methodName, descriptor, argClasses, returnClass);
                    if (invoker == null) {
                        invoker = findMethodInvoker(superclazz, methodName, descriptor, argClasses, returnClass);
                    }
                    if (invoker != null) {
                        return new Invocation(invoker, target, varargs);
                    } else {
                        throw new NoSuchMethodException("Method '" + superclazz.getName() + "." + methodName + descriptor + "' could not be found!");
                    }
                } else {
                    // A reloadable superclass is reloaded if changed, then searched with the
                    // receiver prepended, as invokeVirtual does.
                    checkAndReload(superclazz);
                    String tmpClassName = superclazz.getName().replace('.', '/');
                    ProxyInfo d = findDescriptor(superclazz);
                    MemberHolder holder = d.getMethodInfo(this, methodName, prependReceiverType(tmpClassName, descriptor));
                    if (holder != null) {
                        // The target moves into the first argument slot, matching the descriptor
                        // with the receiver prepended.
                        Object[] tmp = new Object[varargs.length + 1];
                        tmp[0] = target;
                        System.arraycopy(varargs, 0, tmp, 1, varargs.length);
                        return new Invocation(holder.instance(getRuntimeHost(classLoader)), null, tmp);
                    }
                }

                clazz = superclazz;
                superclazz = clazz.getSuperclass();
            }

            // Reached only if every superclass up to the top was reloadable and none had the
            // method.
            throw new NoSuchMethodException("Method '" + className + "." + methodName + descriptor + "' could not be found!");
        } finally {
            LoadingState.stopLoading();
            if (span != null) span.stop();
        }
    }

    /**
     * Returns a cached or newly made invoker for the first class, from superclazz upward, that
     * declares a matching method. Returns null when the chain runs out.
     */
    private Invoker findMethodInvoker(Class superclazz, final String methodName, final String descriptor, final Class[] argClasses, final Class returnClass) {
        if (superclazz == null) return null;
        // The cache key is the owner name, '.', the method name and the descriptor, so com.x.Foo,
        // bar and (I)V give com.x.Foo.bar(I)V.
        Invoker invoker = (Invoker) methodCache.get(superclazz.getName() + "." + methodName + descriptor);
        if (invoker == null) {
            try {
                Method method = ReflectionUtils.findDeclaredMethod(superclazz, methodName, argClasses, returnClass);
                // Making the method accessible lets non-public declared methods be invoked.
                method.setAccessible(true);
                invoker = new MethodInvoker(method);
                methodCache.put(superclazz.getName() + "." + methodName + descriptor, invoker);
            } catch (NoSuchMethodException ex) {
                // A miss is not cached. The search recurses to the superclass, and the invoker is
                // cached under the class where the method is found.
                invoker = findMethodInvoker(superclazz.getSuperclass(), methodName, descriptor, argClasses, returnClass);
            }
        }
        return invoker;
    }
}
