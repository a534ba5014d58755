/*
 * Supplies replacement results for java.lang.reflect lookups (annotations, fields, methods,
 * modifiers, names, parameter types, field reads and writes) on classes that a RebelRuntime
 * tracks. Each public hook takes the result the plain reflection call produced, or the exception
 * it threw, together with that call's arguments. It hands that result back unchanged when
 * LoadGuard reports loading, when the class's loader is not a rebel loader, or when the runtime
 * does not hold the class. Otherwise it calls checkAndReload and answers from the proxy class that
 * getRebelClassRuntime(...).getProxyClass(reactor) returns, or from a walk over getClassHierarchy.
 * Helpers that reflect on their own wrap that work in LoadGuard.startLoading/stopLoading, so that
 * while they run every hook here that checks isLoading returns its input untouched.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RebelReflection
{
    /**
     * Cached Class objects, null until first use. The inline expressions that read them fill them
     * through classForName, so each lookup by name normally happens once per field.
     */
    static Class serializableClass;
    static Class objectArrayClass;
    static Class stringClass;

    /**
     * Exact, case-sensitive match against four reserved names; getFields drops public fields with
     * these names from the lists it returns.
     */
    private static boolean isRebelField(String name)
    {
        return name.equals("__REBEL_ACCESSOR__") || name.equals("__REBEL_FIELDS__")
                || name.equals("__REBEL_FILE_ENTRY__") || name.equals("__REBEL_CLASS__");
    }

    private static LinkedList getClassHierarchy(Class clazz)
    {
        LinkedList classHierarchy = new LinkedList();
        LinkedList toBeProcessed = new LinkedList();
        while (clazz != null) {
            classHierarchy.add(clazz);
            // Direct interfaces are queued in superclass-chain order, so C's interfaces come
            // before B's.
            toBeProcessed.addAll(Arrays.asList(clazz.getInterfaces()));
            clazz = clazz.getSuperclass();
        }

        while (toBeProcessed.size() > 0) {
            clazz = (Class) toBeProcessed.removeFirst();
            classHierarchy.add(clazz);
            // Superinterfaces go to the front of the queue, so each interface's parents are
            // visited before its siblings. This keeps the order depth-first, as in the K-before-J
            // example above.
            toBeProcessed.addAll(0, Arrays.asList(clazz.getInterfaces()));
        }

        return classHierarchy;
    }

    /**
     * Once the class is tracked, the proxy's answer replaces before completely, including null
     * when the proxy lacks the annotation. checkAndReload runs first so the proxy reflects the
     * latest version.
     */
    public static Annotation getClassAnnotation(Annotation before, Class annotationClass, Class clazz) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return before;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return before;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return before;
            }
            reactor.checkAndReload(clazz);
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            return realClass.getAnnotation(annotationClass);
        }
    }

    /**
     * Follows the same gate-then-proxy path as getClassAnnotation but returns all annotations of
     * the proxy class, inherited ones included through Class.getAnnotations.
     */
    public static Annotation[] getClassAnnotations(Annotation[] before, Class clazz) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return before;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return before;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return before;
            }
            reactor.checkAndReload(clazz);
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            return realClass.getAnnotations();
        }
    }

    /**
     * Follows the same gate-then-proxy path but returns only annotations declared directly on the
     * proxy class.
     */
    public static Annotation[] getClassDeclaredAnnotations(Annotation[] before, Class clazz) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return before;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return before;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return before;
            }
            reactor.checkAndReload(clazz);
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            return realClass.getDeclaredAnnotations();
        }
    }

    /**
     * Resolves m on the proxy through the exception-taking getDeclaredMethod. That lookup may
     * return a name+"__RS__" method or one with the declaring class prepended to the parameters,
     * and the annotation is read from that method.
     */
    public static Annotation getMethodAnnotation(Annotation before, Class annotationClass, Method m) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return before;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(m.getDeclaringClass().getClassLoader())) {
            return before;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(m.getDeclaringClass().getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if (!reactor.hasRebelClass(m.getDeclaringClass())) {
                return before;
            }
            reactor.checkAndReload(m.getDeclaringClass());
            Method realMethod = null;
            try {
                // A fresh NoSuchMethodException is passed so any miss, including an interface
                // declaring class, comes back as that exception and leads to returning before.
                realMethod = getDeclaredMethod(m.getDeclaringClass(), new NoSuchMethodException(), m.getName(), m.getParameterTypes());
            }
            catch (NoSuchMethodException e) {
                return before;
            }
            return realMethod.getAnnotation(annotationClass);
        }
    }

    /**
     * Follows the same path as getMethodAnnotation but returns the resolved method's declared
     * annotations, or before when the proxy has no matching method.
     */
    public static Annotation[] getMethodDeclaredAnnotations(Annotation[] before, Method m) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return before;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(m.getDeclaringClass().getClassLoader())) {
            return before;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(m.getDeclaringClass().getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if (!reactor.hasRebelClass(m.getDeclaringClass())) {
                return before;
            }
            reactor.checkAndReload(m.getDeclaringClass());
            Method realMethod = null;
            try {
                realMethod = getDeclaredMethod(m.getDeclaringClass(), new NoSuchMethodException(), m.getName(), m.getParameterTypes());
            }
            catch (NoSuchMethodException e) {
                return before;
            }
            return realMethod.getDeclaredAnnotations();
        }
    }

    /**
     * Uses the exception-taking getDeclaredField, so a missing proxy field or an interface
     * declaring class makes it fall back to before.
     */
    public static Annotation getFieldAnnotation(Annotation before, Class annotationClass, Field f) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return before;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(f.getDeclaringClass().getClassLoader())) {
            return before;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(f.getDeclaringClass().getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if (!reactor.hasRebelClass(f.getDeclaringClass())) {
                return before;
            }
            reactor.checkAndReload(f.getDeclaringClass());
            Field realField = null;
            try {
                // A fresh exception is supplied only so a miss can be caught just below and mapped
                // to before.
                realField = getDeclaredField(new NoSuchFieldException(), f.getName(), f.getDeclaringClass());
            }
            catch (NoSuchFieldException e) {
                return before;
            }
            return realField.getAnnotation(annotationClass);
        }
    }

    /**
     * Follows the same path as getFieldAnnotation but returns every annotation declared on the
     * proxy's field of the same name.
     */
    public static Annotation[] getFieldDeclaredAnnotations(Annotation[] before, Field f) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return before;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(f.getDeclaringClass().getClassLoader())) {
            return before;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(f.getDeclaringClass().getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if (!reactor.hasRebelClass(f.getDeclaringClass())) {
                return before;
            }
            reactor.checkAndReload(f.getDeclaringClass());
            Field realField = null;
            try {
                realField = getDeclaredField(new NoSuchFieldException(), f.getName(), f.getDeclaringClass());
            }
            catch (NoSuchFieldException e) {
                return before;
            }
            return realField.getDeclaredAnnotations();
        }
    }


    /**
     * Called when Class.getDeclaredField() has thrown a NoSuchFieldException and the field may be declared in the proxy class.
     *
     * @param noSuchFieldException exception thrown by Class.getDeclaredField()
     * @param name Field name
     * @param clazz Class on which the field should be checked
     * @return a Field object that represents the specified field
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     */
    public static Field getDeclaredField(NoSuchFieldException noSuchFieldException, String name, Class clazz) throws ClassNotFoundException, NoSuchFieldException
    {
        if (LoadGuard.isLoading()) {
            throw noSuchFieldException;
        }
        else if (clazz.isInterface()) {
            throw noSuchFieldException; // ignore all interfaces fields
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            throw noSuchFieldException;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                throw noSuchFieldException;
            }
            reactor.checkAndReload(clazz);
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            try {
                return realClass.getDeclaredField(name);
            } catch(NoSuchFieldException e) {
                throw noSuchFieldException;
            }
        }
    }

    /**
     * Called when Class.getDeclaredField() has succeeded and the field may be declared in the proxy class.
     *
     * @param field default Field object
     * @param name Field name
     * @param clazz Class on which the field should be checked
     * @return a Field object that represents the specified field
     * @throws ClassNotFoundException
     * @throws SecurityException
     * @throws NoSuchFieldException
     */
    public static Field getDeclaredField(Field field, String name, Class clazz) throws ClassNotFoundException, SecurityException, NoSuchFieldException
    {
        if (LoadGuard.isLoading()) {
            return field;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return field;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return field;
            }
            reactor.checkAndReload(clazz);
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            // No catch here, so the NoSuchFieldException from the proxy lookup reaches the caller;
            // getField(Field, ...) relies on that to switch to the hierarchy search.
            Field rField = realClass.getDeclaredField(name);
            if (rField.getType().equals(field.getType())) {
                return field;
            }
            return rField;
        }
    }

    /**
     * Called when Class.getField() has thrown a NoSuchFieldException and the field may be declared in the proxy class.
     *
     * @param noSuchFieldException exception thrown by Class.getField()
     * @param name Field name
     * @param clazz Class on which the field should be checked
     * @return a Field object that represents the specified field
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     */
    public static Field getField(NoSuchFieldException noSuchFieldException, String name, Class clazz) throws ClassNotFoundException, NoSuchFieldException
    {
        if (LoadGuard.isLoading()) {
            throw noSuchFieldException;
        }
        else if (clazz.isInterface()) {
            throw noSuchFieldException; // ignore all interfaces fields
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            throw noSuchFieldException;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                throw noSuchFieldException;
            }
            reactor.checkAndReload(clazz);
            LinkedList classHierarchy = getClassHierarchy(clazz);
            while (classHierarchy.size() > 0){
                Class checkclass = (Class) classHierarchy.removeFirst();
                try {
                    // getDeclaredField on each class in the list; the per-class
                    // NoSuchFieldException is swallowed so the walk continues to the next class.
                    Field cField = checkclass.getDeclaredField(name);
                    if(!Modifier.isPublic(cField.getModifiers())) {
                        continue;
                    }
                    return cField;
                }
                catch (NoSuchFieldException e) {}
            }
            throw noSuchFieldException;
        }
    }

    /**
     * Called when Class.getField() has succeeded and the field may be declared in the proxy class.
     *
     * @param field default Field object
     * @param name Field name
     * @param clazz Class on which the field should be checked
     * @return a Field object that represents the specified field
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     */
    public static Field getField(Field field, String name, Class clazz) throws ClassNotFoundException, NoSuchFieldException
    {
        if (LoadGuard.isLoading()) {
            return field;
        }
        else if (clazz.isInterface()) {
            return field; // ignore all interfaces fields
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return field;
        }
        else {
            try {
                // The return value is discarded. Only a thrown NoSuchFieldException matters, and
                // it then becomes the exception that the fallback search rethrows on failure.
                getDeclaredField(field, name, clazz);
                return field;
            }
            catch (NoSuchFieldException e) {
                return getField(e, name, clazz);
            }
        }
    }

    /**
     * Merges the plain declared fields with the proxy's, matching them by FieldKey equality. The
     * result holds originals that the proxy also has, keeping the original Field objects, plus
     * proxy-only fields. Originals the proxy lacks are dropped. Example: plain {a, b}, proxy {b,
     * c} gives {b (original), c (proxy)}. The result comes from HashMap values, so its order is
     * unspecified.
     */
    public static Field[] getDeclaredFields(Field[] fields, Class clazz) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return fields;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return fields;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if (!reactor.hasRebelClass(clazz)) {
                return fields;
            }
            reactor.checkAndReload(clazz);
            Map old = new HashMap();
            Map newf = new HashMap();
            for (int i = 0; i < fields.length; i++) {
                old.put(new FieldKey(fields[i]), fields[i]);
            }
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            Field[] cFields = realClass.getDeclaredFields();
            for (int i = 0; i < cFields.length; i++) {
                // serialVersionUID from the proxy is kept only when clazz is assignable to
                // java.io.Serializable; every other field name is kept unconditionally.
                if ((serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(clazz) || !cFields[i].getName().equals("serialVersionUID")) {
                    newf.put(new FieldKey(cFields[i]), cFields[i]);
                }
            }
            // Removing through keySet() views removes the map entries too. First the originals the
            // proxy lacks are dropped, then the proxy entries already covered are dropped, and the
            // remainder is merged in.
            old.keySet().retainAll(newf.keySet());
            newf.keySet().removeAll(old.keySet());
            old.putAll(newf);
            return (Field[])old.values().toArray(new Field[old.values().size()]);
        }
    }

    /**
     * Filters the plain public field list for every caller outside loading: reserved names are
     * removed, serialVersionUID is removed for non-Serializable classes, and duplicates are
     * collapsed by FieldKey. For tracked classes the list is then rebuilt from the public declared
     * fields of the whole hierarchy, and the proxy is not consulted.
     */
    public static Field[] getFields(Field[] fields, Class clazz) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return fields;
        }
        Map old = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            if(isRebelField(fields[i].getName())){
                continue;
            }
            // The field is kept if clazz is Serializable or the name is not serialVersionUID, so
            // that name is dropped only for classes that are not serializable.
            if ((serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(clazz) || !fields[i].getName().equals("serialVersionUID")) {
                old.put(new FieldKey(fields[i]), fields[i]);
            }
        }
        fields = (Field[])old.values().toArray(new Field[old.values().size()]);
        // The loader check comes after filtering, so classes from ordinary loaders also get the
        // reserved names and serialVersionUID removed.
        if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return fields;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return fields;
            }
            old.clear();
            LinkedList classHierarchy = getClassHierarchy(clazz);
            while (classHierarchy.size() > 0){
                // The walk goes from the end of the list backwards (interfaces, then Object, up to
                // clazz). A later put replaces an earlier one with an equal FieldKey, so a class
                // nearer clazz wins. Example: with [C, B, Object, I, K, J], an equal-keyed field
                // in both B and C ends up as C's.
                Class checkclass = (Class) classHierarchy.removeLast();
                Field cField[] = checkclass.getDeclaredFields();
                for (int i = 0; i < cField.length; i++) {
                    String fieldName = cField[i].getName();
                    if (!Modifier.isPublic(cField[i].getModifiers())
                            || isRebelField(fieldName)
                            || (!(serializableClass == null ? (serializableClass = classForName("java.io.Serializable")) : serializableClass).isAssignableFrom(clazz) && fieldName.equals("serialVersionUID"))) {
                        continue;
                    }
                    FieldKey key = new FieldKey(cField[i]);
                    old.put(key, cField[i]);
                }
            }

            return (Field[])old.values().toArray(new Field[old.values().size()]);
        }
    }

    /**
     * Works like getFields for methods: it drops "__rebel_bypass__" and collapses duplicates by
     * MethodKey for every caller outside loading. For tracked classes it rebuilds the list from
     * the public declared methods of the hierarchy, with classes nearer clazz overriding equal
     * MethodKeys.
     */
    public static Method[] getMethods(Class clazz, Method methods[]) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return methods;
        }
        Map old = new HashMap();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals("__rebel_bypass__")) {
                continue;
            }
            old.put(new MethodKey(methods[i]), methods[i]);
        }
        methods = (Method[])old.values().toArray(new Method[old.values().size()]);
        if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return methods;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return methods;
            }
            old.clear();
            LinkedList classHierarchy = getClassHierarchy(clazz);
            while (classHierarchy.size() > 0){
                // The reverse walk makes subclass declarations overwrite superclass and interface
                // ones that share a MethodKey, which mirrors overriding.
                Class checkclass = (Class) classHierarchy.removeLast();
                Method cMethods[] = checkclass.getDeclaredMethods();
                for (int i = 0; i < cMethods.length; i++) {
                    if (!Modifier.isPublic(cMethods[i].getModifiers())) {
                        continue;
                    }
                    MethodKey key = new MethodKey(cMethods[i]);
                    old.put(key, cMethods[i]);
                }
            }

            return (Method[])old.values().toArray(new Method[old.values().size()]);
        }
    }

    /**
     * Interfaces are handled before the LoadGuard check, so "__rebel_bypass__" is removed from an
     * interface's declared methods even during loading, and the original order is kept. Classes
     * get the same retain/remove/merge of plain and proxy methods as getDeclaredFields, keyed by
     * MethodKey.
     */
    public static Method[] getDeclaredMethods(Class clazz, Method methods[]) throws ClassNotFoundException
    {
        if (clazz.isInterface()) {
            List old = new ArrayList();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("__rebel_bypass__")) {
                    continue;
                }
                old.add(methods[i]);
            }
            return (Method[])old.toArray(new Method[old.size()]);
        }
        if (LoadGuard.isLoading()) {
            return methods;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return methods;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return methods;
            }
            reactor.checkAndReload(clazz);
            Map old = new HashMap();
            Map newm = new HashMap();
            for (int i = 0; i < methods.length; i++) {
                old.put(new MethodKey(methods[i]), methods[i]);
            }
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            Method cMethods[] = realClass.getDeclaredMethods();
            for (int i = 0; i < cMethods.length; i++) {
                // The proxy's "__init__" methods are never reported as declared methods.
                if (cMethods[i].getName().equals("__init__")) {
                    continue;
                }
                newm.put(new MethodKey(cMethods[i]), cMethods[i]);
            }
            // After these three steps the result holds originals that have a proxy counterpart,
            // plus proxy-only methods. Originals missing from the proxy are dropped.
            old.keySet().retainAll(newm.keySet());
            newm.keySet().removeAll(old.keySet());
            old.putAll(newm);
            return (Method[])old.values().toArray(new Method[old.values().size()]);
        }
    }

    /**
     * Called when Class.getMethod() has succeeded and the method may be declared in the proxy class.
     *
     * @param clazz Class on which the method should be checked
     * @param m default Method object
     * @param name Method name
     * @param parameterTypes parameters which the desired method has
     * @return a Method object that represents the specified method
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    public static Method getMethod(Class clazz, Method m, String name, Class[] parameterTypes) throws NoSuchMethodException, ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return m;
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return m;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return m;
            }
            try {
                // The returned method is ignored, and only whether the probe throws matters. In
                // getDeclaredMethod(Class, Method, ...) only the final prepended-parameter lookup
                // can throw.
                getDeclaredMethod(clazz, m, name, parameterTypes);
                return m;
            }
            catch (NoSuchMethodException e) {
                return getMethod(clazz, e, name, parameterTypes);
            }
        }
    }

    /**
     * Called when Class.getMethod() has thrown a NoSuchMethodException and the method may be declared in the proxy class.
     *
     * @param noSuchMethodException exception thrown by Class.getMethod()
     * @param clazz Class on which the method should be checked
     * @param name Method name
     * @param parameterTypes parameters which the desired method has
     * @return a Method object that represents the specified method
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    public static Method getMethod(Class clazz, NoSuchMethodException noSuchMethodException, String name, Class[] parameterTypes) throws NoSuchMethodException, ClassNotFoundException
    {

        if (LoadGuard.isLoading()) {
            throw noSuchMethodException;
        }
        else if (clazz.isInterface()) {
            throw noSuchMethodException; // ignore all interface methods
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            throw noSuchMethodException;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                throw noSuchMethodException;
            }
            reactor.checkAndReload(clazz);
            LinkedList classHierarchy = getClassHierarchy(clazz);
            while(classHierarchy.size() > 0){
                // Reassigning clazz is harmless here because the hierarchy list was already
                // computed from it.
                clazz = (Class) classHierarchy.removeFirst();
                try {
                    Method cMethod = clazz.getDeclaredMethod(name, parameterTypes);
                    if(!Modifier.isPublic(cMethod.getModifiers())) {
                        continue;
                    }
                    return cMethod;
                }
                catch (NoSuchMethodException e) {}
            }
            throw noSuchMethodException;
        }
    }

    /**
     * Called when Class.getDeclaredMethod() has succeeded and the method may be declared in the proxy class.
     *
     * @param clazz Class on which the method should be checked
     * @param m default Method object
     * @param name Method name
     * @param parameterTypes parameters which the desired method has
     * @return a Method object that represents the specified method
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    public static Method getDeclaredMethod(Class clazz, Method m, String name, Class[] parameterTypes) throws NoSuchMethodException, ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return m;
        }
        else if (clazz.isInterface()) {
            return m; // ignore interfaces too
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            return m;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                return m;
            }
            reactor.checkAndReload(clazz);
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            // getVersionedMethodDescriptor runs under its own LoadGuard bracket, so any reflection
            // it triggers here passes through unaltered.
            if(getVersionedMethodDescriptor(m) != null) {
                return m;
            }
            // Check for static pair method
            try {
                Method pair = realClass.getDeclaredMethod(name + "__RS__", parameterTypes);
                if (!m.getReturnType().equals(pair.getReturnType())) {
                    return pair;
                }
                return m;
            }
            catch (NoSuchMethodException e) {}
            // Check for plain method
            try {
                Method pair = realClass.getDeclaredMethod(name, parameterTypes);
                if (!m.getReturnType().equals(pair.getReturnType())) {
                    return pair;
                }
                return m;
            }
            catch (NoSuchMethodException e) {}
            // Check for virtual pair method
            Class[] newparams = parameterTypes == null ? new Class[0] : parameterTypes;
            Class[] params = new Class[newparams.length + 1];
            params[0] = clazz;
            System.arraycopy(newparams, 0, params, 1, newparams.length);
            Method pair = realClass.getDeclaredMethod(name, params);
            if (!m.getReturnType().equals(pair.getReturnType())) {
                return pair;
            }
            return m;
        }
    }

    /**
     * Called when Class.getDeclaredMethod() has thrown a NoSuchMethodException and the method may be declared in the proxy class.
     *
     * @param noSuchMethodException exception thrown by Class.getDeclaredMethod()
     * @param clazz Class on which the method should be checked
     * @param name Method name
     * @param parameterTypes parameters which desired method has
     * @return a Method object that represents the specified method
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    public static Method getDeclaredMethod(Class clazz, NoSuchMethodException noSuchMethodException, String name, Class[] parameterTypes) throws NoSuchMethodException, ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            throw noSuchMethodException;
        }
        else if (clazz.isInterface()) {
            throw noSuchMethodException; // ignore interfaces too
        }
        else if (!RebelClassLoaders.isRebelClassLoader(clazz.getClassLoader())) {
            throw noSuchMethodException;
        }
        else {
            RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
            RebelRuntime reactor = cl.getRebelRuntime();
            if(!reactor.hasRebelClass(clazz)) {
                throw noSuchMethodException;
            }
            reactor.checkAndReload(clazz);
            Class realClass = reactor.getRebelClassRuntime(clazz).getProxyClass(reactor);
            // Check for static pair method
            try {
                // The "__RS__" form is tried first, so it shadows a plain method with the same
                // name and parameters.
                return realClass.getDeclaredMethod(name + "__RS__", parameterTypes);
            }
            catch (NoSuchMethodException e) {
            }
            // Check for plain method
            try {
                return realClass.getDeclaredMethod(name, parameterTypes);
            }
            catch (NoSuchMethodException e) {
            }
            // Check for virtual pair method
            Class[] newparams = parameterTypes == null ? new Class[0] : parameterTypes;
            Class[] params = new Class[newparams.length + 1];
            params[0] = clazz;
            System.arraycopy(newparams, 0, params, 1, newparams.length);
            try {
                return realClass.getDeclaredMethod(name, params);
            }
            catch (NoSuchMethodException ne) {
                throw noSuchMethodException;
            }
        }
    }

    /**
     * Looks up the registered method holder for m. A name containing "$$M$" marks a versioned
     * class, and its registry name is the text before that marker in slash form: "p.Foo$$M$2"
     * becomes "p/Foo". The descriptor is "(" + parameter descriptors + ")" + return descriptor.
     * Returns null when the loader has no rebel loader or runtime, or when the class is not
     * registered. All of this runs under LoadGuard.
     */
    public static ProxyHolder getVersionedMethodDescriptor(Method m) throws ClassNotFoundException
    {
        LoadGuard.startLoading();
        try {
            boolean versionedMethod = isVersionedMethod(m);

            Class declaringClass = m.getDeclaringClass();

            Class params[] = m.getParameterTypes();

            RebelClassLoader tloader = RebelClassLoaders.getRebelClassLoader(declaringClass.getClassLoader());
            if (tloader == null) {
                return null;
            }
            RebelRuntime reactor = tloader.getRebelRuntime();
            if (reactor == null) {
                return null;
            }
            ProxyRegistry registry;
            String className;
            if (versionedMethod) {
                int pos = declaringClass.getName().indexOf("$$M$");
                // indexOf is safe to use here only because versionedMethod guarantees the marker
                // is present; otherwise pos would be -1 and substring would throw.
                className = declaringClass.getName().substring(0, pos).replace('.', '/');
            }
            else {
                className = declaringClass.getName().replace('.', '/');
            }
            registry = reactor.getClassRuntime(className);
            if (registry == null) {
                return null; // class not found
            }
            StringBuffer sb = new StringBuffer("(");
            // Non-static, non-versioned methods take the declaring class as first parameter
            if (!versionedMethod && !Modifier.isStatic(m.getModifiers())) {
                sb.append(Descriptors.typeDescriptor(m.getDeclaringClass()));
            }
            for (int i = 0; i < params.length; i++) {
                sb.append(Descriptors.typeDescriptor(params[i]));
            }
            sb.append(')');
            sb.append(Descriptors.typeDescriptor(m.getReturnType()));
            String targetDescriptor = sb.toString();
            String targetName = m.getName();
            // Static methods of non-versioned classes are registered under name+"__RS__", matching
            // the first lookup in getDeclaredMethod.
            if (!versionedMethod && Modifier.isStatic(m.getModifiers())) {
                targetName = m.getName() + "__RS__";
            }
            return registry.getMethod(reactor, targetName, targetDescriptor);
        }
        finally {
            LoadGuard.stopLoading();
        }
    }

    /**
     * True exactly when the declaring class's name contains "$$M$". The name is read inside the
     * LoadGuard bracket so an intercepted getName passes through.
     */
    public static boolean isVersionedMethod(Method m)
    {
        LoadGuard.startLoading();
        try {
            if (m.getDeclaringClass().getName().indexOf("$$M$") != -1) {
                return true;
            }
            return false;
        }
        finally {
            LoadGuard.stopLoading();
        }
    }

    /**
     * Reads the modifiers through MethodModifiers.getModifiers rather than m.getModifiers, then
     * tests the abstract bit.
     */
    public static boolean isAbstractMethod(Method m)
    {
        return Modifier.isAbstract(MethodModifiers.getModifiers(m));
    }

    /**
     * Uses the same "$$M$" name test as isVersionedMethod, applied to the field's declaring class.
     */
    public static boolean isVersionedField(Field f)
    {
        LoadGuard.startLoading();
        try {
            if (f.getDeclaringClass().getName().indexOf("$$M$") != -1) {
                return true;
            }
            return false;
        }
        finally {
            LoadGuard.stopLoading();
        }
    }

    /**
     * The declaring class's loader must map to a RebelClassLoader, since the result of
     * getRebelClassLoader is dereferenced directly. Static methods go to invokeStatic and ignore
     * object; others go to invokeVirtual with object as the receiver. Both receive the dotted
     * class name, the method name and Descriptors.methodDescriptor(m).
     */
    public static InvocationResult invokeReflection(Object object, Object[] args, Method m) throws Throwable
    {
        RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(m.getDeclaringClass().getClassLoader());
        RebelRuntime reactor = cl.getRebelRuntime();
        if (Modifier.isStatic(m.getModifiers())) {
            return reactor.invokeStatic(args,
                m.getDeclaringClass().getName(),
                m.getName(),
                Descriptors.methodDescriptor(m));
        }
        else {
            return reactor.invokeVirtual(object, args,
                m.getDeclaringClass().getName(),
                m.getName(),
                Descriptors.methodDescriptor(m));
        }
    }

    /**
     * True when clazz has a public method "__rebel_bypass__"(Object[], String, String, String),
     * declared or inherited, since getMethod is used. The lookup runs under LoadGuard so the
     * getMethod hooks above return plain results while it runs.
     */
    public static boolean hasRebelBypass(Class clazz)
    {
        LoadGuard.startLoading();
        try {
            // Check for rebel bypass method
            clazz.getMethod("__rebel_bypass__", objectArrayClass == null ? (objectArrayClass = classForName("[Ljava.lang.Object;")) : objectArrayClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
            return true;
        }
        catch (NoSuchMethodException e) {
            return false;
        }
        finally {
            LoadGuard.stopLoading();
        }
    }

    /**
     * If a versioned holder exists, its access flags replace the JVM modifiers; otherwise the
     * incoming modifiers are returned as they are.
     */
    public static int getMethodModifiers(int modifiers, Method m) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return modifiers;
        }
        ProxyHolder proxyHolder = getVersionedMethodDescriptor(m);
        if (proxyHolder == null) {
            return modifiers;
        }
        return proxyHolder.getAccess();
    }

    /**
     * Any method of a class the runtime tracks is reported as not synthetic; untracked classes, or
     * a null runtime, keep the original flag c. There is no LoadGuard check here.
     */
    public static boolean isMethodSynthetic(boolean c, Method m)
    {
        RebelRuntime r = RebelClassLoaders.getRebelRuntime(m.getDeclaringClass());
        if(r == null) return c;
        if(r.hasRebelClass(m.getDeclaringClass())) return false;
        return c;
    }

    /**
     * Removes "__RS__" and everything after its first occurrence. Example: "foo__RS__" becomes
     * "foo". The name argument is returned only during loading, and otherwise m.getName() is
     * re-read under the guard so that call passes through.
     */
    public static String getMethodName(String name, Method m) throws ClassNotFoundException
    {
        if (LoadGuard.isLoading()) {
            return name;
        }
        LoadGuard.startLoading();
        try {
            String reflectionName = m.getName();
            int pos = m.getName().indexOf("__RS__");
            if (pos == -1) {
                return reflectionName;
            }
            // intern() makes equal stripped names share one String instance.
            return reflectionName.substring(0, pos).intern();
        }
        finally {
            LoadGuard.stopLoading();
        }
    }

    /**
     * Outside loading, getVersionedMethodDescriptor must find a holder for m. Its source name is
     * parsed into types, which are resolved through the declaring class's loader.
     */
    public static Class[] getMethodParameterTypes(Class[] parameterTypes, Method m) throws ClassNotFoundException
    {
        if(LoadGuard.isLoading()) return parameterTypes;
        return ClassResolver.toClasses(Descriptors.parseTypes(getVersionedMethodDescriptor(m).getSourceName()), m.getDeclaringClass().getClassLoader());
    }

    /**
     * Static fields are read by looking up the declared field again and reading it with a null
     * receiver. setAccessible lets private statics be read. The lookup runs under LoadGuard, so
     * the field hooks return the plain Field. Instance fields are read through the runtime, using
     * the internal class name, the field name and the type descriptor.
     */
    public static Object getField(Object current, Field field) throws Throwable {
        if(Modifier.isStatic(field.getModifiers())) {
            Class clazz = field.getDeclaringClass();
            LoadGuard.startLoading();
            try {
                field = clazz.getDeclaredField(field.getName());
                field.setAccessible(true);
                return field.get(null);
            } finally {
                LoadGuard.stopLoading();
            }
        } else {
            return RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader()).getRebelRuntime().
                getFieldValue(current, Descriptors.internalName(field.getDeclaringClass()), field.getName(), Descriptors.typeDescriptor(field.getType()));
        }
    }

    /**
     * Mirrors getField(Object, Field). Static values are written directly under LoadGuard, and the
     * finally block still runs on the early return. Instance values go through the runtime's
     * setFieldValue.
     */
    public static void setField(Object current, Object value, Field field) throws Throwable {
        if(Modifier.isStatic(field.getModifiers())) {
            Class clazz = field.getDeclaringClass();
            LoadGuard.startLoading();
            try {
                field = clazz.getDeclaredField(field.getName());
                field.setAccessible(true);
                field.set(null, value);
                return;
            } finally {
                LoadGuard.stopLoading();
            }
        }
        RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader()).getRebelRuntime().
                setFieldValue(current, value, Descriptors.internalName(field.getDeclaringClass()), field.getName(), Descriptors.typeDescriptor(field.getType()));
    }

    /**
     * Takes the modifiers from the proxy's field of the same name, falling back to the incoming
     * value when the proxy lacks it. checkAndReload is not called here, so the proxy returned by
     * getRebelClassRuntime is used as it currently stands.
     */
    public static int getFieldModifiers(int modifiers, Field field) throws ClassNotFoundException {
        if(LoadGuard.isLoading()) return modifiers;
        if (!RebelClassLoaders.isRebelClassLoader(field.getDeclaringClass().getClassLoader())) {
            return modifiers;
        }
        RebelClassLoader cl = RebelClassLoaders.getRebelClassLoader(field.getDeclaringClass().getClassLoader());
        RebelRuntime reactor = cl.getRebelRuntime();
        if(!reactor.hasRebelClass(field.getDeclaringClass())) {
            return modifiers;
        }
        Class realClass = reactor.getRebelClassRuntime(field.getDeclaringClass()).getProxyClass(reactor);
        try {
            field = realClass.getDeclaredField(field.getName());
            return field.getModifiers();
        } catch(NoSuchFieldException e) {
            return modifiers;
        }
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError with the same message,
     * so the inline caching expressions need no throws clause. The single-argument Class.forName
     * resolves through this class's own loader.
     */
    static Class classForName(String name){
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
