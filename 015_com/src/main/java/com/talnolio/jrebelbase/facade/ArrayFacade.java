package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.UnsafeAccess;
import com.talnolio.javarebel.JvmInfo;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Array operations that see through wrapped arrays. A wrapper is a two-element array
 * holding a sentinel at index 0 and the wrapped array at index 1; its elements are
 * written directly at their memory offsets.
 */
public class ArrayFacade {

    /** The length of a pair.*/
    private static final int PAIR_SIZE = 2;

    /** Sentinel to mark wrapped arrays */
    private static final Object SENTINEL = new Object();

    /**
     * Initialiser method.
     */
    public static void init() {
        // Constructing FacadeBootstrap runs its class initialisation, which sets INDEX_SHIFT and
        // BASE_OFFSET before offsetOf is used.
        new FacadeBootstrap();
    }

    
    /**
     * Returns the wrapped array, or the array itself if it is not a wrapper
     * or no reload has happened yet.
     */
    public static Object[] arrayOriginal(Object[] array) {
        // Before the first reload, wrappers are not looked into and the argument comes back as
        // given.
        if (ReloadState.beforeReload()) {
            return array;
        }
        return unwrap(array);
    }

    /**
     * Returns the wrapped array, or the array itself if it is not a wrapper.
     */
    private static Object[] unwrap(Object[] array) {
        // Only two-element arrays can be wrappers. A plain pair whose slot 0 is not SENTINEL is
        // returned unchanged.
        if (array != null && array.length == 2) {
            
            Object[] res = array;

            // On non-IBM JVMs before Java 21, both slots are read from a fresh Object[] copy
            // rather than from the wrapper itself.
            if (!JvmInfo.isIbmJvm() &&
                EnvironmentUtil.getJavaVersion() < 21) {

                res = new Object[PAIR_SIZE];
                System.arraycopy(array, 0, res, 0, PAIR_SIZE);

            }
            // A wrapper holds the sentinel at 0 and the wrapped array at 1
            if (getElement(res, 0) == SENTINEL) {
                return (Object[]) getElement(res, 1);
            }
        }
        
        return array;

    }

    /**
     * Create a wrapper over the array.
     *
     * @param array          underlying array
     * @param componentType  component type of the wrapper array
     */
    static Object[] createWrapper(Object[] array, Class<?> componentType) {
        // The wrapper's dimension count is taken from the wrapped array, so the component type
        // must itself be a non-array class.
        if (componentType.isArray()) {
            throw new IllegalArgumentException("array class not expected");
        }

        // do not wrap a wrapper
        array = unwrap(array);
        if (array == null) {
            return null;
        }

        // A String[][] wrapped with component type T becomes a T[2][0]: the outer length is 2 and
        // every inner count is 0.
        int dim = dimensions(array);
        
        int[] counts = new int[dim];
        counts[0] = PAIR_SIZE;

        Object[] pair = (Object[]) Array.newInstance(componentType, counts);

        // SENTINEL and the wrapped array usually do not match the wrapper's element type. Plain
        // stores would throw ArrayStoreException, so storeWrapped writes through memory offsets
        // instead.
        storeWrapped(pair, array);

        return pair;

    }

    /**
     * Stores <code>SENTINEL</code> at the first position of the pair and
     * the wrapped array at the second position.
     *
     * @param array   the pair
     * @param wrapped the array to wrap
     */
    private static void storeWrapped(Object[] array, Object[] wrapped) {
        // Slot 0 holds SENTINEL and slot 1 holds the wrapped array. unwrap depends on exactly this
        // layout.
        setElement(array, 0, SENTINEL);
        setElement(array, 1, wrapped);
    }
    
    /**
     * Computes array element offset as:
     * 
     * <ul>
     *  <li> <code>index</code> * 2^(scale factor)
     *  <li> <code>(offset base +</code> result of above <code>)</code>
     * </ul>
     * 
     * @param index the index of computed element offset
     * @return      the element offset
     */
    private static long offsetOf(int index) {
        // The index is widened to long before shifting, so a large index cannot overflow int.
        // Index 1 maps to BASE_OFFSET + (1 << INDEX_SHIFT).
        return ((long) index << FacadeBootstrap.INDEX_SHIFT) + FacadeBootstrap.BASE_OFFSET;
    }
    
    /**
     * Writes an element directly at its computed memory offset.
     * 
     * @param array
     * @param index
     * @param element
     */
    private static void setElement(Object[] array, int index, Object element) {
        long offset = offsetOf(index);
        // No bounds or type check is made, so callers must pass index 0 or 1 of a two-element
        // array.
        UnsafeAccess.putObject(array, offset, element);
    }

    /**
     * Reads an element, through reflection on Java 21 and later unless on an IBM JVM.
     * 
     * @param array
     * @param index
     * @return the element
     */
    private static Object getElement(Object[] array, int index) {
        
        Object res;

        // Reads go through reflection only on Java 21 or later, and never on an IBM JVM.
        boolean hasReflectionAccess = EnvironmentUtil.getJavaVersion() >= 21;
            
        if (hasReflectionAccess && !JvmInfo.isIbmJvm()) {
            res = Array.get(array, index);
        } else {
            res = array[index];
        }

        return res;
    }

    /**
     * @param array the array instance to get dimensions of
     * @return number of dimensions of the array's class
     */
    private static int dimensions(Object[] array) {
        int dim = 0;
        Class<?> cls = array.getClass();
        while (cls.isArray()) {
            dim++;
            cls = cls.getComponentType();
        }
        return dim;
    }

    /**
     * Loads an element of the array, seeing through wrappers.
     *
     * @param array the array
     * @param i     the index
     * @return the value at <code>index</code>
     */
    public static Object arrayLoad(Object[] array, int i) {
        // Before the first reload this is a plain indexed read, with the usual null and bounds
        // exceptions.
        if (ReloadState.beforeReload()) {
            return array[i];
        } else {
            return arrayOriginalLoad(array, i);
        }
    }

    /**
     * Loads an element of the wrapped array.
     * @param array the array
     * @param i     the index
     * @return the value
     */
    public static Object arrayOriginalLoad(Object[] array, int i) {
        Object[] wrappedArray = unwrap(array);
        Object element = wrappedArray[i];

        // Conversion happens only when the array was a wrapper. The element is converted to the
        // wrapper's component type, which can differ from the wrapped array's.
        if (wrappedArray != array) {
            Class<?> arrayClass = array.getClass();
            Class<?> componentType = arrayClass.getComponentType();

            // Convert to the component type of the requested array
            element = ValueConverter.convertArgument(element, componentType);
        }

        return element;
    }

    /**
     * Overriding {@link java.lang.reflect.Array#set(Object, int, Object)} call.
     * @param array
     * @param index
     * @param value
     * @see java.lang.reflect.Array#set(Object, int, Object)
     */
    public static void arraySet(Object array, int index, Object value) {

        // Before reload the call is handed to Array.set first.
        if (ReloadState.beforeReload()) {
            Array.set(array, index, value);

        } else if (array == null) {
            throw new NullPointerException();
        }

        // This keeps the IllegalArgumentException that Array.set throws for a non-array argument.
        if (!array.getClass().isArray()) {
            throw new IllegalArgumentException("Argument is not an array");
        }

        if (!array.getClass().getComponentType().isPrimitive()) {

            // The assignability check uses current class versions. A null value always passes.
            if (value != null &&
                !ClassFacade.isAssignableFrom(
                    array.getClass().getComponentType(),
                    value.getClass())) {
                throw new IllegalArgumentException("array element type mismatch");
            }

            arrayStore((Object[]) array, index, value);

        } else {
            // prims go directly in
            Array.set(array, index, value);
        }

    }

    /**
     * Implementation of {@link java.lang.reflect.Array#get(Object, int)}.
     * @param array
     * @param index
     * @see java.lang.reflect.Array#get(Object, int)
     * @return the object at the specified index
     */
    public static Object arrayGet(Object array, int index) {
        // Before reload this behaves exactly like Array.get.
        if (ReloadState.beforeReload()) {
            //pre reload, just do same logic as without facade
            return Array.get(array, index);
        } else {

            // If the array is null
            if (array == null) {
                throw new NullPointerException();
            }
            // If the underlying array is not an array
            if (!array.getClass().isArray()) {
                throw new IllegalArgumentException("Argument is not an array");

            } else if (!array.getClass().getComponentType().isPrimitive()) {

                // Only reference arrays can be wrappers. Primitive arrays go straight to
                // Array.get.
                return arrayLoad((Object[]) array, index);

            } else {
                return Array.get(array, index);
            }
        }
    }

    /**
     * Stores an element into the array, seeing through wrappers.
     *
     * @param array the array
     * @param i     the index
     * @param obj   the element to store
     */
    public static void arrayStore(Object[] array, int i, Object obj) {

        // Before the first reload this is a plain store, including the usual ArrayStoreException.
        if (ReloadState.beforeReload()) {
            array[i] = obj;
        } else {
            arrayOriginalStore(array, i, obj);
        }

    }

    /**
     * Stores an element into the wrapped array.
     * @param array the array
     * @param i the i
     * @param obj the obj
     */
    public static void arrayOriginalStore(Object[] array, int i, Object obj) {
        Object[] wrappedArray = unwrap(array);

        Class<?> arrayClass = wrappedArray.getClass();
  
        // Null values, Object[] targets and instances that already fit are stored without
        // conversion.
        if (obj != null
            && arrayClass != Object[].class
            && !arrayClass.getComponentType().isInstance(obj)) {
            
            Class<?> arrrayComponentType = arrayClass.getComponentType();

            // Convert to the component type of the wrapped array
            obj = ValueConverter.convertArgument(obj, arrrayComponentType);
        }

        wrappedArray[i] = obj;
    }

    /**
     * Returns the array length, seeing through wrappers.
     *
     * @param array the array
     * @return the array length
     */
    public static int arrayLength(Object[] array) {
        // A wrapper reports the length of the array it wraps, never its own length of 2.
        if (ReloadState.beforeReload()) {
            return array.length;
        }
        return unwrap(array).length;
    }

    /**
     * Implementation of <code>System.arraycopy</code>.
     * 
     * @param src source of array
     * @param srcPos start position
     * @param dest destination
     * @param destPos start position
     * @param length length of copy
     */
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        
        // Also must handle nulls, in order to maintain NPE exceptions
        if (ReloadState.beforeReload() ||
            src == null || 
            dest == null || 
            srcPos < 0 ||
            destPos < 0 ||
            length < 0)  {
            // Nulls and negative positions or lengths go to System.arraycopy, so its exceptions
            // stay unchanged.
            System.arraycopy(src, srcPos, dest, destPos, length);
        } else if ((src instanceof Object[]) && (dest instanceof Object[])) {
            
            Object[] srcUnwrapped = unwrap((Object[]) src);
            Object[] destUnwrapped = unwrap((Object[]) dest);
            
            copyElements(srcUnwrapped, srcPos, destUnwrapped, destPos, length);
        } else {
            // Primitive or mixed arrays are never wrapped and are copied as usual.
            System.arraycopy(src, srcPos, dest, destPos, length);
        }
    }
    
    /**
     * Implementation of array copy for element loops.
     * 
     * @param src
     * @param srcPos
     * @param dest
     * @param destPos
     * @param length
     */
    private static void copyElements(
            Object[] src, int srcPos,
            Object[] dest, int destPos,
            int length) {
        
        Class<?> arrayClass = dest.getClass();
        Class<?> componentType = arrayClass.getComponentType();

        // A plain copy is used when no conversion is needed: the target is Object[], both are the
        // same array, or both have the same class. System.arraycopy also handles overlapping
        // ranges within the same array.
        if (arrayClass == Object[].class || src == dest || arrayClass == src.getClass()) {
            System.arraycopy(src, srcPos, dest, destPos, length);
        } else {

            // Bounds are checked before the loop, so an out-of-range request changes nothing in
            // dest.
            if (srcPos + length > src.length || destPos + length > dest.length) {
                throw new ArrayIndexOutOfBoundsException();
            }

            for (int i = 0; i < length; i++) {
                // Each element is converted to the component type of dest.
                dest[destPos + i] = ValueConverter.convertArgument(src[srcPos + i], componentType);
            }

        }
    }
    
    /**
     * Compares two arrays element by element by identity, after unwrapping.
     * 
     * @param arr1
     * @param arr2
     * @return <code>true</code> if both arguments are of equal length
     *         and every element in arr2 is the same as the one in arr1
     */
    public static boolean trueEquals(Object[] arr1, Object[] arr2) {
        // unwrap both arrays
        arr1 = arrayOriginal(arr1);
        arr2 = arrayOriginal(arr2);

        // Comparison is by identity of the unwrapped arrays and their elements; equals is never
        // called.
        if (arr1 == arr2)  {
            return true;
        }

        // Exactly one null side means the arrays are not equal.
        if (arr1 == null || arr2 == null)  {
            return false;
        }
        
        // compare lengths - an important optimization
        int length = arr1.length;
        if (arr2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Utility for clone() of arrays.
     * 
     * @param array
     * @return cloned array
     */
    public static Object cloneArray(Object array) {
        if (array == null) {
            return null;
        }
        // Only reference arrays are accepted here. A primitive array fails this cast.
        Object[] src = (Object[]) array;
        Object[] dst = arrayOriginal(src);
        if (dst == src) {
            // A non-wrapper is cloned as usual.
            return ((Object[]) array).clone();
        } else {
            // A wrapper becomes a plain array of the wrapper's component type. Its length is the
            // wrapped length, and each element is converted.
            Class<?> componentType = array.getClass().getComponentType();
            int length = dst.length;
            src = (Object[]) Array.newInstance(componentType, length);
            for (int i = 0; i < length; i++) {
                src[i] = ValueConverter.convertArgument(dst[i], componentType);
            }
            return src;
        }
    }
    
    /**
    * @return the length of the specified array
    * @exception IllegalArgumentException
    * @see java.lang.reflect.Array.getLength
    */
    public static int getLength(Object array) {
        if (ReloadState.beforeReload()) {
            return Array.getLength(array);
        }
        // Only reference arrays can be wrappers.
        if (array instanceof Object[]) {
            return Array.getLength(unwrap((Object[]) array));
        }
        return Array.getLength(array);
    }
    
    /**
     * Implementation of java.util.Arrays.copyOf(Object[], int, Class).
     * 
     * @param original
     * @param newLength
     * @param newType
     * @return array copy
     */
    public static Object[] copyOf(Object[] original, int newLength, Class<Object[]> newType) {
        if (ReloadState.beforeReload()) {
            return Arrays.copyOf(original, newLength, newType);
        } else {
            // unwrap the array
            Object[] unwrapped = unwrap(original);
            
            // not a wrapper, or already of the requested type
            if (unwrapped == original || unwrapped.getClass() == newType) {
                // No conversion is needed, so the library copy keeps its exceptions and padding.
                return Arrays.copyOf(unwrapped, newLength, newType);
            }
            
            // Copy elements one at a time
            Object[] copy = newType == Object[].class ? new Object[newLength]
                    : (Object[]) Array.newInstance(newType.getComponentType(), newLength);
            
            // Only min(length, newLength) elements are converted. Slots beyond the source stay
            // null: length 3 with newLength 5 leaves slots 3 and 4 null.
            copyElements(unwrapped, 0, copy, 0, Math.min(unwrapped.length, newLength));
            
            return copy;
        }
    }
    
    /**
     * Implementation of java.util#Arrays.copyOfRange(Object[], int, int, Class).
     */
    public static Object[] copyOfRange(Object[] original, int from, int to, Class<Object[]> newType) {
        if (ReloadState.beforeReload()) {
            return Arrays.copyOfRange(original, from, to, newType);
        } else {
            // unwrap the array
            Object[] unwrapped = unwrap(original);
            
            // not a wrapper, or already of the requested type
            if (unwrapped == original || unwrapped.getClass() == newType) {
                return Arrays.copyOfRange(unwrapped, from, to, newType);
            }
            
            // This keeps the "from > to" IllegalArgumentException of Arrays.copyOfRange.
            int newLength = to - from;
            if (newLength < 0) {
                throw new IllegalArgumentException(from + " > " + to);
            }
            
            // Copy elements one at a time
            Object[] copy = newType == Object[].class ? new Object[newLength]
                    : (Object[]) Array.newInstance(newType.getComponentType(), newLength);
            
            // Example: unwrapped length 5, from 3, to 10 gives newLength 7. Two elements are
            // copied and five slots stay null.
            copyElements(unwrapped, from, copy, 0, Math.min(unwrapped.length - from, newLength));
            
            return copy;
        }
    }
}
