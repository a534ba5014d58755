/*
 * Defines hidden classes by calling MethodHandles.Lookup.defineHiddenClass reflectively with the
 * NESTMATE option, and caches one defined class per reload module for each host class. While a
 * definition runs, a thread-local DefineContext names the definer and the module. Any of
 * currentRegistration, transformHiddenClass or registerHiddenClass that runs on that thread during
 * the definition uses that module; otherwise they fall back to the module of the context class.
 * transformHiddenClass rebuilds hidden-class bytes through a chain of class visitors, and
 * registerHiddenClass records a class with its module and definer.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class HiddenClassDefiner {

    private final static Logger2 log = Logger2.getLogger("HiddenClass");
    /**
     * This is set only in findOrDefine, around the reflective define, and removed in its finally
     * block, so null means no definition by this class is in progress on the current thread.
     */
    private static final ThreadLocal<DefineContext> currentContext = new ThreadLocal<DefineContext>();

    /**
     * A one-element array holding ClassOption.NESTMATE, or null when that enum does not exist on
     * the running JVM. It is declared before defineHiddenMethod so it is initialised before
     * lookupDefineMethod reads it.
     */
    private final static Enum<?>[] classOptions = createClassOptions();
    /**
     * This is null when classOptions is null or the method is not found; findOrDefine's catch of
     * Exception then logs the failure from the invoke and returns null.
     */
    private static final Method defineHiddenMethod = lookupDefineMethod();

    /**
     * Guarded by this instance's monitor through the synchronized methods. The constructor seeds
     * it with the host class's module mapped to the hidden class already defined.
     */
    private final Map<com.talnolio.reload.ReloadModule, Class<?>> classesByKey = new HashMap<com.talnolio.reload.ReloadModule, Class<?>>();

    private final Class<?> hostClass;
    private final Class<?> hiddenClass;
    /**
     * defineHiddenClass replaces this before each lookup, so a cache miss in findOrDefine always
     * defines from the latest bytes stored here.
     */
    private byte[] classBytes;

    public HiddenClassDefiner(Class<?> hiddenClass, Class<?> hostClass, byte[] classBytes) {
        this.hostClass = hostClass;
        this.hiddenClass = hiddenClass;
        this.classBytes = classBytes;
        classesByKey.put(com.talnolio.reload.ReloadController.getModuleFor(hostClass), hiddenClass);
    }

    public Class<?> getHiddenClass() {
        return hiddenClass;
    }

    /**
     * The new bytes are stored first. If key already has a class, that class is returned and the
     * bytes are only kept for later misses; otherwise they are defined now.
     */
    public synchronized Class<?> defineHiddenClass(com.talnolio.reload.ReloadModule key, byte[] newBytecode) {
        this.classBytes = newBytecode;
        return findOrDefine(key);
    }

    /**
     * On a cache hit, the stored class is returned without defining anything. On a miss, a class
     * is defined from classBytes through the Lookup from LookupFactory for
     * ClassFacade.getCurrentClass(hostClass), cached, and returned. On any exception, the error is
     * logged, nothing is cached and null is returned, so the next call for the same key tries
     * again.
     */
    public synchronized Class<?> findOrDefine(com.talnolio.reload.ReloadModule key) {
        Class<?> result = classesByKey.get(key);
        if (result == null) {
            MethodHandles.Lookup lookup = com.talnolio.jrebelbase.methodhandle.LookupFactory.lookupFor(
                    com.talnolio.jrebelbase.facade.ClassFacade.getCurrentClass(hostClass));

            // Set just before the reflective define so code on this thread during it sees this
            // definer and key; the finally block removes it even when the define throws.
            currentContext.set(new DefineContext(this, key));
            try {
                // The arguments are the bytes, initialize=false and the NESTMATE array. The result
                // is a Lookup whose lookupClass is the new hidden class.
                Object o = defineHiddenMethod.invoke(lookup, classBytes, false, classOptions);
                result = ((MethodHandles.Lookup) o).lookupClass();
                classesByKey.put(key, result);
            } catch (IllegalAccessException ex) {
                log.error(ex);
            } catch (Exception ex) {
                log.error(ex);
            } finally {
                currentContext.remove();
            }
        }
        return result;
    }

    /**
     * The enum is looked up by name so this class still loads on JVMs without hidden classes. The
     * array takes the enum's own component type, so its class is ClassOption[], which matches the
     * varargs parameter used when looking up the method.
     */
    private static Enum<?>[] createClassOptions() {
        try {
            Class<?> clazz = Class.forName("java.lang.invoke.MethodHandles$Lookup$ClassOption");
            Enum<?>[] enums = (Enum<?>[]) Array.newInstance(clazz, 1);
            // A raw cast is needed because the enum type is only known at runtime.
            enums[0] = Enum.valueOf((Class<Enum>) clazz, "NESTMATE");
            return enums;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Method lookupDefineMethod() {
        try {
            // This check must come first, because classOptions.getClass() below would otherwise
            // dereference null.
            if (classOptions == null) return null;
            return ReflectionHelper.getMethodAccessible(MethodHandles.Lookup.class, "defineHiddenClass",
                    new Class[] { byte[].class, boolean.class,  classOptions.getClass() });
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Returns the module of the definition running on this thread, or null when none is running.
     */
    public static com.talnolio.reload.ReloadModule currentRegistration() {
        return currentContext.get() != null ? currentContext.get().key : null;
    }

    /**
     * Returns rewritten bytes for a hidden class. The module comes from the thread's DefineContext
     * when one is set, else from the module of contextClass. With a module, a companion is written
     * and the full visitor chain is built. Without one, a short chain wraps a
     * ReloadableClassVisitor given an empty CompanionInfo.
     */
    public static byte[] transformHiddenClass(ClassLoader cl, String name, byte[] b, Class<?> contextClass) {
        DefineContext ctx = currentContext.get();
        com.talnolio.reload.ReloadModule reg = ctx != null ? ctx.key: com.talnolio.reload.ReloadController.getModuleFor(contextClass);

        ClassReader reader = new ClassReader(b);
        // 1: compute maximum stack and locals
        ClassWriter w = new ClassWriter(reader, 1);
        ClassVisitor out = w;
        ClassVisitor context = null;
        if (reg != null) {
            // Dotted names become internal form, so a.b.C turns into a/b/C.
            String internalKey = reg.mapClassName(name).replace('.', '/');

            ReloadClassLoader reloadClassLoader = new ReloadClassLoader(cl, com.talnolio.reload.ReloadController.getCurrentChangeSet());
            // The companion info is read from the original bytes before any visitor has run.
            CompanionInfo info = new CompanionInfoReader(internalKey, reg.getLoader(), reg, reloadClassLoader.getReloadContext()).read(b);

            // This runs while out is still the bare writer, so the companion output does not pass
            // through the ClassRewriter added below.
            CompanionClassWriter.writeCompanion(out, internalKey, info);
            // The remapping rewriter goes between the chain and the writer only when
            // ReloadFacade.beforeReload() returns false.
            if (!com.talnolio.jrebelbase.facade.ReloadFacade.beforeReload()) {
                ConflictAwareRemapper mapper = new ConflictAwareRemapper(internalKey, info, reloadClassLoader.getReloadContext());
                out = new ClassRewriter(out, mapper, info);
            }
            // Each new visitor wraps the previous one, so reader events run through the chain in
            // reverse order of creation: ReaderSideAdapter first, then WriterSideAdapter, then
            // out.
            context = new WriterSideAdapter(out);
            context = new LateStageAdapter(context);
            context = new HiddenClassInfoAdapter(context, reloadClassLoader, name, internalKey, info, reloadClassLoader.getReloadContext());
            context = new CompanionRewriter(context, name, (ClassInfoSource) context);
            context = new LambdaIdClassVisitor(context);

            // The superclass is taken from the companion info, in internal form.
            if ("java/lang/Record".equals(info.getSuperName())) {
                context = new RecordClassAdapter(context);
            }

            context = new EarlyStageAdapter(context);
            context = new ReaderSideAdapter(context);
        } else {
            TypeCache rtjarEnabledLoader = new TypeCache(cl, false, false);
            context = new WriterSideAdapter(out);
            context = new LateStageAdapter(context);
            ReloadableClassVisitor visitor = new ReloadableClassVisitor(context, rtjarEnabledLoader, name, new CompanionInfo(name.replace('.', '/'), null));
            context = new CompanionRewriter(visitor, name, (ClassInfoSource) visitor);
        }
        // 8: expand frames
        reader.accept(context, 8);
        // The writer recomputes maxima only, so frames in the result are the expanded input frames
        // plus any that the visitors emit.
        return w.toByteArray();
    }

    /**
     * Inside a definition on this thread, the context's module and definer are used. Otherwise it
     * uses the module of contextClass and a new definer whose constructor maps that module to
     * hiddenClass. Either way, the link from contextClass to hiddenClass is registered.
     */
    public static void registerHiddenClass(Class<?> contextClass, Class<?> hiddenClass, byte[] hiddenClassBytes) {
        DefineContext ctx = currentContext.get();
        com.talnolio.reload.ReloadModule reg;
        HiddenClassDefiner definer;
        if (ctx == null) {
            reg = com.talnolio.reload.ReloadController.getModuleFor(contextClass);
            definer = new HiddenClassDefiner(hiddenClass, contextClass, hiddenClassBytes);
        } else {
            reg = ctx.key;
            definer = ctx.owner;
        }
        com.talnolio.jrebelbase.meta.HiddenClassMeta.register(hiddenClass, reg, definer);
        com.talnolio.reload.ReloadController.registerClassHierarchy(contextClass, hiddenClass);
    }
}
