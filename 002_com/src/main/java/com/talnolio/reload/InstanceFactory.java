/*
 * Builds instances of classes from another version so they can stand in for existing objects.
 * createTarget makes a fresh instance through the class's single-VersionedBase constructor,
 * passing null. For enum originals it instead reuses the target context's marker or allocates
 * without a constructor, then links the result to the original through SharedOrigin. cloneInstance
 * finds the lambda in the target version that matches the original's and builds its implementation
 * class from the original's final field values. Both paths mark a class's ClassMeta flag after its
 * initializer succeeds and skip initialization once the flag is set.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ForwardingFacade;
import com.talnolio.jrebelbase.facade.SharedOrigin;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.methodhandle.LambdaSupport;
import com.talnolio.jrebelbase.reflection.FieldAccessors;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates instances of reloaded class versions that share their state with an original instance.
 */
public final class InstanceFactory {

    private static final Logger2 log = Logger2.getLogger("InstanceFactory");

    /**
     * Empty; calling it only makes the JVM load and initialize this class.
     */
    public static void init() {

    }

    private static VersionedBase createInstance(Class<?> cls, boolean ignoreInit) throws InstantiationException, ReflectiveOperationException {
        if (cls == null) {
            throw new IllegalArgumentException("class may not be null");
        }
        final ClassMeta cm = ClassMeta.forClass(cls);
        // If the initializer throws, the flag stays unset, so the next call tries again; the error
        // is logged and a RuntimeException is thrown.
        if (!cm.isFlagged()) {
            try {
                UnsafeHelper.ensureInitialized(cls);
            } catch (Throwable e) {
                InstanceFactory.log.error("caught error from class initializer " + cls.getName(), e);
                throw new RuntimeException("failed to ensure class initialized: '" + cls.getName() + "'");
            }
            cm.markFlagged();
        }
        // Used for enum originals: the class gets initialized but no constructor runs.
        if (ignoreInit) {
            return null;
        }
        Constructor<?> ctor = SecureReflection.findAccessibleConstructor(cls, VersionedBase.class);
        // The VersionedBase argument is null, and the object is created through the VM's
        // constructor accessor.
        return (VersionedBase) VmAccess.getConstructorAccessor(ctor).newInstance(new Object[] { null });
    }

    private static VersionedBase createWithState(Class<?> cls, VersionedBase current) throws InstantiationException, ReflectiveOperationException {
        if (cls == null) {
            throw new IllegalArgumentException("class may not be null");
        }
        final ClassMeta cm = ClassMeta.forClass(cls);
        if (!cm.isFlagged()) {
            try {
                UnsafeHelper.ensureInitialized(cls);
            } catch (Throwable e) {
                InstanceFactory.log.error("caught error from class initializer " + cls.getName(), e);
                throw new RuntimeException("failed to ensure class initialized: '" + cls.getName() + "'");
            }
            cm.markFlagged();
        }

        // The constructor signature is VersionedBase followed by each final instance field, in the
        // order declaredFields returns them. Fields int a and String s give (VersionedBase, int,
        // String), called with null and the current values.
        List<Class<?>> types = new ArrayList<Class<?>>();
        List<Object> values = new ArrayList<Object>();
        types.add(VersionedBase.class);
        values.add(null);

        final Field[] fields = SecureReflection.declaredFields(cls);
        if (fields.length != 0) {
            try {
                // Forwarding is suspended while the old object's fields are read and is resumed in
                // finally, even if reading fails.
                ForwardingFacade.suspendForwarding();
                final Class<?> valueCls = current.getClass();
                for (Field f : fields) {
                    if (Modifier.isFinal(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())) {
                        types.add(f.getType());

                        Object value;
                        try {
                            // Each value is read from the same-named field on the current object's
                            // class and converted to the new field's type; a failure is logged and
                            // null is passed instead.
                            Field ff = valueCls.getDeclaredField(f.getName());
                            Object v = FieldAccessors.getFieldValue(ff, current);
                            value = ValueConverter.convertArgument(v, f.getType());
                        } catch (Exception e) {
                            log.info("Error while reading lambda state {} {}", valueCls.getName(), f.getName(), e);
                            value = null;
                        }

                        values.add(value);
                    }
                }
            } finally {
                ForwardingFacade.resumeForwarding();
            }
        }

        Constructor<?> ctor = SecureReflection
            .findAccessibleConstructor(cls, types.toArray(new Class<?>[
                types.size()
            ]));
        return (VersionedBase) VmAccess.getConstructorAccessor(ctor).newInstance(values.toArray());
    }

    static VersionedBase createTarget(VersionedBase original, MarkerContext targetContext, Class<?> targetClass) {
        VersionedBase origin = original;
        VersionedBase created = null;
        try {
            if (targetClass == null) {
                log.info("Failed to created new instance of {}, class not found in target namespace ({}).", original.getClass(), targetContext);
                return null;
            }
            // For non-enum originals createInstance returns an instance or throws, so the block
            // below runs only for enums.
            created = createInstance(targetClass, (Object) origin instanceof Enum);
            if (created == null) {
                // null value may also mean that it's Enum and already exists.
                VersionedBase exist = targetContext.findMarker(original, false);
                if (exist != null) {
                    return exist;
                }

                // When no marker exists, the enum instance is allocated without running any
                // constructor.
                created = (VersionedBase) UnsafeHelper.allocateInstance(targetClass);
            }
            SharedOrigin share = SharedOrigin.share(original, created);
            // In a frozen context, the field origin moves to the new instance when it belongs to
            // an older module than the latest version of the original's class. For example, an
            // origin in module 2 against a latest version of 3 is moved.
            if (targetContext.isFrozen()) {
                Class<?> latestClass = original.getClass();
                MarkerContext latestCtx = targetContext.getLoader().getLatestVersion(latestClass);
                if (latestCtx != null) {
                    if (ReloadSupport.forVersioned(share.getFieldOrigin()).getModuleId() < latestCtx.getModuleId()) {
                        share.updateFieldOrigin(created);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including one from the initializer, yields null rather than an
            // exception.
            InstanceFactory.log.error("error creating instance {}", original.getClass().getName(), e);
            return null;
        }
        return created;
    }

    static VersionedBase cloneInstance(final VersionedBase original, MarkerContext targetContext) {
        Class<?> originalClass = original.getClass();
        Class<?> originalLambdaClass = ClassMeta.asMethodHandle(originalClass).getOwnerClass();
        // The original lambda is identified within its owner class, and that class's counterpart
        // in the target context is then searched for a matching lambda.
        LambdaInfo originalInfo = ClassChange.getClassInfo(originalLambdaClass).getLambdas().findLambda(originalClass);

        Class<?> lambdaClass = targetContext.resolveClass(originalLambdaClass);
        LambdaInfo ci = ClassChange.getClassInfo(lambdaClass).getLambdas().findMatchingLambda(originalInfo);

        // Registered before the checks below, so even a lambda with no match is recorded, with
        // null info.
        LambdaSupport.registerLambda(originalClass, lambdaClass, ci);

        if (ci == null || null == ci.lambdaMethod) {
            return null;
        }

        Class<?> targetClass = ci.getImplementationClass();
        if (targetClass == null) {
            log.error("cannot create instance for {}", new Object[] { originalInfo });
            return null;
        }

        try {
            VersionedBase clone = createWithState(targetClass, original);
            // assign shared origin
            SharedOrigin.share(original, clone);
            return clone;
        } catch (Exception e) {
            InstanceFactory.log.error("error creating instance {}", original.getClass().getName(), e);
            return null;
        }
    }

    static VersionedBase shareInstance(VersionedBase original, MarkerContext targetContext, Class<?> targetClass) {
        VersionedBase clone = createTarget(original, targetContext, targetClass);
        // Only when the clone was made and the origin has no _jr$gICu value is the origin set as
        // that value on both the origin and the clone.
        if (clone != null && original._jr$gOrg()._jr$gICu() == null) {
            VersionedBase origin = original._jr$gOrg();
            origin._jr$sICu(origin);
            clone._jr$sICu(origin);
        }
        return clone;
    }

}
