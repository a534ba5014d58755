/*
 * Transforms and registers hidden classes in two steps that are joined by thread-local state.
 * transform first records a RegistrationContext for the class, then sends lambda classes to
 * LambdaTransformer and runs every other class through a visitor chain. registerHiddenClass runs
 * after definition on the same thread; it consumes that context to resolve class info and create
 * metadata with a HiddenClassCache. During a redefinition, HiddenClassCache sets a second
 * thread-local, so registration reuses that cache and its MarkerContext instead of the host's
 * module.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.LambdaFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.meta.VersionedClassMeta;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

public class HiddenClassTransformer {

    private static final Logger2 log = Logger2.getLogger("HiddenClass");
    /**
     * beginRegistration sets this and registerHiddenClass removes it; a registration with no
     * preceding transform on the same thread finds null here.
     */
    private static final ThreadLocal<RegistrationContext> pendingRegistration = new ThreadLocal<RegistrationContext>();
    /**
     * This is non-null only while HiddenClassCache.getOrDefine is defining a class on this thread.
     */
    private static final ThreadLocal<HiddenContext> pendingContext = new ThreadLocal<HiddenContext>();

    public static byte[] transform(ClassLoader loader, String name, byte[] bytes, Class<?> hostClass) {
        RegistrationContext ctx = beginRegistration(hostClass, bytes);
        byte[] transformed;
        // The name alone picks the path: a name containing $$Lambda goes to LambdaTransformer,
        // which gets a null key when no MarkerContext was found.
        if (name.contains("$$Lambda")) {
            transformed = LambdaTransformer.transform(bytes, hostClass, ctx != null ? ctx.key : null);
        } else {
            log.info("transform hidden class with predefine name {}", name);
            transformed = transformInternal(loader, name, ctx, bytes, hostClass);
        }
        return transformed;
    }

    private static byte[] transformInternal(ClassLoader loader, String name, RegistrationContext ctx, byte[] bytes, Class<?> hostClass) {
        ClassFileReader reader = new ClassFileReader(bytes);
        ClassWriter writer;
        writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        ClassVisitor visitor = writer;
        if (ctx != null) {
            // The MarkerContext mangles the name, which is then turned into internal form by
            // replacing dots with slashes.
            String className = ctx.key.mangleName(name).replace('.', '/');
            TypeCache types = new TypeCache(loader, null, false, false, ctx.reloadInfo);
            ClassChange info = ClassInfoBuilder.resolveClassInfo(className, bytes, ctx.key.getLoader());
            visitor = ClassTransformPipeline.wrapWithInvocationHooks(visitor, className, info, types.getConfig());

            visitor = new ArgumentSlotClassVisitor(visitor);
            visitor = new FrameDedupClassVisitor(visitor);

            // Visitors wrap outward, so the one added last receives events first; this writer adds
            // the _jr$iHid method at the end of the class.
            visitor = new HiddenMarkerWriter(visitor, types, name, className, info);
            // The cast applies to the HiddenMarkerWriter created just above, so these two lines
            // must stay together in this order.
            visitor = new AccessorClassVisitor(visitor, name, (ExtendedClassVisitor) visitor);
            visitor = new InvokeDynamicAdapter(visitor);
            // Record handling is added only when the resolved class info names java/lang/Record as
            // the superclass.
            if ("java/lang/Record".equals(info.getSuperClassName())) {
                visitor = new RecordVisitor(visitor);
            }
            visitor = new SignatureSanitizingClassVisitor(visitor);
            visitor = new SafeGuardVisitor(visitor);
        } else {
            TypeCache types = new TypeCache(loader, false, false);
            visitor = new ArgumentSlotClassVisitor(visitor);
            visitor = new FrameDedupClassVisitor(visitor);

            // Without a MarkerContext there is no reload info, so the bridge receives a ClassInfo2
            // built from the internal name with a null second argument.
            visitor = new JniBridgeClassVisitor(visitor, types, name, new ClassInfo2(name.replace('.', '/'), null));

            visitor = new AccessorClassVisitor(visitor, name, (ExtendedClassVisitor) visitor);
        }
        // EXPAND_FRAMES hands the visitors uncompressed stack map frames, and the writer's
        // COMPUTE_MAXS recomputes the stack and local sizes.
        reader.accept(visitor, ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    public static void registerHiddenClass(Class<?> hostClass, Class<?> hiddenClass) {
        log.info("registered hidden class {}", hiddenClass.getName());
        RegistrationContext ctx = pendingRegistration.get();
        // Removing the context before anything else stops it from reaching the next hidden class
        // defined on this thread, even if the code below throws.
        pendingRegistration.remove();
        if (ctx != null && ctx.classBytes != null) {
            // Class info is resolved again, this time under the name the defined class actually
            // carries.
            ClassInfoBuilder.resolveClassInfo(hiddenClass.getName().replace('.', '/'), ctx.classBytes, ctx.key.getLoader());
        }
        if (LambdaFacade.isLambdaClass(hiddenClass)) {
            LambdaTransformer.linkLambdaClasses(hostClass, hiddenClass);
        } else if (ctx != null) {
            // A non-lambda class needs a context. It reuses the cache that is redefining it, or
            // starts a new cache seeded with the transformed bytes.
            HiddenClassCache cache = ctx.owner != null ? ctx.owner : new HiddenClassCache(hiddenClass, hostClass, ctx.classBytes);
            VersionedClassMeta.create(hiddenClass, ctx.key, ctx.reloadInfo, cache);
            ReloadSupport.onClassDefined(hostClass, hiddenClass);
        }
    }

    public static RegistrationContext beginRegistration(Class<?> hostClass, byte[] bytes) {
        HiddenContext hiddenCtx = pendingContext.get();
        // A context set by HiddenClassCache for a redefinition takes priority; otherwise the
        // host's module is used. If neither exists, nothing is left pending and null is returned.
        MarkerContext key = hiddenCtx != null ? hiddenCtx.key : ReloadSupport.getModule(hostClass);
        if (key == null) {
            return null;
        }
        // Reload info stays null while ReloadState reports beforeReload; otherwise the current
        // change set is captured for this registration.
        RegistrationContext ctx = new RegistrationContext(key, hiddenCtx != null ? hiddenCtx.owner : null, bytes,
                ReloadState.beforeReload() ? null : ReloadSupport.getChangeSet());
        pendingRegistration.set(ctx);
        return ctx;
    }

    static void setContext(MarkerContext ctx, HiddenClassCache cache) {
        pendingContext.set(new HiddenContext(ctx, cache));
    }

    static void clearContext() {
        pendingContext.remove();
    }

}
