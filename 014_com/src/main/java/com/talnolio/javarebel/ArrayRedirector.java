/*
 * Lets each class version see a reference array through its own zero-length slice while the
 * elements live in one backing array. arrayZeroCopy creates slices per module and registers them
 * in ArrayRegistry. arrayOriginal maps any array back to its backing array, and loads, stores,
 * copies and clones convert elements with ObjectConverter between the two component types. When a
 * store fails because the element class has a newer version, arrayOriginalStore swaps in a
 * replacement backing array and repoints every slice at it. While ReloadState.beforeReload()
 * holds, most calls are plain array access.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;

public class ArrayRedirector {

    public static void init() {
        new ArrayRegistry(); // forces ArrayRegistry to initialize
    }

    /**
     * Handles at most one collected entry per queue per call. A dead slice leaves referenceMap and
     * its backing array's slice map, where it is keyed by slice.classInfo. A dead backing-array
     * key takes its whole slice map with it.
     */
    public synchronized static void collect() {
        if (ArrayRegistry.valueQueue != null) {
            Object ref = ArrayRegistry.valueQueue.poll();
            if (ref != null) {
                VersionedRef slice = (VersionedRef)ref;
                ArrayRegistry.referenceMap.remove(slice);
                DefaultHashMap<Module, VersionedRef> slices = ArrayRegistry.slicesByArray.get(new WeakArrayKey(slice.current, null));
                if (slices != null) {
                    slices.remove(slice.classInfo);
                }
            }
        }

        if (ArrayRegistry.keyQueue != null) {
            Object ref = ArrayRegistry.keyQueue.poll();
            if (ref != null) {
                WeakArrayKey key = (WeakArrayKey)ref;
                DefaultHashMap<Module, VersionedRef> slices = ArrayRegistry.slicesByArray.remove(key);
                if (slices != null) {
                    slices.clear();
                }
            }
        }
    }

    /**
     * Set by the first backing-array replacement. Until then only zero-length arrays can be
     * slices, so arrayOriginal skips the lookup for non-empty ones.
     */
    private volatile static boolean arrayReplaced = false;

    /**
     * Returns the registered backing array. It returns the argument itself when that is null,
     * unregistered, or the lookup is skipped: before a reload, or for a non-empty array while
     * arrayReplaced is false.
     */
    public static Object[] arrayOriginal(Object[] array) {
        if (ReloadState.beforeReload() || array == null) return array;
        if (array.length != 0) {
            if (!arrayReplaced) {
                return array;
            }
        }

        // zero-length arrays may be slices made by arrayZeroCopy, so they are always looked up
        VersionedRef ref = ArrayRegistry.referenceMap.get(new WeakArrayKey(array, null));
        if (ref != null) {
            return (Object[]) ref.current;
        }
        return array;
    }


    /**
     * Returns this module's zero-length slice of original's backing array, creating and
     * registering it on first use. A ref whose slice array has been collected is dropped and
     * rebuilt.
     */
    public static Object[] arrayZeroCopy(Object[] original, Module module) {
        original = arrayOriginal(original);
        if (original == null) return null;

        DefaultHashMap<Module, VersionedRef> slices;
        // The lock makes the get-then-put atomic, so one array never gets two slice maps. The
        // lookup key has no queue, while the stored key is registered with keyQueue so collect
        // learns when the backing array dies.
        synchronized (ArrayRegistry.slicesByArray) {
            WeakArrayKey key = new WeakArrayKey(original, null);
            slices = ArrayRegistry.slicesByArray.get(key);
            if (slices == null) {
                slices = new DefaultHashMap<Module, VersionedRef>();
                ArrayRegistry.slicesByArray.put(new WeakArrayKey(original, ArrayRegistry.keyQueue), slices);
            }
        }

        synchronized (slices) {
            VersionedRef ref = slices.get(module);

            if (ref != null) {
                if (ref.get() == null) {
                    ref = null;
                    slices.remove(module);
                }
            }

            if (ref == null) {
                Class<?> componentType = original.getClass().getComponentType();
                Class<?> clazz = module.resolveClass(componentType);
                // The slice's component type is the module's version of the backing one, or Object
                // when ObjectConverter gives no mapping.
                Class<?> mappedType = ObjectConverter.convertClassFor(componentType, clazz);

                Object[] array = (Object[]) Array.newInstance(mappedType != null ? mappedType : Object.class, 0);
                ref = new VersionedRef(array, original, module, ArrayRegistry.valueQueue);
                slices.put(module, ref);

                ArrayRegistry.referenceMap.put(ref, ref);
            }
            return (Object[])ref.get();
        }
    }

    public static Object arrayLoad(Object[] array, int index) {
        if (ReloadState.beforeReload()) {
            return array[index];
        }
        return arrayOriginalLoad(array, index);
    }

    /**
     * Indexes the backing array, not the argument: index 3 on a zero-length slice over five
     * elements returns element 3 instead of throwing. The element is converted only when the
     * argument was a slice.
     */
    public static Object arrayOriginalLoad(Object[] object, int index) {
        Object[] requested = object;
        object = arrayOriginal(object);
        Object ret = object[index];
        if (object != requested) {
            ret = ObjectConverter.convertArgument(ret, requested.getClass().getComponentType());
        }
        return ret;
    }

    /**
     * Primitive arrays go straight to Array.set, since slices are reference arrays.
     */
    public static void arraySet(Object array, int index, Object value) {
        if (ReloadState.beforeReload()) {
            Array.set(array, index, value);
        } else {
            // the checks of Array.set, storing through arrayStore

            if (array == null) {
                throw new NullPointerException();
            } else if (!array.getClass().isArray()) {
                throw new IllegalArgumentException("Argument is not an array");
            } else if (array.getClass().getComponentType().isPrimitive()) {
                Array.set(array, index, value);
            } else {
                if (value != null && !ClassHelper.isAssignableFrom(array.getClass().getComponentType(), value.getClass())) {
                    throw new IllegalArgumentException("array element type mismatch");
                }

                arrayStore((Object[]) array, index, value);
            }
        }
    }

    public static void arrayStore(Object[] array, int index, Object value) {
        if (ReloadState.beforeReload()) {
            array[index] = value;
        } else {
            arrayOriginalStore(array, index, value);
        }
    }

    /**
     * If the JVM rejects the store, the recovery below may swap in a new backing array. Either way
     * the write is then retried with the value converted to the component type, and that retry may
     * throw again.
     */
    public static void arrayOriginalStore(Object[] array, int index, Object value) {
        Object[] requested = array;
        array = (Object[]) arrayOriginal(array);

        if (array != requested) {
            value = ObjectConverter.convertArgument(value, array.getClass().getComponentType());
        }

        try {
            array[index] = value;
        } catch (ArrayStoreException e) {
            // adims starts at -1 because the array itself is one level. Storing a Foo[] into a
            // Foo[][] gives vdims 1 and adims 1, so the two base classes are compared.
            Class<?> argumentType = value.getClass();
            int vdims = 0;
            while (argumentType.isArray()) {
                vdims++;
                argumentType = argumentType.getComponentType();
            }

            Class<?> arrayType = array.getClass();
            int adims = -1;
            while (arrayType.isArray()) {
                adims++;
                arrayType = arrayType.getComponentType();
            }
            if (vdims != adims) {
                // dimensions differ, rethrow
                throw e;
            }

            Class<?> arrayElementType = (Class<?>)VersionResolver.getCurrentClass(arrayType);
            Class<?> valueType        = (Class<?>)VersionResolver.getCurrentClass(argumentType);

            if (arrayElementType != null && arrayElementType.isAssignableFrom(valueType)) {
                // replace the array with one of the current element type
                Class<?> arrayClass = arrayElementType;
                // Rebuilds the element type at the current version. For a Foo[][] adims is 1, so
                // arrayClass becomes Foo'[] and the replacement is a Foo'[][] of equal length.
                for (; adims > 0; adims--) {
                    arrayClass = Array.newInstance(arrayClass, 0).getClass();
                }

                Object[] replacement = (Object[]) Array.newInstance(arrayClass, array.length);
                for (int i = 0; i < array.length; i++) {
                    replacement[i] = ObjectConverter.convertArgument(array[i], arrayClass);
                }

                synchronized(ArrayRegistry.slicesByArray) {
                    DefaultHashMap<Module, VersionedRef> slices = ArrayRegistry.slicesByArray.get(new WeakArrayKey(array, null));
                    if (slices == null) {
                        slices = new DefaultHashMap<Module, VersionedRef>();
                    }

                    synchronized (slices) {
                        // Existing slices now resolve to the replacement. The old array becomes a
                        // slice keyed by its defining module, so code still holding it reaches the
                        // new data.
                        for (VersionedRef sliceRef : slices.values()) {
                            sliceRef.setCurrent(replacement);
                        }

                        VersionedRef oldRef = new VersionedRef(array, replacement, ReloadRegistry.getDefiningModule(arrayElementType), ArrayRegistry.valueQueue);
                        slices.put(ReloadRegistry.getDefiningModule(array.getClass()), oldRef);
                        ArrayRegistry.referenceMap.put(oldRef, oldRef);
                    }
                    ArrayRegistry.slicesByArray.put(new WeakArrayKey(replacement, ArrayRegistry.keyQueue), slices);
                    ArrayRegistry.slicesByArray.remove(array);
                }

                // The old array no longer holds elements; from here on it serves only as a slice.
                for (int i = 0; i < array.length; i++) {
                    array[i] = null;
                }
                array = replacement;
                arrayReplaced = true;
            }

            // store into the array, replaced or not
            array[index] = ObjectConverter.convertArgument(value, array.getClass().getComponentType());
        }
    }

    public static int arrayLength(Object[] array) {
        if (ReloadState.beforeReload()) {
            return array.length;
        }

        return arrayOriginal(array).length;
    }

    /**
     * Mirrors System.arraycopy's null and bounds checks. Reference arrays are copied between
     * backing arrays element by element, converting each one to the destination component type.
     */
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) throws Exception {
        if (ReloadState.beforeReload()) {
            System.arraycopy(src, srcPos, dest, destPos, length);
        } else {
            // behaves like System.arraycopy on the original arrays
            if (src == null || dest == null) {
                throw new NullPointerException();
            }
            if (srcPos < 0 || destPos < 0 || length < 0) {
                throw new ArrayIndexOutOfBoundsException();
            }
            if (src instanceof Object[] && dest instanceof Object[]) {
                Object[] srca = (Object[])arrayOriginal((Object[])src);
                Object[] dsta = (Object[])arrayOriginal((Object[])dest);
                if (srcPos+length > srca.length || destPos+length > dsta.length) {
                    throw new ArrayIndexOutOfBoundsException();
                }

                Class<?> destType = dsta.getClass().getComponentType();
                // A backwards copy keeps an overlapping shift correct. Moving 0..2 to 1..3 forward
                // would write element 0 into slot 1 before slot 1 was read.
                if (src == dest && srcPos < destPos) {
                    // copy backwards
                    for (int i = length-1; i >= 0; i--) {
                        dsta[destPos+i] = ObjectConverter.convertArgument(srca[srcPos+i], destType);
                    }
                } else {
                    // copy forward
                    for (int i = 0; i < length; i++) {
                        dsta[destPos+i] = ObjectConverter.convertArgument(srca[srcPos+i], destType);
                    }
                }
            } else {
                System.arraycopy(src, srcPos, dest, destPos, length);
            }
        }
    }

    /**
     * A slice equals its backing array, since both are resolved first. Elements are compared by
     * reference, not equals().
     */
    public static boolean trueEquals(Object[] a1, Object[] a2) {
        a1 = arrayOriginal(a1);
        a2 = arrayOriginal(a2);

        if (a1 == a2) {
            return true;
        }

        if (a1 == null || a2 == null) {
            return false;
        }
        int length = a1.length;
        if (a2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A non-slice is simply cloned. A slice yields a new array of its own component type with the
     * backing array's length and converted elements.
     */
    public static Object cloneArray(Object original) {
        if (original == null) return null;

        Object[] oa = arrayOriginal((Object[])original);
        if (oa == original) {
            return ((Object[])original).clone();
        }

        Class<?> componentType = original.getClass().getComponentType();
        int length = oa.length;
        Object[] copy = (Object[]) Array.newInstance(componentType, length);
        for (int i = 0; i < length; i++) {
            copy[i] = ObjectConverter.convertArgument(oa[i], componentType);
        }
        return copy;
    }
}
