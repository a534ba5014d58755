/*
 * Tracks an array class across reloads of its element type. The target type is the array built
 * from the element's origin class. The current type is rebuilt from the newest element class
 * whenever the cached element class has been reloaded.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.reload.ClassInfo;

import java.lang.reflect.Array;

public class ArrayClassMeta extends ClassMeta {
    private final Class<?> originalArrayType;
    private final int dimensions;

    /**
     * Keeps the array and element types in one immutable pair, so a reader never sees an array
     * from one version next to an element from another.
     */
    private volatile ArrayTypePair cache;

    ArrayClassMeta(Class<?> type, ClassInfo info, Class<?> elementType, int dimensions) {
        super(type, info);
        this.dimensions = dimensions;

        Class<?> originalElementType = ReloadVersions.getOriginClass(elementType);
        this.originalArrayType = originalElementType == elementType
                ? type
                : arrayOf(originalElementType);

        cache = new ArrayTypePair(type, elementType);
    }

    private Class<?> arrayOf(Class<?> componentType) {
        // Passes a zero-filled int array of length dimensions; for example, String with dimensions
        // 2 yields the class String[][].
        return Array.newInstance(componentType, new int[dimensions]).getClass();
    }

    @Override
    public Class<?> getTargetType() {
        return originalArrayType;
    }

    @Override
    public Class<?> getCurrentType() {
        if (VmAccess.isReloaded(cache.componentType)) {
            Class<?> currentComponentType = ReloadVersions.getCurrentClass(cache.componentType);
            Class<?> currentArrayType = arrayOf(currentComponentType);
            cache = new ArrayTypePair(currentArrayType, currentComponentType);
        }
        return cache.arrayType;
    }
}
