package org.zeroturnaround.javarebel.integration.util.codegen;

import com.talnolio.javarebel.StringUtils;
import com.talnolio.javarebel.EnumBase;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Various codegen-related utilities that don't belong in public API
 * (i.e should not be visible to integrators)
 */
class InternalUtil {

  /**
   * Add a local cache field to this class instance.
   *
   * @param cc the class to which the cache will be added
   * @param u the utility object for logging
   * @param fieldName the name of the field that will be generated for this cache
   */
  public static void addJavaCodeInvokerCache(CtClass cc, Logger u, String fieldName) throws CannotCompileException {
    try {
      final String CACHE_FIELD;
      // ConcurrentHashMap only exists from Java 5 on, so older runtimes get a synchronized
      // HashMap. The field source is compiled against cc, so Map and the chosen implementation
      // must resolve from there.
      if (EnvironmentUtil.hasJava5()) {
        CACHE_FIELD = "private static Map " + fieldName + " = new ConcurrentHashMap();";
      } else {
        CACHE_FIELD = "private static Map " + fieldName + " = Collections.synchronizedMap(new HashMap());";
      }

      // addField throws DuplicateMemberException when cc already has this field name. It is caught
      // below, so repeated calls leave one field.
      cc.addField(CtField.make(CACHE_FIELD, cc));

      u.info("Adding javacode invoker local cache to {}", cc.getName());
    } catch (DuplicateMemberException e) {
      // no need to add a field of the same name if it already exists
      u.info("Skip adding javacode invoker local cache to {}, it already exists.", cc.getName());
    }
  }

  /**
   * Public (within integration.util!) utility, that fills in the shortcomings
   * of toString.
   * <p/>
   * Takes into account various types that usually do not have useful toString
   * methods.
   * Also takes boolean <code>expand</code>, that allows to test if current
   * object is a component of something else.
   */
  public static String toString(Object obj, boolean deriveUsingReflection, boolean expand) {
    // Null and wrapper values go through String.valueOf, so null prints as "null".
    if ((obj == null) || isWrapperType(obj.getClass())) {
      return String.valueOf(obj);
    } else if (obj instanceof String) {
      // Quotes keep strings apart from other values, e.g. abc becomes "abc".
      return "\"" + obj + "\"";
    } else if (obj instanceof Throwable) {
      Throwable e = (Throwable)obj;
      return MiscUtil.identityToString(e) + ": " + e.getMessage();
    } else if (obj instanceof Method) {
      Method method = (Method)obj;
      return "Method '" + method.getName() + "'";
    } else if (obj instanceof Field) {
      Field field = (Field)obj;
      return "Field '" + field.getName() + "'";
    } else if (obj instanceof Class) {
      Class c = (Class)obj;
      return "Class '" + c.getName() + "'";
    } else if (obj instanceof EnumBase) {
      return ((EnumBase)obj).name();
    } else if (obj instanceof Collection) {
      // Elements are formatted with expand false, so a nested collection uses its own toString and
      // only one level is expanded.
      if (!expand) {
        return obj.toString();
      } else {
        Collection coll = (Collection)obj;
        return getCollectionString(coll, deriveUsingReflection);
      }
    } else if (expand && obj.getClass().isArray()) {
      try {
        return getArrayString(obj, deriveUsingReflection);
      } catch(ClassCastException ignore) {}
    }

    if (deriveUsingReflection) {
      final String candidate = deriveStringUsingReflection(obj);
      if (candidate != null) {
        return candidate;
      }
    }

    return MiscUtil.identityToString(obj);
  }

  /**
   * Return a String representation of the elements of the array
   * Array can be of any type, including primitive.
   * @param arr array of any type
   * @return array representation
   */
  private static String getArrayString(Object arr, boolean deriveUsingReflection) {
    final Object[] collection;

    // A primitive array cannot be cast to Object[], so it is boxed first.
    if (arr.getClass().getComponentType().isPrimitive()) {
      collection = toObjectArray(arr);
    } else {
      collection = (Object[])arr;
    }

    StringBuffer buf = new StringBuffer();
    buf.append("[");
    for (int i = 0; i < collection.length; i++) {
      buf.append(toString(collection[i], deriveUsingReflection, false));
      // No separator after the last element, e.g. [1, 2, 3].
      if (i < collection.length - 1) buf.append(", ");
    }
    buf.append("]");
    return buf.toString();
  }

  private static String deriveStringUsingReflection(Object obj) {
    try {
      // getMethod finds only public methods. Any failure, including an exception thrown by getName
      // itself, falls through to the field scan.
      final Method getNameMethod = obj.getClass().getMethod("getName");
      return MiscUtil.identityToString(obj) + " getName(): '" + getNameMethod.invoke(obj) + "'";
    } catch (Exception ignore) {}

    try {
      // Subclass fields come before superclass fields, and the first match wins.
      final List allFields = getFieldsUpTo(obj.getClass(), Object.class);
      int i = 0;
      String candidate = null;
      while (i < allFields.size()) {
        final Field currentField = (Field)allFields.get(i);
        // setAccessible lets private fields be read. If it or get throws, the whole scan is
        // abandoned and null is returned.
        currentField.setAccessible(true);

        // Only fields declared exactly as String qualify.
        if ((currentField.getName().equals("name") || currentField.getName().equals("id") || StringUtils.endsWith(currentField.getName(), "Name"))
          && currentField.getType().equals(String.class))
        {
          final Object value = currentField.get(obj);
          // A null value is skipped so a later matching field can still supply the name.
          if (value != null) {
            candidate = MiscUtil.identityToString(obj) + " " + currentField.getName() + ": " + value;
            break;
          }
        }
        i++;
      }
      if (candidate != null) {
        return candidate;
      }
    } catch (Exception ignore) { }

    return null;
  }

  private static String getCollectionString(Collection coll, boolean deriveUsingReflection) {
    StringBuffer buf = new StringBuffer();
    buf.append("[");
    Iterator iter = coll.iterator();
    while (iter.hasNext()) {
      buf.append(toString(iter.next(), deriveUsingReflection, false));
      if (iter.hasNext()) buf.append(", ");
    }
    buf.append("]");
    return buf.toString();
  }

  public static String toString(Object obj) {
    return toString(obj, true, true);
  }

  public static String toString(Object obj, boolean deriveUsingReflection) {
    return toString(obj, deriveUsingReflection, true);
  }

  /**
   * Returns a list of all fields of class <code>clazz</code>, including the ones
   * in superclasses up to, but not including, <code>upTo</code>.
   */
  public static List getFieldsUpTo(Class clazz, Class upTo) {
    // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size and
    // rejects addAll.
    final List result = new ArrayList(Arrays.asList(clazz.getDeclaredFields()));
    final Class superclass = clazz.getSuperclass();
    // upTo itself is excluded. With upTo null, or upTo not in the hierarchy, the walk ends only
    // where getSuperclass returns null.
    if (superclass != null && (upTo == null || !superclass.equals(upTo))) {
      result.addAll(getFieldsUpTo(superclass, upTo));
    }
    return result;
  }

  /**
   * This runs during class initialization and fills the cache fields below. An initializer added
   * to those fields would run afterwards and overwrite them.
   */
  private static final Set WRAPPER_TYPES = getWrapperTypes();

  private static boolean isWrapperType(Class clazz)
  {
    return WRAPPER_TYPES.contains(clazz);
  }

  // lazily resolved class references
  static Class booleanClassCache;
  static Class characterClassCache;
  static Class byteClassCache;
  static Class shortClassCache;
  static Class integerClassCache;
  static Class longClassCache;
  static Class floatClassCache;
  static Class doubleClassCache;
  static Class voidClassCache;
  static Class stringClassCache;
  static Class objectClassCache;

  private static Set getWrapperTypes()
  {
    Set ret = new HashSet();
    // The component type of Boolean[] is Boolean.class, so the set holds wrapper classes, not
    // primitive classes.
    ret.add(booleanClassCache == null ? (booleanClassCache = (new Boolean[0]).getClass().getComponentType()) : booleanClassCache);
    ret.add(characterClassCache == null ? (characterClassCache = (new Character[0]).getClass().getComponentType()) : characterClassCache);
    ret.add(byteClassCache == null ? (byteClassCache = (new Byte[0]).getClass().getComponentType()) : byteClassCache);
    ret.add(shortClassCache == null ? (shortClassCache = (new Short[0]).getClass().getComponentType()) : shortClassCache);
    ret.add(integerClassCache == null ? (integerClassCache = (new Integer[0]).getClass().getComponentType()) : integerClassCache);
    ret.add(longClassCache == null ? (longClassCache = (new Long[0]).getClass().getComponentType()) : longClassCache);
    ret.add(floatClassCache == null ? (floatClassCache = (new Float[0]).getClass().getComponentType()) : floatClassCache);
    ret.add(doubleClassCache == null ? (doubleClassCache = (new Double[0]).getClass().getComponentType()) : doubleClassCache);
    ret.add(voidClassCache == null ? (voidClassCache = (new Void[0]).getClass().getComponentType()) : voidClassCache);
    return ret;
  }

  /**
   * Convert an array of primitive types to an array of Objects
   * @param obj a primitive array
   * @return a new array with the same data, but with wrapper Objects
   * @throws ClassCastException if argument is not a primitive array
   */
  public static Object[] toObjectArray(Object obj) {
    final Class clazz = obj.getClass();
    // Non-arrays and arrays of references are both rejected.
    if (!clazz.isArray() || !clazz.getComponentType().isPrimitive()) {
      throw new ClassCastException("Only primitive arrays are supported");
    }

    final int length = Array.getLength(obj);
    if (length == 0) {
      return new Object[0];
    }

    final Object[] result = new Object[length];
    for (int i = 0; i < length; i++) {
        // Array.get boxes each element, e.g. int[]{1, 2} gives Integer 1 and Integer 2.
        result[i] = Array.get(obj, i);
    }
    return result;
  }
}
