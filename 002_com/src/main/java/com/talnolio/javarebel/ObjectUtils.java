package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Object utilities.
 */
public final class ObjectUtils
{

  private ObjectUtils() {
    // avoid instantiation
  }

  /**
   * Compares two objects for equality, null and identity safe.
   * 
   * @param o1 one object.
   * @param o2 another object.
   * @return if both objects are null or are the same object or o1 is non-null
   *   and is equal to o2.
   */
  public static boolean equalsNullSafe(Object o1, Object o2) {
    // The identity check covers two nulls and skips equals for the same object. Only o1's equals
    // is consulted, so an asymmetric equals gives different results for swapped arguments.
    return (o1 == o2 || (o1 != null && o1.equals(o2)));
  }

  /**
   * Returns a hash code of an object, null safe.
   * 
   * @param o object to hash.
   * @return 0 if o is null or o.hashCode() if o is not null.
   */
  public static int hashCodeNullSafe(Object o) {
    return (o == null ? 0 : o.hashCode());
  }

  /**
   * Returns object's toString-like value reflectively, listing its
   * non-static, non-transient declared fields.
   * 
   * @param object object to convert to string.
   * @return string presentation for <code>object</code>.
   */
  public static String reflectiveToString(Object object) {
    // Throws NullPointerException for a null object. Only fields declared by this class are
    // listed; inherited ones are not.
    Class<?> cls = object.getClass();
    StringBuilder b = new StringBuilder();
    b.append(cls.getSimpleName()).append('[');
    int count = 0;
    for (Field f : cls.getDeclaredFields()) {
      if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
        continue;
      }
      // This lets private fields be read. It can throw where reflective access is restricted.
      f.setAccessible(true);
      try {
        Object value = f.get(object);
        // count grows only for printed fields, so commas fall between fields, never before the
        // first.
        if (count++ > 0) {
          b.append(',');
        }
        b.append(f.getName());
        b.append('=');
        if (value == null) {
          b.append("null");
        } else if (value.getClass().isArray()) {
          // Primitive arrays cannot be cast to Object[], so each needs its own branch. Any
          // remaining array is a reference array.
          if (value.getClass() == boolean[].class) {
            b.append(ArrayUtils2.toString((boolean[])value));
          } else if (value.getClass() == byte[].class) {
            b.append(ArrayUtils2.toString((byte[])value));
          } else if (value.getClass() == char[].class) {
            b.append(ArrayUtils2.toString((char[])value));
          } else if (value.getClass() == double[].class) {
            b.append(ArrayUtils2.toString((double[])value));
          } else if (value.getClass() == float[].class) {
            b.append(ArrayUtils2.toString((float[])value));
          } else if (value.getClass() == int[].class) {
            b.append(ArrayUtils2.toString((int[])value));
          } else if (value.getClass() == long[].class) {
            b.append(ArrayUtils2.toString((long[])value));
          } else if (value.getClass() == short[].class) {
            b.append(ArrayUtils2.toString((short[])value));
          } else {
            b.append(ArrayUtils2.toString((Object[])value));
          }
        } else if (value.getClass() == Character.class) {
          // Quotes tell chars and strings apart from other values, e.g. c='a', name="a".
          b.append('\'').append(value).append('\'');
        } else if (value.getClass() == String.class) {
          b.append('"').append(value).append('"');
        } else {
          b.append(value);
        }
      } catch (IllegalAccessException e) {
        // must not happen
        throw new AssertionError(e);
      }
    }
    b.append("]");
    return b.toString();
  }
}
