/*
 * Retransforms already loaded classes in two halves: static helpers filter a class list and call
 * Instrumentation.retransformClasses, and the ClassFileTransformer methods rewrite the bytes
 * handed back for each redefined class. Both halves share registeredClasses, a weak set of classes
 * that doTransform has rewritten successfully and that later requests skip. A fixed list of facade
 * and support classes gets dedicated transformers and can be reprocessed through prepareFastPaths
 * and prepareForReload. doTransform acts only while RetransformGuard.isEnabled() is true, and
 * retransformEligible brackets its instrumentation calls with RetransformGuard.begin and end.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reorder.AgentReorderer;
import com.talnolio.reload.InstrumentationHolder;
import com.talnolio.reload.LoaderRegistry;
import com.talnolio.reload.ReloadRegistry;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Retransforms classes.
 */
public class ReTransformer implements ClassFileTransformer {

    private static final Logger2 log = Logger2.getLogger("ReTransform");

    /**
     * Weak keys let a class drop out once it is unreachable, and the synchronized wrapper
     * serializes add, remove and contains.
     */
    private static final Set<Class<?>> registeredClasses = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Class<?>, Boolean>()));

    static {
        // Seeded so that retransformEligible never selects these two classes; prepareFastPaths
        // does not remove them.
        registeredClasses.add(com.talnolio.jrebelbase.BootstrapSupport.class);
        registeredClasses.add(com.talnolio.jrebelbase.BootstrapRegistry.class);
    }
    
    /**
     * Each entry matches one dedicated branch in doTransform, where fastPath stays true.
     */
    private static final List<Class<?>> fastPathClasses = Arrays.asList(new Class<?>[]{
            com.talnolio.jrebelbase.facade.ReloadState.class,
            com.talnolio.jrebelbase.facade.MemberFacade.class,
            com.talnolio.jrebelbase.facade.ArrayFacade.class,
            com.talnolio.jrebelbase.ReloadSupport.class,
            com.talnolio.jrebelbase.facade.ArgumentConverter.class,
            com.talnolio.jrebelbase.facade.ClassMatcher.class,
            com.talnolio.jrebelbase.facade.ClassMapping.class,
            com.talnolio.jrebelbase.facade.ClassFacade.class,
    });

    private static boolean isRegistered(Class<?> clazz) {
        return registeredClasses.contains(clazz);
    }

    private static void registerClass(Class<?> clazz) {
        // Called only after a successful doTransform, and ignored while retransformation is
        // disabled.
        if (clazz == null || !isRetransformEnabled()) {
            return;
        }
        registeredClasses.add(clazz);
    }

    private static boolean isRetransformEnabled() {
        return RetransformGuard.isEnabled();
    }

    public static void retransform(Collection<? extends Class<?>> classes) {
        retransformEligible(InstrumentationHolder.getInstrumentation(), classes);
    }

    private static void retransformEligible(Instrumentation instrumentation, Collection<? extends Class<?>> classes) {
        if (!RuntimeFeatures.canRetransform()) {
            return;
        }
        List<Class<?>> eligibleClasses = new ArrayList<Class<?>>();
        for (Class<?> clazz : classes) {
            // Skips nulls, registered classes, names containing $$Lambda and excluded names. Of
            // the rest, only classes with a null loader and those accepted by LoaderSupport are
            // kept.
            if (clazz != null && !isRegistered(clazz) && !clazz.getName().contains("$$Lambda") && !ClassExclusions.isExcluded(clazz.getName())) {
                if (clazz.getClassLoader() == null || LoaderSupport.isRetransformable(clazz)) {
                    eligibleClasses.add(clazz);
                }
            }
        }
        // With nothing eligible, the guard is never entered.
        if (eligibleClasses.isEmpty()) {
            return;
        }
        RetransformGuard.begin();
        // end runs in finally, so the guard is closed even if retransformAll throws.
        try {
            retransformAll(instrumentation, eligibleClasses);
        } finally {
            RetransformGuard.end();
        }
    }

    private static void retransformAll(Instrumentation instrumentation, Collection<? extends Class<?>> classes) {
        // Makes one batch call first. If it throws, each class is retried alone so one bad class
        // does not block the rest, and only the individual failures reach the console.
        try {
            instrumentation.retransformClasses(classes.toArray(new Class<?>[0]));
            for (Class<?> clazz : classes) {
                notifyRetransformed(clazz);
            }
        } catch (Throwable t) {
            Logger2.getLogger("ReTransform").error("Retransformation error", t);
            for (Class<?> clazz : classes) {
                try {
                    instrumentation.retransformClasses(clazz);
                    notifyRetransformed(clazz);
                } catch (Throwable t2) {
                    Logger2.getLogger("ReTransform").errorToConsole("Failed to retransform class '" + clazz.getName() + "'.", t2);
                }   
            }
        }
    }

    private static void notifyRetransformed(Class<?> clazz) {
        // Classes in the agent's own packages get no RetransformNotifier call; for example,
        // com.talnolio.reload.X is skipped.
        if (clazz.getName().startsWith("com.talnolio.javarebel.")
            || clazz.getName().startsWith("com.talnolio.reload.")
            || clazz.getName().startsWith("com.talnolio.jrebelbase.")) {
            return;
        }
        RetransformNotifier.notifyRetransform(clazz.getName());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    	return transform(null, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }
    
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returns the bytes unchanged unless AgentReorderer reports that this agent is last or is
        // the last instance transforming.
        if (!AgentReorderer.areWeLast() && !AgentReorderer.isLastInstTransforming()) {
            return classfileBuffer;
        }
        return doTransform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }

    public byte[] doTransform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returns the input untouched when retransformation is disabled, on a first load with no
        // class being redefined, for excluded names, and for Object.
        if (!isRetransformEnabled() || classBeingRedefined == null || ClassExclusions.isExcluded(className) || classBeingRedefined == Object.class) {
            return classfileBuffer;
        }
        String classNameDots = classBeingRedefined.getName();
        log.info("Initializing retransformation of '{}'", classNameDots);
        boolean fastPath = true;
        BytecodeClassReader reader = new BytecodeClassReader(classfileBuffer);
        // Events flow from the reader to ft, then to ClassAdapter, then to FrameExpandingVisitor
        // when the input lacks stack map frames, then to the optional VerifyingClassVisitor, and
        // finally to this ClassWriter, whose bytes become the result.
        ClassWriter fullCheck = new ClassWriter(reader, 1);
        BytecodeClassVisitor nextInChain = fullCheck;

        if (RuntimeFeatures.isVerifyEnabled()) {
            nextInChain = new VerifyingClassVisitor(nextInChain, false);
        }
        
        if (!reader.hasStackMapFrames()) {
        	nextInChain = new FrameExpandingVisitor(nextInChain);
        }

        ClassAdapter adapter = new ClassAdapter(nextInChain);
        ClassVisitorChain ft;

        // An exact identity match picks the dedicated transformer for each fast-path class.
        if (com.talnolio.jrebelbase.facade.MemberFacade.class == classBeingRedefined) {
            ft = new MemberFacadeTransformer(adapter);
        } else if (com.talnolio.jrebelbase.facade.ArrayFacade.class == classBeingRedefined) {
            ft = new ArrayFacadeTransformer(adapter);
        } else if (com.talnolio.jrebelbase.facade.ReloadState.class == classBeingRedefined) {
            ft = new ReloadStateTransformer(adapter);
        } else if (com.talnolio.jrebelbase.ReloadSupport.class == classBeingRedefined) {
            ft = new ReloadSupportTransformer(adapter);
        } else if (com.talnolio.jrebelbase.facade.ArgumentConverter.class == classBeingRedefined) {
            ft = new ArgumentConverterTransformer(adapter);
        } else if (com.talnolio.jrebelbase.facade.ClassMatcher.class == classBeingRedefined) {
            ft = new ClassMatcherTransformer(adapter);
        } else if (com.talnolio.jrebelbase.facade.ClassMapping.class == classBeingRedefined) {
            ft = new ClassMappingTransformer(adapter);
        } else if (com.talnolio.jrebelbase.facade.ClassFacade.class == classBeingRedefined) {
            ft = new ClassFacadeTransformer(adapter);
        }  else {
            RetransformClassAdapter retransformAdapter = new RetransformClassAdapter(adapter);
            LoaderRegistry loader2 = ReloadRegistry.getLoaderRegistry(loader);
            // Only a class whose loader has a LoaderRegistry and which has a reloadable entry gets
            // ReloadableClassTransformer, which is told whether its superclass lacks a reloadable
            // entry. Every other class gets PlainClassTransformer, and only the reloadable path
            // clears fastPath.
            if (loader2 != null) {
                if (ReloadRegistry.findReloadableClass(classBeingRedefined) != null) {
                    fastPath = false;
                    ReloadableClassInfo info = loader2.getClassInfo(className);
                    ft = new ReloadableClassTransformer(retransformAdapter, className, info, ReloadRegistry.findReloadableClass(classBeingRedefined.getSuperclass()) == null);
                } else {
                    ft = new PlainClassTransformer(retransformAdapter, className);
                }
            } else {
                ft = new PlainClassTransformer(retransformAdapter, className);
            }
        } 
        try {
            reader.accept(ft, 8);
            byte[] result = fullCheck.toByteArray();
            // The statistics add the size change: a 1200-byte input that yields 1500 bytes adds
            // 300, and output that shrinks adds a negative amount.
            if (fastPath) {
                ++TransformStats.fastPathCount;
                TransformStats.fastPathBytes += result.length - classfileBuffer.length;
            } else {
                ++TransformStats.reloadableCount;
                TransformStats.reloadableBytes += result.length - classfileBuffer.length;
            }
            // The class is recorded as HOTSWAPPED and then registered, so later retransform
            // requests skip it.
            TransformedClassRegistry.getInstance().record(className, result, TransformKind.HOTSWAPPED, loader);
            registerClass(classBeingRedefined);
            log.info("Completed retransformation of '{}'", classNameDots);
            return result;
            
        } catch (Throwable t) {
            // On any failure the original bytes are logged, dumped and returned unchanged.
            log.errorToConsole("Failed retransformation of '{}'", classNameDots);
            log.error(t);
            log.dumpInternal(classNameDots, classfileBuffer);
            return classfileBuffer;
        }
    }

    public static void prepareFastPaths() {
        retransform(fastPathClasses);
        // Unless configured to keep them, or if no reload has happened yet, the fast-path classes
        // are unregistered again, so a later call such as prepareForReload can retransform them.
        if (!RuntimeFeatures.keepFastPathClasses() && ReloadRegistry.getReloadCount() == 0) {
            for (Class <?> cls : fastPathClasses) {
                registeredClasses.remove(cls);
            }
        }
    }
    
    public static void prepareForReload() {
        // ArrayFacade.init runs first, and any fast-path classes still registered are filtered out
        // by retransformEligible.
        com.talnolio.jrebelbase.facade.ArrayFacade.init();
        retransform(fastPathClasses);
    }
    
}
