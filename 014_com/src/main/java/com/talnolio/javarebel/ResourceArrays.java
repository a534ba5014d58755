package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Array helpers for resources.
 */
public class ResourceArrays extends ResourceUtil {


  /** Concatenates both arrays; if one of them is null, the other is returned. */
  public static Resource[] concat(Resource[] array, Resource[] arrays) {
    // Null inputs are not copied; the result may be the very array passed in.
    if (array == null) {
      return arrays;
    }
    if (arrays == null) {
      return array;
    }
    Resource[] all = new Resource[array.length + arrays.length];
    System.arraycopy(array, 0, all, 0, array.length);
    System.arraycopy(arrays, 0, all, array.length, arrays.length);
    return all;
  }

  /** Appends the element to the array; a null element leaves the array as it is. */
  public static Resource[] append(Resource[] array, Resource element) {
    if (array == null) {
      // With a null array, a null element gives a one-element array holding null. A null element
      // on a non-null array is dropped.
      return new Resource[] { element };
    }
    if (element == null) {
      return array;
    }
    Resource[] all = new Resource[array.length + 1];
    System.arraycopy(array, 0, all, 0, array.length);
    all[array.length] = element;
    return all;
  }


}
