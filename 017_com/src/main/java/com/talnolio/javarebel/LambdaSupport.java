/*
 * Connects lambda creation and call-site resolution to class reloading. processLambda rewrites
 * generated lambda class bytes when they involve reloadable classes. registerLambda binds each
 * generated caller class to a LambdaDescriptor held in its static descriptor field and subscribes
 * LambdaRematcher to reloads of the owner. On reload, the rematcher re-picks descriptors through
 * matchLambda, which shares findLambda's preference order with registration. resolveMethod clears
 * a call site's cached resolution once the owner was reset.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/** Support for Lambdas.
 * 
 *
 */
public class LambdaSupport {

    private static RebelLogger logger = RebelLogger.getInstance("Core-Lambda");

    public static final String LAMBDA_DESCRIPTOR = "__JR_LAMBDA_DESCRIPTOR";
    public static final String RELOADED = "__JR_LAMBDA_RELOADED";
    static Class lambdaEntryClass;

    static {
        if (lambdaEntryClass == null) {
            // Gets the LambdaDescriptor class through the component type of an empty array.
            lambdaEntryClass = new LambdaDescriptor[0].getClass().getComponentType();
        }
    }

    /**
     * This depends on the static block above having set lambdaEntryClass first; moving the
     * declaration above the block would pass null.
     */
    public static final String LAMBDA_DESCRIPTOR_DESC = TypeDescriptor.getDescriptor(lambdaEntryClass);

    /**
     * A single shared rematcher instance is registered for every owner in registerLambda.
     */
    private static final ClassEventListener listener = new LambdaRematcher();

    /**
     * Loads the class named by the lambda's name with its markers stripped, from the same loader
     * and without initializing it.
     */
    public static Class getProxyClass(Class lambda) throws ClassNotFoundException {
        String strippedName = RebelNames.stripMarkers(lambda.getName());
        return Class.forName(strippedName, false, lambda.getClassLoader());
    }

    public static boolean isProxyClass(Class owner) {
        return RebelClassUtil.isManaged(owner);
    }

    /**
     * Returns early when the owner is unmanaged, is not reset after checkReload, or its latest
     * version has no method with this name and descriptor. Otherwise it clears the call site's
     * resolution field and ORs the method's access bits into its flags field.
     */
    public static void resolveMethod(Object callsite, Class owner, String name, Class returnType, Class[] paramType)
            throws Exception {

        ClassFileEntry rc = RebelClassUtil.getRebelClass(owner);
        if (rc == null) {
            return;
        }
        // lets check if we have anything to reload first
        RebelClassUtil.checkReload(owner);

        if (!rc.getReset()) {
            return;
        }
        MethodInfo mi = rc.getLatestClass().findMethod(name, methodDescriptor(returnType, paramType));
        if (mi == null) {
            return;
        }
        accessField(callsite.getClass(), "resolution").set(callsite, null);
        Field flagsField = accessField(callsite.getClass(), "flags");
        flagsField.set(callsite, Integer.valueOf(((int) (flagsField.get(callsite))) | mi.getAccess()));

    }

    private static Field accessField(Class callsite, String fieldname) throws SecurityException, NoSuchFieldException {
        Field field = callsite.getDeclaredField(fieldname);
        field.setAccessible(true);
        return field;
    }

    /**
     * Builds '(' followed by each parameter type's descriptor in order, then ')' and the return
     * type's descriptor; with no parameters the result is '()' followed by the return part.
     */
    private static String methodDescriptor(Class returnType, Class[] parameterTypes) {
        StringBuffer b = new StringBuffer();
        b.append('(');
        for (int i = 0; i < parameterTypes.length; i++) {
            b.append(TypeDescriptor.getDescriptor(parameterTypes[i]));
        }
        b.append(')');
        b.append(TypeDescriptor.getDescriptor(returnType));
        return b.toString();
    }

    /**
     * Drops the text from the first '$$M$' up to the first '$$Lambda', so 'A$$M$x$$Lambda$7'
     * becomes 'A$$Lambda$7'. A name without the marker, or whose first '$$Lambda' is absent or
     * comes before the marker, is returned unchanged.
     */
    public static String fixLambdaName(String name) {
        int jrMarker = name.indexOf("$$M$");
        if (jrMarker == -1) {
            return name;
        } else {
            int lambdaMarker = name.indexOf("$$Lambda");
            if (lambdaMarker == -1 || lambdaMarker < jrMarker) {
                return name;
            } else {
                String prefix = name.substring(0, jrMarker);
                String suffix = name.substring(lambdaMarker);
                return prefix + suffix;
            }
        }
    }

    /**
     * Bytes are rewritten only when the owner is reloadable and so is the target or the functional
     * interface; otherwise the input array is returned as is.
     */
    public static byte[] processLambda(byte[] b, String name, Class owner, Class function, Class target,
            MethodType type, String methodOwner, String methodName, String methodSig, int methodKind) {
        try {
            boolean doRewrite = false;
            if (ReloaderFactory.getInstance().isReloadableClass(owner)) {
                if (ReloaderFactory.getInstance().isReloadableClass(target)
                        || ReloaderFactory.getInstance().isReloadableClass(function)) {
                    doRewrite = true;
                }
            }
            if (doRewrite) {
                ClassReader reader = new ClassReader(b);
                ClassWriter writer = new ClassWriter(reader, 3);

                reader.accept(
                        new LambdaClassGenerator(owner, writer, type, methodOwner, methodName, methodSig, methodKind),
                        4);
                b = writer.toByteArray();
                logger.dump(name.replace('.', '/'), b);
            }
        } catch (Throwable t) {
            // After logging the context, b is dumped and returned; it still holds the input unless
            // toByteArray had already completed, so the lambda is built from untransformed bytes.
            logger.info("Failed lambda transform in '{}' with interface '{}' and target class '{}'",
                    new Object[] {RebelJarUtil.identityToString(owner), RebelJarUtil.identityToString(function),
                            RebelJarUtil.identityToString(target)});
            logger.info("Interface method was '{}' and target'{}.{}{}' with type {}",
                    new Object[] {type.toMethodDescriptorString(), methodOwner, methodName, methodSig,
                            Integer.valueOf(methodKind)});
            logger.warn("Processing Lambda failed: " + t.getMessage(), t);
            logger.dump(name.replace('.', '/'), b);
        }
        return b;
    }

    /**
     * Picks the latest version's descriptor whose interface name equals the callsite class name in
     * slash form and whose implementation matches. It stores that descriptor in the caller's
     * static field, records the caller among the owner's instances and subscribes the rematcher to
     * the owner.
     */
    public static void registerLambda(Class owner, Class caller, Class callsite, String name, String desc,
            String implParent, String implName, String implDesc) {
        try {
            ClassFileEntry clazz = RebelClassUtil.getRebelClass(owner);
            LambdaDescriptor descriptor = LambdaSupport.findLambda(clazz.getLatestClass().getAttributes(),
                    callsite.getName().replace('.', '/'), implParent, implName, implDesc);

            if (descriptor != null) {
                accessField(caller, LAMBDA_DESCRIPTOR).set(null, descriptor);
                clazz.getInstances().add(caller);

                ReloaderFactory.getInstance().addClassReloadListener(owner, LambdaSupport.listener);
                logger.trace("Registered new lambda with '{}'", new Object[] {descriptor});
            } else {
                // With no match nothing is stored or registered, so this caller is never
                // rematched.
                logger.info("Problem registering lambda {}.{}{} with {}.{}{} on {} no match found!",
                        new Object[] {RebelJarUtil.identityToString(callsite), name, desc, implParent, implName,
                                implDesc, RebelJarUtil.identityToString(owner)});
            }
        } catch (Exception e) {
            logger.info("Problem registering lambda {}.{}{} with {}.{}{} on {}",
                    new Object[] {RebelJarUtil.identityToString(callsite), name, desc, implParent, implName, implDesc,
                            RebelJarUtil.identityToString(owner)});
            logger.info("Got exception: " + e.getMessage(), e);
        }
    }

    /**
     * Find a matching attribute. We use all information we have, starting with
     * parent class and then with name and then with signature.
     */
    private static LambdaDescriptor findLambda(Collection lambdas, String interfaceName, String methodParent,
            String methodName, String methodSig) {
        // Only candidates with the requested interface name and implementation owner count, and an
        // exact name-and-signature match returns at once.
        LambdaDescriptor best = null;
        for (Iterator iter = lambdas.iterator(); iter.hasNext();) {
            LambdaDescriptor current = (LambdaDescriptor) iter.next();
            if (!interfaceName.equals(current.getInterfaceName())) {
                continue;
            }
            if (current.getImplOwner().equals(methodParent)) {

                // exact match
                if (current.getImplName().equals(methodName) && current.getImplDesc().equals(methodSig)) {
                    return current;
                }
                // Otherwise the first candidate is kept, and a later one replaces it if it matches
                // the name when the kept one does not, or matches the signature when neither
                // matches the name. For example, with a(X) kept, a request for b(Z) switches to
                // candidate b(Y).
                if (best == null) {
                    best = current;
                } else {
                    // prefer name to signature
                    if (current.getImplName().equals(methodName) && !best.getImplName().equals(methodName)) {
                        best = current;
                    } else if (!current.getImplName().equals(methodName) && !best.getImplName().equals(methodName)
                            && current.getImplDesc().equals(methodSig)) {
                        best = current;
                    }
                }
            }
        }
        // use some debug logging
        if (logger.isTraceEnabled()) {
            if (best != null && best.getImplName().equals(methodName) && !best.getImplDesc().equals(methodSig)) {
                logger.trace("Matched based on function " + interfaceName + " " + methodParent + "." + methodName
                        + methodSig);
            } else if (best != null && !best.getImplName().equals(methodName) && best.getImplDesc().equals(methodSig)) {
                logger.trace(
                        "Matched based on signature " + interfaceName + " " + methodParent + "." + methodName + methodSig);
            } else if (best != null) {
                logger.trace("Matched based on random " + interfaceName + " " + methodParent + "." + methodName
                        + methodSig);
            } else if (best == null) {
                logger.trace("No match for " + interfaceName + " " + methodParent + "." + methodName + methodSig);
            }
        }
        // With no same-owner candidate for the interface, null is returned.
        return best;
    }

    /* Accessors used by LambdaRematcher */

    static RebelLogger logger() {
        return logger;
    }

    /**
     * These package-level accessors let LambdaRematcher reuse the private field access and
     * matching logic.
     */
    static Field getField(Class clazz, String name) throws SecurityException, NoSuchFieldException {
        return accessField(clazz, name);
    }

    static LambdaDescriptor matchLambda(Collection lambdas, String interfaceName, String methodParent,
            String methodName,
            String methodSig) {
        return findLambda(lambdas, interfaceName, methodParent, methodName, methodSig);
    }

}
