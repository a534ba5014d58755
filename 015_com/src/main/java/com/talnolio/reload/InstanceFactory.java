/*
 * Creates replacement objects when classes are reloaded. instantiate makes sure the class is
 * initialized, allocates through InstanceAllocator and, when the generated InitInvoker exists,
 * runs it on the new object. migrateInstance builds an object of the new class and ties its state
 * to the old one, with special handling for enums; replaceInstance adds the _jr$sICu step.
 * recreateInstance finds the matching lambda class on the transformed side and copies captured
 * arguments across.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassContext;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.CompanionDefiner;
import com.talnolio.javarebel.InstanceAllocator;
import com.talnolio.javarebel.JavaType;
import com.talnolio.javarebel.JrLogger;
import com.talnolio.javarebel.JvmVersion;
import com.talnolio.javarebel.LambdaDescriptor;
import com.talnolio.javarebel.MethodVisitor;
import com.talnolio.javarebel.ReflectionHelper;
import com.talnolio.jrebelbase.RebelObject;
import com.talnolio.jrebelbase.facade.SharedState;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.methodhandle.LambdaSupport;
import com.talnolio.jrebelbase.reflection.FieldAccess;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

public final class InstanceFactory {
    private static final JrLogger log = JrLogger.getLogger("InstanceFactory");

    /**
     * Enum's private name and ordinal fields, set directly on migrated enum objects; a failed
     * lookup aborts class initialization with IllegalStateException.
     */
    private static final Field enumNameField = findNameField();
    private static final Field enumOrdinalField = findOrdinalField();

    private static Field findNameField() {
        try {
            return Enum.class.getDeclaredField("name");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findOrdinalField() {
        try {
            return Enum.class.getDeclaredField("ordinal");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final InitInvoker initInvoker = createInitInvoker();

    /**
     * Does nothing itself, but calling it forces this class's static setup, which includes
     * generating the init invoker.
     */
    public static void initialize() {
    }

    private static RebelObject instantiate(Class<?> type) throws InstantiationException {
        if (type == null) {
            throw new IllegalArgumentException("class may not be null");
        }

        // The ClassMeta flag makes the initializer check run once per class; a failing initializer
        // is logged and rethrown as a RuntimeException, and the class is not marked.
        ClassMeta ctype = ClassMeta.of(type);
        if (!ctype.isInitialized()) {
            try {
                InstanceAllocator.ensureInitialized(type);
            } catch (Throwable e) {
                log.error("caught error from class initializer " + type.getName(), e);
                throw new RuntimeException("failed to ensure class initialized: '" + type.getName() + "'");
            }
            ctype.markInitialized();
        }

        // If the invoker could not be generated, initInvoker is null and this step is skipped.
        RebelObject o = (RebelObject) InstanceAllocator.allocate(type);
        if (initInvoker != null) {
            initInvoker.invokeInit(o);
        }

        return o;
    }

    /**
     * Returns null when newClass is null or any step throws, logging the cause.
     */
    static RebelObject migrateInstance(RebelObject existing, ReloadModule module, Class<?> newClass) {
        RebelObject orig = existing;
        RebelObject newObject = null;

        try {
            if (newClass == null) {
                log.debug("Failed to created new instance of {}, class not found in target namespace ({}).", existing.getClass(), module);
                return null;
            }

            newObject = instantiate(newClass);

            // An enum value the module already knows is returned as is; otherwise the new object
            // takes the old name and ordinal -1.
            if (existing instanceof Enum) {
                RebelObject oldEnum = module.findInstance(existing, false);
                if (oldEnum != null) {
                    return oldEnum;
                }
                FieldAccess.set(enumNameField, newObject, ((Enum<?>) existing).name());
                FieldAccess.set(enumOrdinalField, newObject, -1);
            }

            // Moves the field origin to the new object only when the module tracks origins and the
            // origin's reloader version is below the old class's module version; for example,
            // origin version 2 with module version 3 moves it.
            SharedState shared = SharedState.share(orig, newObject);
            if (module.tracksFieldOrigin()) {
                Class<?> oldClass = orig.getClass();
                ReloadModule oldModule = module.getContainer().getClassModule(oldClass);
                if (oldModule != null && ReloadController.getReloaderForObject(shared.getFieldOrigin()).getVersion() < oldModule.getVersion()) {
                    shared.updateFieldOrigin(newObject);
                }
            }

            return newObject;
        } catch (Throwable exc) {
            log.error("error creating instance " + existing.getClass().getName(), exc);
        }

        return null;
    }

    /**
     * Looks up the lambda's descriptor among its superclass's lambdas, finds the counterpart in
     * the superclass as the module maps it, and links them. Returns null when there is no
     * counterpart, no implementation, no lambda class, or instantiation fails.
     */
    static RebelObject recreateInstance(RebelObject existing, ReloadModule module) {
        Class<?> existingClass = existing.getClass();
        Class<?> superClass = ClassMeta.describe(existingClass).getSuperClass();

        LambdaDescriptor virtual = ClassContext.forClass(superClass)
            .getLambdas()
            .forLambdaClass(existingClass);

        Class<?> superClassOnTransformedSide = module.mapClass(superClass);
        LambdaDescriptor real = ClassContext.forClass(superClassOnTransformedSide)
            .getLambdas()
            .counterpartOf(virtual);

        LambdaSupport.linkLambda(existingClass, superClassOnTransformedSide, real);

        if (real == null || real.implementation == null) {
            return null;
        }

        Class<?> cls = real.getLambdaClass();

        if (cls == null) {
            log.error("cannot create instance for {}", new Object[] {virtual});
        } else {
            try {
                RebelObject newObject = instantiate(cls);
                copyLambdaState(existing, newObject);
                return newObject;
            } catch (Exception exc) {
                log.warn("error creating instance " + existing.getClass().getName(), exc);
            }
        }

        return null;
    }

    /**
     * Copies only fields whose names start with arg$, matched by name on the target and converted
     * by ArgumentConverter to the target field's type; a field that fails is logged at debug and
     * skipped.
     */
    private static void copyLambdaState(RebelObject source, RebelObject target) {
        Field[] fields = ReflectionHelper.getDeclaredFields(source.getClass());
        for (Field field : fields) {
            if (field.getName().startsWith("arg$")) {
                try {
                    Field targetField = ReflectionHelper.getFieldAccessible(target.getClass(), field.getName());
                    Object argument = FieldAccess.get(field, source);

                    FieldAccess.set(targetField, target, com.talnolio.jrebelbase.facade.ArgumentConverter.convertArgument(argument, targetField.getType()));
                } catch (Exception e) {
                    log.debug("Error while transferring lambda state " + source.getClass().getName(), e);
                }
            }
        }
    }

    static RebelObject replaceInstance(RebelObject existing, ReloadModule module, Class<?> newClass) {
        RebelObject newObject = migrateInstance(existing, module, newClass);

        // Only when the existing object's original has no _jr$gICu value is that value set, to the
        // original itself, on both the original and the new object.
        if (newObject != null && existing._jr$gOrg()._jr$gICu() == null) {
            RebelObject jpe = existing._jr$gOrg();
            jpe._jr$sICu(jpe);
            newObject._jr$sICu(jpe);
        }

        return newObject;
    }

    /**
     * Generates a class named MagicInitInvoker in the package JvmVersion reports; it extends
     * MagicAccessorImpl there, implements InitInvoker, and has a no-argument constructor that
     * calls the superclass constructor.
     */
    private static InitInvoker createInitInvoker() {
        String magicClass = JvmVersion.getMagicAccessorPackage();
        String binaryClass = magicClass + "/MagicInitInvoker";

        ClassWriter cw = new ClassWriter(0);

        cw.visit(49,
            1,
            binaryClass,
            null,
            magicClass + "/MagicAccessorImpl",
            new String[] {JavaType.getInternalName(InitInvoker.class)});

        MethodVisitor mv;

        // invokeInit runs Object's constructor on the given instance
        mv = cw.visitMethod(1, "invokeInit", "(Ljava/lang/Object;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(25, 1);
        mv.visitMethodInsn(183, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(177);
        mv.visitMaxs(1, 2);
        mv.visitEnd();

        mv = cw.visitMethod(1, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(183, magicClass + "/MagicAccessorImpl", "<init>", "()V", false);
        mv.visitInsn(177);
        mv.visitMaxs(1, 1);
        mv.visitEnd();

        cw.visitEnd();

        final byte[] bytes = cw.toByteArray();

        // The class is defined with a null loader and instantiated with the security manager
        // bypassed; any failure is logged at debug and gives null, which turns off the init step
        // in instantiate.
        return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<InitInvoker>() {
            @Override
            public InitInvoker run() {
                try {
                    return (InitInvoker)CompanionDefiner.defineClass(null, binaryClass.replace('/', '.'), bytes).getConstructor().newInstance();
                } catch (Throwable e) {
                    log.debug("Failed to create init invoker", e);
                    return null;
                }
            }
        });
    }

}
