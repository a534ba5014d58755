/*
 * Joins two Resource arrays or adds one element at the end, and allocates a new array only when
 * both inputs are present.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ResourceArrays extends ResourceUtil {

    public static Resource[] concat(Resource[] array1, Resource[] array2) {
        // A null array counts as absent, so the other argument itself is returned, not a copy;
        // both null gives null.
        if (array1 == null) {
            return array2;
        } else if (array2 == null) {
            return array1;
        } else {
            Resource[] array3 = new Resource[array1.length + array2.length];
            System.arraycopy(array1, 0, array3, 0, array1.length);
            System.arraycopy(array2, 0, array3, array1.length, array2.length);
            return array3;
        }
    }

    public static Resource[] append(Resource[] array1, Resource arrayElement) {
        if (array1 == null) {
            // A null array gives a one-element array even when the element is null; a null element
            // returns array1 unchanged.
            return new Resource[] { arrayElement };
        } else if (arrayElement == null) {
            return array1;
        } else {
            Resource[] array3 = new Resource[array1.length + 1];
            System.arraycopy(array1, 0, array3, 0, array1.length);
            array3[array1.length] = arrayElement;
            return array3;
        }
    }
}
