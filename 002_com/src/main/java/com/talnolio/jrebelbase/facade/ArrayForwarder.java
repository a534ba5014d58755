/*
 * Runs array reads, writes, lengths, copies, clones and identity comparisons through a two-slot
 * wrapper scheme: a wrapper is an array of length 2 whose slot 0 holds a private marker object and
 * slot 1 the real array. Each public entry point first checks ReloadState.beforeReload(); while
 * that holds, it acts like the plain JDK operation on the array it was given. Afterwards it
 * unwraps any wrapper and, where the wrapper's component type and the real array's element types
 * differ, passes elements through ValueConverter.convertArgument. Wrapper slots are written with
 * UnsafeHelper.putObject at offsets derived from FacadeConstants rather than with ordinary array
 * stores.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.EnvironmentCheck;
import com.talnolio.javarebel.UnsafeHelper;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class ArrayForwarder {
    /**
     * Any array whose length is not 2 is never treated as a wrapper, so unwrapArray hands it back
     * unchanged.
     */
    private static final int WRAPPER_LENGTH = 2;

    /**
     * Compared by identity, so only arrays filled by wrapArray are recognised as wrappers; no user
     * value can equal this object.
     */
    private static final Object WRAPPER_MARKER = new Object();

    /**
     * Touching FacadeConstants here runs its static initialisation now, not on the first offsetOf
     * call.
     */
    public static void init() {
        // trigger class load
        new FacadeConstants();
    }

    /**
     * Null passes through unchanged on both paths, because unwrapArray returns null as is.
     */
    public static Object[] arrayOriginal(Object[] array) {
        if (ReloadState.beforeReload()) {
            return array;
        }
        return unwrapArray(array);
    }

    /**
     * Returns slot 1 only when the array has length 2 and slot 0 is the marker; otherwise returns
     * the input itself. For example, a two-element String[] {"a","b"} comes back unchanged because
     * "a" is not the marker.
     */
    private static Object[] unwrapArray(Object[] array) {
        if (array == null || array.length != WRAPPER_LENGTH) return array;
        Object[] rawArray = array;
        // On VMs that are not IBM or OpenJ9 and run Java before 21, the two slots are read from a
        // fresh Object[] copy; otherwise they are read from the array itself.
        if (!EnvironmentCheck.isIbmOrOpenJ9() && EnvironmentUtil.getJavaVersion() < 21) {
            Object[] copy = new Object[WRAPPER_LENGTH];
            System.arraycopy(array, 0, copy, 0, WRAPPER_LENGTH);
            rawArray = copy;
        }
        if (getElement(rawArray, 0) == WRAPPER_MARKER) {
            return (Object[]) getElement(rawArray, 1);
        }
        return array;
    }

    /**
     * Creates a wrapper array of length 2 out of {@code src}. First member of the array is a marker
     * and second is the original array that was passed in.
     *
     * @param src source array that needs to be wrapped
     * @param componentType the component type of the wrapper array
     */
    static Object[] createWrapperArray(Object[] src, Class<?> componentType) {
        // Array component types are rejected, so the wrapper's depth comes only from the source
        // array. The source is unwrapped first, so wrapping an existing wrapper stores the real
        // array and not the wrapper; a null source gives null.
        if (componentType.isArray()) throw new IllegalArgumentException("array class not expected");

        Object[] unwrapped2 = unwrapArray(src);
        if (unwrapped2 == null) return null;
        // One entry per dimension of the source; only the outer one is set, so a String[][] source
        // with an Object component type gives Array.newInstance(Object, {2, 0}), an Object[2][0]
        // whose two empty inner arrays wrapArray then overwrites.
        int[] dimensions = new int[dimensionCount(unwrapped2)];
        dimensions[0] = WRAPPER_LENGTH;
        
        Object[] dst = (Object[]) Array.newInstance(componentType, dimensions);

        wrapArray(dst, unwrapped2);

        return dst;
    }

    /**
     * Creates a wrapped array.
     * 
     * @param dst wrapper array
     * @param array original array
     */
    private static void wrapArray(Object[] dst, Object[] array) {
        // Written through UnsafeHelper rather than dst[0] = ..., since an ordinary store of a
        // plain Object into an array with a narrower component type would throw
        // ArrayStoreException.
        setElement(dst, 0, WRAPPER_MARKER);
        setElement(dst, 1, array);
    }

    /**
     * The index is widened to long before shifting, so large indexes cannot overflow int. Example
     * with indexShift 2 and baseOffset 16: index 1 gives (1 << 2) + 16 = 20.
     */
    private static long offsetOf(int index) {
        return ((long) index << FacadeConstants.indexShift) + FacadeConstants.baseOffset;
    }

    /**
     * Sets wrapper array element.
     * 
     * @param dst wrapper array
     * @param index index of the element to set
     * @param value value to set
     */
    private static void setElement(Object[] dst, int index, Object value) {
        UnsafeHelper.putObject(dst, offsetOf(index), value);
    }

    /**
     * Get wrapper array element.
     * 
     * @param array wrapper array
     * @param index index of element to get
     * @return element from array at index
     */
    private static Object getElement(Object[] array, int index) {
        // On Java 21 and later, outside IBM or OpenJ9, elements are read through reflection;
        // otherwise by a direct index.
        if (EnvironmentUtil.getJavaVersion() >= 21 && !EnvironmentCheck.isIbmOrOpenJ9()) {
            return Array.get(array, index);
        }
        return array[index];
    }

    /**
     * Counts nested array levels of the runtime class; for example, String[][] gives 2 and
     * Object[] gives 1.
     */
    private static int dimensionCount(Object[] array) {
        int dims = 0;
        Class<?> clazz = array.getClass();
        while (clazz.isArray()) {
            dims++;
            clazz = clazz.getComponentType();
        }
        return dims;
    }

    public static Object arrayLoad(Object[] array, int index) {
        if (ReloadState.beforeReload()) {
            return array[index];
        }
        return arrayOriginalLoad(array, index);
    }

    /**
     * The index applies to the unwrapped array, so an out-of-range index fails against the real
     * length. The element is converted to the wrapper's component type only when a wrapper was
     * actually removed.
     */
    public static Object arrayOriginalLoad(Object[] array, int index) {
        Object[] originalArray = unwrapArray(array);
        Object result = originalArray[index];
        // convert only when the array was unwrapped
        if (originalArray != array) {
            result = ValueConverter.convertArgument(result, array.getClass().getComponentType());
        }
        return result;
    }

    /**
     * After reload, a null array gets a bare NullPointerException. Primitive arrays go to
     * Array.set, and reference arrays are checked with ReflectionFacade.isAssignableFrom before
     * being stored.
     */
    public static void arraySet(Object array, int index, Object value) {
        if (ReloadState.beforeReload()) {
            Array.set(array, index, value);
        } else {
            if (array == null) {
                throw new NullPointerException();
            }
        }
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("Argument is not an array");
        }
        if (array.getClass().getComponentType().isPrimitive()) {
            Array.set(array, index, value);
        } else {
            // Null is stored without a type check because any reference array accepts it.
            if (value != null) {                
                if(!ReflectionFacade.isAssignableFrom(array.getClass().getComponentType(), value.getClass())) {
                    throw new IllegalArgumentException("array element type mismatch");
                }
            }
            arrayStore((Object[]) array, index, value);
        }
    }

    /**
     * Primitive arrays are never wrappers, so only reference arrays are routed through arrayLoad
     * for unwrapping and conversion.
     */
    public static Object arrayGet(Object array, int index) {
        if (ReloadState.beforeReload()) {
            return Array.get(array, index);
        }
        if (array == null) {
            throw new NullPointerException();
        }
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("Argument is not an array");
        }
        if (array.getClass().getComponentType().isPrimitive()) {
            return Array.get(array, index);
        } else {
            return arrayLoad((Object[]) array, index);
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
     * The value is converted only when the real array is not exactly Object[] and the value is not
     * already an instance of its component type; null and matching values are stored as they are.
     */
    public static void arrayOriginalStore(Object[] array, int index, Object value) {
        Object[] unwrapArray = unwrapArray(array);
        if (value != null) {
            if (unwrapArray.getClass() != Object[].class
                && !unwrapArray.getClass().getComponentType().isInstance(value)) {
                value = ValueConverter.convertArgument(value, unwrapArray.getClass().getComponentType());
            }
        }
        unwrapArray[index] = value;
    }

    /**
     * For a wrapper this reports the real array's length, not 2.
     */
    public static int arrayLength(Object[] array) {
        if (ReloadState.beforeReload()) {
            return array.length;
        }
        return unwrapArray(array).length;
    }

    /**
     * A null or negative argument goes straight to System.arraycopy, so it throws the standard JDK
     * exception. Primitive arrays also go there, since only Object[] pairs can be wrappers.
     */
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        if (ReloadState.beforeReload() || src == null || dest == null || srcPos < 0 || destPos < 0 || length < 0) {
            System.arraycopy(src, srcPos, dest, destPos, length);
            return;
        }
        if (src instanceof Object[] && dest instanceof Object[]) {
            Object[] srcUnwrapped = unwrapArray((Object[]) src);
            Object[] destUnwrapped = unwrapArray((Object[]) dest);
            copyElements(srcUnwrapped, srcPos, destUnwrapped, destPos, length);
        } else {
            System.arraycopy(src, srcPos, dest, destPos, length);
        }
    }

    /**
     * Elements are converted one by one only when the destination is not Object[], the arrays are
     * distinct, and their classes differ. Bounds are checked before the loop so that nothing is
     * written on failure. All other cases use System.arraycopy, which also handles overlapping
     * ranges within one array.
     */
    private static void copyElements(Object[] src, int srcPos, Object[] dest, int destPos, int length) {
        Class<?> clazz = dest.getClass();
        if (clazz != Object[].class && src != dest && clazz != src.getClass()) {
            if (srcPos + length > src.length || destPos + length > dest.length) {
                throw new ArrayIndexOutOfBoundsException();
            }
            
            Class<?> component = clazz.getComponentType();
            for (int i = 0; i < length; i++) {
                dest[destPos + i] = ValueConverter.convertArgument(src[srcPos + i], component);
            }
        } else {
            System.arraycopy(src, srcPos, dest, destPos, length);
        }
    }

    /**
     * Both sides are unwrapped, then compared element by element with ==, not equals. Two wrappers
     * of the same array, or two arrays holding identical references in the same order, compare
     * true; a single null side compares false.
     */
    public static boolean trueEquals(Object[] lwv1, Object[] lwv2) {
        Object[] v1Orig = arrayOriginal(lwv1);
        Object[] v2Orig = arrayOriginal(lwv2);

        if (v1Orig == v2Orig) {
            return true;
        }
        if (v1Orig == null || v2Orig == null) {
            return false;
        }

        int length = v1Orig.length;
        if (v2Orig.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (v1Orig[i] != v2Orig[i]) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * An array that is not a wrapper is cloned directly. For a wrapper, the result has the
     * wrapper's component type and the real array's length, and each element is converted.
     */
    public static Object cloneArray(Object what) {
        if (what == null) {
            return null;
        }
        Object[] what2 = arrayOriginal((Object[]) what);
        if (what2 == what) {
            return ((Object[])what).clone();
        } else {
            Class<?> componentType = what.getClass().getComponentType();
            int length = what2.length;
            Object[] result = (Object[]) Array.newInstance(componentType, length);
            for (int i = 0; i < length; i++) {
                result[i] = ValueConverter.convertArgument(what2[i], componentType);
            }
            return result;
        }
    }

    public static int getLength(Object array) {
        if (ReloadState.beforeReload()) {
            return Array.getLength(array);
        }
        if (array instanceof Object[])
            return Array.getLength(unwrapArray((Object[])array));
        return Array.getLength(array);
    }

    /**
     * Takes the converting path only when a wrapper was removed and the real array's class differs
     * from newType. It copies min(length, newLength) elements; for example, a real length of 3
     * with newLength 5 converts elements 0 to 2 and leaves 3 and 4 null.
     */
    public static Object[] copyOf(Object[] original, int newLength, Class<Object[]> newType) {
        if (ReloadState.beforeReload()) {
            return Arrays.copyOf(original, newLength, newType);
        }
        Object[] unwrapArray = unwrapArray(original);
        if (unwrapArray != original && unwrapArray.getClass() != newType) {
            Object[] result = newType == Object[].class 
                ? new Object[newLength] 
                        : (Object[]) Array.newInstance(newType.getComponentType(), newLength);
            copyElements(unwrapArray, 0, result, 0, Math.min(unwrapArray.length, newLength));
            return result;
        } else {
            return Arrays.copyOf(unwrapArray, newLength, newType);
        }
    }

    public static Object[] copyOfRange(Object[] original, int from, int to, Class<Object[]> newType) {
        if (ReloadState.beforeReload()) {
            return Arrays.copyOfRange(original, from, to, newType);
        }
        Object[] unwrapArray = unwrapArray(original);
        // Example: from 1 and to 4 on a real array of length 3 gives newLength 3, copies min(3 -
        // 1, 3) = 2 converted elements, and leaves the last slot null. A negative length throws
        // with a "from > to" message.
        if (unwrapArray != original && unwrapArray.getClass() != newType) {
            int newLength = to - from;
            if (newLength < 0)
                throw new IllegalArgumentException(from + " > " + to);
            Object[] result = newType == Object[].class 
                ? new Object[newLength] 
                    : (Object[]) Array.newInstance(newType.getComponentType(), newLength);
            copyElements(unwrapArray, from, result, 0, Math.min(unwrapArray.length - from, newLength));
            return result;
        } else {
            return Arrays.copyOfRange(unwrapArray, from, to, newType);
        }
    }
}
