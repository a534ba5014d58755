/*
 * Helpers for the invoker code generation: one adds a static cache map field to a Javassist class,
 * and the rest turn arbitrary objects into short strings for log output. toString picks a format
 * by runtime type and expands collections and arrays one level by calling itself with expansion
 * off. Anything it can't format directly goes to a reflective name lookup, then to an identity
 * string from MiscUtil. getFieldsUpTo and toObjectArray support the reflective and primitive-array
 * paths.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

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

class InternalUtil {
  public static void addJavaCodeInvokerCache(CtClass clazz, Logger log, String cacheName) throws CannotCompileException {
    try {
      CtField field;
      // The field source is compiled by Javassist; ConcurrentHashMap is used only when the
      // environment reports Java 5, otherwise a synchronized HashMap.
      if (EnvironmentUtil.hasJava5()) {
        field = CtField.make("private static Map " + cacheName + " = new ConcurrentHashMap();", clazz);
      } else {
        field = CtField.make("private static Map " + cacheName + " = Collections.synchronizedMap(new HashMap());", clazz);
      }
      clazz.addField(field);
      log.info("Adding javacode invoker local cache to {}", clazz.getName());

    } catch (DuplicateMemberException e) {
      // A second call on the same class makes addField throw DuplicateMemberException, which is
      // logged and ignored so the cache can be requested repeatedly.
      log.info("Skip adding javacode invoker local cache to {}, it already exists.", clazz.getName());
    } 
  }
  
  /**
   * The order of checks matters: null and boxed primitives go through String.valueOf first (null
   * gives "null", Integer 5 gives "5"), and strings are quoted, so abc becomes "abc" with quotes.
   */
  public static String toString(Object object, boolean useReflection, boolean expandCollections) {
    if (object == null || isWrapperType(object.getClass())) {
      return String.valueOf(object);
    } else if (object instanceof String) {
      return "\"" + object + "\"";
    } else if (object instanceof Throwable) {
      Throwable t = (Throwable) object;
      return MiscUtil.identityToString(t) + ": " + t.getMessage();
    } else if (object instanceof Method) {
      Method m = (Method) object;
      return "Method '" + m.getName() + "'";
    } else if (object instanceof java.lang.reflect.Field) {
      java.lang.reflect.Field f = (java.lang.reflect.Field) object;
      return "Field '" + f.getName() + "'";
    } else if (object instanceof Class<?>) {
      return "Class '" + ((Class)object).getName() + "'";
    } else if (object instanceof Enum<?>) {
      return ((Enum)object).name();
    } else if(object instanceof Collection<?>) {    
      // With expansion off, a collection falls back to its own toString rather than
      // element-by-element formatting.
      if(!expandCollections) return object.toString();
      return getCollectionString((Collection<?>)object,useReflection);
    } else if (expandCollections && object.getClass().isArray()) {
      try {
        return getArrayString(object,useReflection);
      } catch (ClassCastException e) {
        /* NOP -> not a primitive array */
      }
    }
    // Anything not matched above, including arrays when expansion is off, gets a reflective name
    // if enabled, else an identity string.
    if(useReflection) {
      String tss = deriveStringUsingReflection(object);
      if(tss != null) return tss;
    }
    return MiscUtil.identityToString(object);
  }
  
  
  /**
   * Elements are formatted with expansion off, so a nested array or collection is not expanded
   * again; for example int[]{1, 2} gives "[1, 2]".
   */
  private static String getArrayString(Object object, boolean useReflection) {
    Object[] tmp;
    if(object.getClass().getComponentType().isPrimitive())
      tmp = toObjectArray(object);
    else
      tmp = (Object[])object;
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (int i = 0; i < tmp.length; i++) {
      sb.append(toString(tmp[i], useReflection,false));
      if (i < tmp.length - 1)
        sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Tries a public getName() first, since getMethod also finds inherited public methods. Failing
   * that, it scans fields from the subclass upward for a String field named name or id, or
   * containing "Name", and the first non-null one wins. For example, a userName field holding bob
   * gives "<identity> userName: bob". It returns null when nothing matches or reflection fails.
   */
  private static String deriveStringUsingReflection(Object o) {
    try {
      //Check for getName()
      Method nameMethod = o.getClass().getMethod("getName");
      return MiscUtil.identityToString(o) + " getName(): '" + nameMethod.invoke(o) + "'";
    } catch (Exception e) {
      try {
        //Check for name or id or Name fields
        List<Field> fields = getFieldsUpTo(o.getClass(),Object.class);
        String tts = null;
        for (int i = 0; i < fields.size(); i++) {
          Field field = fields.get(i);
          // Needed to read private fields; an exception here lands in the outer catch and yields
          // null.
          field.setAccessible(true);
          if (field.getName().equals("name") || field.getName().equals("id") || field.getName().contains("Name")) {
            if (field.getType().equals(String.class)) {
              Object x = field.get(o);
              if (x != null) {
                tts = MiscUtil.identityToString(o) + " " + field.getName() + ": " + x;
                break;
              }
            }
          }
        }
        if (tts != null)
          return tts;
        //Nothing found with reflection
        return null;
      }
      catch (Exception e2) {
        return null;
      }
    }
  }
  
  @SuppressWarnings("unchecked")
  private static String getCollectionString(Collection<?> collection, boolean useReflection) {
    // The unchecked cast only types the iterator; the collection is read, never modified.
    Collection<Object> c = (Collection<Object>) collection;
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (Iterator<Object> it = c.iterator();it.hasNext();) {
      sb.append(toString(it.next(), useReflection,false));
      if (it.hasNext())
        sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }
  
  /**
   * Both reflection naming and one-level expansion are on by default.
   */
  public static String toString(Object object) {
    return toString(object, true, true);
  }

  public static String toString(Object object, boolean useReflection) {
    return toString(object, useReflection, true);
  }
  
  /**
   * Recursive: the fields of startClass come first, then those of each superclass. The walk stops
   * before exclusiveParent, so its fields are excluded, or at the top of the hierarchy when
   * exclusiveParent is null.
   */
  public static List<Field> getFieldsUpTo(Class<?> startClass, Class<?> exclusiveParent) {
    List<Field> currentClassFields = new ArrayList<Field>(Arrays.asList(startClass.getDeclaredFields()));
    Class<?> parentClass = startClass.getSuperclass();
    if (parentClass != null && (exclusiveParent == null || !(parentClass.equals(exclusiveParent)))) {
      List<Field> parentClassFields = getFieldsUpTo(parentClass, exclusiveParent);
      currentClassFields.addAll(parentClassFields);
    }

    return currentClassFields;
  }
  
  /**
   * Includes Void as well as the eight primitive wrappers; these print plainly through
   * String.valueOf.
   */
  private static final Set<Class<?>> WRAPPER_TYPES = getWrapperTypes();

  private static boolean isWrapperType(Class<?> clazz) {
      return WRAPPER_TYPES.contains(clazz);
  }

  private static Set<Class<?>> getWrapperTypes()
  {
      Set<Class<?>> ret = new HashSet<Class<?>>();
      ret.add(Boolean.class);
      ret.add(Character.class);
      ret.add(Byte.class);
      ret.add(Short.class);
      ret.add(Integer.class);
      ret.add(Long.class);
      ret.add(Float.class);
      ret.add(Double.class);
      ret.add(Void.class);
      return ret;
  }

  /**
   * Boxes each element via Array.get, so char[]{'a'} becomes an Object[] holding Character 'a'. It
   * throws ClassCastException for non-arrays and for arrays of objects, and returns a new empty
   * array for length zero.
   */
  public static Object[] toObjectArray(Object primitiveArray) {
    Class<?> type = primitiveArray.getClass();
    if (!type.isArray() || !type.getComponentType().isPrimitive())
      throw new ClassCastException("Only primitive arrays are supported");
    
    int len = Array.getLength(primitiveArray);
    if (len == 0)
        return new Object[0];
        
    Object[] retVal = new Object[len];
    for (int i = 0; i < len; i++)
        retVal[i] = Array.get(primitiveArray, i);
        
    return retVal;
  }
  
}
