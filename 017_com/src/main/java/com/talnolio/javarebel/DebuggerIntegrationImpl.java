/*
 * Static entry points a debug engine calls to inspect and change classes that may have been
 * reloaded at runtime. getDeclaredFields and getDeclaredMethods look up the class's ClassFileEntry
 * and compare its latest descriptor with the original one. They return one row per member, saying
 * whether it can still be reached on the originally loaded class or must go through the reloaded
 * runtime class. The typed field getters and setters and invokeMethod act by reflection on the
 * class passed in, such as the class column of a row. checkAndReload asks the reloader to rescan
 * and reload a class, and every method logs a failure before rethrowing it.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * API for debug engine usage
 */
public class DebuggerIntegrationImpl {
  
  /**
   * Shared logger under the tag "DII"; every catch block below writes to it before rethrowing.
   */
  private static final RebelLog log = RebelLog.getInstance("DII");


  /**
   * Apart from forcing this class to initialize, the only effect is one info log line.
   */
  public static void init() {
    log.info("DebuggerIntegrationImpl has been inited");
  }
  
  
  /**
   * Returns one row per field of the latest class version as {name, descriptor, access flags as a
   * decimal string, "true"/"false" original flag, class to read through}, or null when
   * RebelClassUtil has no entry for clazz. Unchanged classes report every field as original and
   * point at the original class; redefined classes point at the runtime class.
   */
  public static Object[][] getDeclaredFields(Class clazz) throws Exception {
    try {
      //{fieldname, fieldsignature, fieldaccess, isoriginal, class.class}
      List result = new ArrayList();
      ClassFileEntry classEntry = RebelClassUtil.getRebelClass(clazz);
      if (classEntry == null) {
        return null;
      }
      // getReset() serves as the redefined flag and selects every branch below.
      boolean isRedefined = classEntry.getReset();
      Class originalClass = classEntry.loadOriginalClass();
      Class runtimeClass = null;
      if (isRedefined) {
        Class cls = classEntry.loadRuntimeClass();
        // Class.forName with initialize set to true runs the runtime class's static initializer
        // before its fields are offered for reading.
        runtimeClass = Class.forName(cls.getName(), true, cls.getClassLoader());
      }
      ClassDescriptor3 ci = classEntry.getLatestClass();
      // ci holds the current field set; cio is the descriptor compared against as the original.
      ClassDescriptor3 cio = classEntry.getClassInfo();
      Collection fields = ci.getFields(); 
      for (Iterator it = fields.iterator(); it.hasNext();) {
        FieldDescriptor fi = (FieldDescriptor) it.next();
        String name = fi.getName();
        String descr = fi.getDescriptor();
        // The lookup matches on both name and descriptor, so a field whose type changed counts as
        // absent from the original.
        FieldDescriptor origField = isRedefined ? cio.getField(name, descr) : null;
        // When redefined, a field stays original only if it existed before, kept its static
        // modifier and no class-initializer rerun is required; a newly added field, or one changed
        // from instance to static, gets "false".
        result.add(new Object[]{name, descr, String.valueOf(fi.getAccess()),
            !isRedefined ? "true": String.valueOf(origField != null && Modifier.isStatic(fi.getAccess()) == Modifier.isStatic(origField.getAccess()) && !classEntry.computeClinitRequired()),
            !isRedefined ? originalClass : runtimeClass
        });
      }
      // A zero-length Object[][] makes toArray allocate a correctly typed array so the cast
      // succeeds; a class with no fields yields an empty array, not null.
      return (Object[][]) result.toArray(new Object[0][0]);
    } catch (Exception e) {
      log.error("getDeclaredFields("+clazz+')', e);
      throw e;
    }
  }
  
  /**
   * getDeclaredField finds only fields declared by clazz itself, not inherited ones; object is
   * ignored for static fields, and with no setAccessible call the normal Java access checks apply.
   * Any failure, such as NoSuchFieldException, is logged with all arguments and rethrown
   * unchanged.
   */
  public static Object getFieldValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).get(object);
    } catch (Exception e) {
      log.error("getFieldValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    }
  }
  
  /**
   * Same lookup as getFieldValue; Field.getBoolean throws IllegalArgumentException unless the
   * field is boolean-typed.
   */
  public static boolean getFieldBooleanValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).getBoolean(object);
    } catch (Exception e) {
      log.error("getFieldBooleanValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    }
  }

  /**
   * Field.getByte accepts only a byte field; any other type makes it throw.
   */
  public static byte getFieldByteValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).getByte(object);
    } catch (Exception e) {
      log.error("getFieldByteValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    }
  }

  /**
   * Field.getChar reads only a char field.
   */
  public static char getFielCharValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).getChar(object);
    } catch (Exception e) {
      log.error("getFielCharValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    } 
  }

  /**
   * Field.getFloat also widens narrower numeric and char fields; an int field holding 3 reads as
   * 3.0f.
   */
  public static float getFieldFloatValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).getFloat(object);
    } catch (Exception e) {
      log.error("getFieldFloatValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    } 
  }

  /**
   * Widening from any narrower primitive numeric or char field is allowed, as with the float
   * getter.
   */
  public static double getFieldDoubleValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).getDouble(object);
    } catch (Exception e) {
      log.error("getFieldDoubleValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    } 
  }

  /**
   * Reads int, short, byte and char fields, widening them to int.
   */
  public static int getFieldIntValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).getInt(object);
    } catch (Exception e) {
      log.error("getFieldIntValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    } 
  }

  /**
   * Accepts any integral or char field and widens it to long.
   */
  public static long getFieldLongValue(Class clazz, Object object, String fieldName) throws Exception {
    try {
      return clazz.getDeclaredField(fieldName).getLong(object);
    } catch (Exception e) {
      log.error("getFieldLongValue("+clazz+','+object+','+fieldName+')', e);
      throw e;
    } 
  }
  
  
  /**
   * Field.set unboxes the value as needed; a mismatched type or an inaccessible field throws, and
   * the error is logged and rethrown.
   */
  public static void setFieldValue(Class clazz, Object object, String fieldName, Object value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).set(object, value);
    } catch (Exception e) {
      log.error("setFieldValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    }
  }
  
  /**
   * Primitive setters follow Field's widening rules: the value must convert to the field's
   * declared type.
   */
  public static void setFieldBooleanValue(Class clazz, Object object, String fieldName, boolean value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).setBoolean(object, value);
    } catch (Exception e) {
      log.error("setFieldBooleanValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    }
  }

  /**
   * A byte may be stored into a byte, short, int, long, float or double field.
   */
  public static void setFieldByteValue(Class clazz, Object object, String fieldName, byte value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).setByte(object, value);
    } catch (Exception e) {
      log.error("setFieldByteValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    }
  }

  /**
   * A char value may go into a char, int, long, float or double field.
   */
  public static void setFielCharValue(Class clazz, Object object, String fieldName, char value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).setChar(object, value);
    } catch (Exception e) {
      log.error("setFielCharValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    } 
  }

  /**
   * A float value fits only float and double fields.
   */
  public static void setFieldFloatValue(Class clazz, Object object, String fieldName, float value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).setFloat(object, value);
    } catch (Exception e) {
      log.error("setFieldFloatValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    } 
  }

  /**
   * A double value can only go into a double field.
   */
  public static void setFieldDoubleValue(Class clazz, Object object, String fieldName, double value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).setDouble(object, value);
    } catch (Exception e) {
      log.error("setFieldDoubleValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    } 
  }

  /**
   * An int value can go into int, long, float or double fields, but not into a short or byte.
   */
  public static void setFieldIntValue(Class clazz, Object object, String fieldName, int value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).setInt(object, value);
    } catch (Exception e) {
      log.error("setFieldIntValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    } 
  }

  /**
   * A long value fits long, float and double fields.
   */
  public static void setFieldLongValue(Class clazz, Object object, String fieldName, long value) throws Exception {
    try {
      clazz.getDeclaredField(fieldName).setLong(object, value);
    } catch (Exception e) {
      log.error("setFieldLongValue("+clazz+','+object+','+fieldName+','+value+')', e);
      throw e;
    } 
  }
  
  
  
  /**
   * Returns rows {name, descriptor, access flags string, original flag, class to call through,
   * rewritten name, rewritten descriptor}, or null when clazz has no entry. Indexed members of the
   * latest version come first, then its directly defined methods. For unchanged classes, both
   * loops mark every row original and leave the last two columns null.
   */
  public static Object[][] getDeclaredMethods(Class clazz) throws Exception {
    try {
      //{name, params, access, isoriginal, class, methodname, methodparams}
      List result = new ArrayList();
      ClassFileEntry classEntry = RebelClassUtil.getRebelClass(clazz);
      if (classEntry == null) {
        return null;
      }
      boolean isRedefined = classEntry.getReset();
      Class originalClass = classEntry.loadOriginalClass();
      Class runtimeClass = null;
      if (isRedefined) {
        Class cls = classEntry.loadRuntimeClass();
        // As in getDeclaredFields, the runtime class is initialized before any of its methods are
        // listed.
        runtimeClass = Class.forName(cls.getName(), true, cls.getClassLoader());
      }
      ClassDescriptor3 latestClass = classEntry.getLatestClass();
      ClassDescriptor3 origClass = classEntry.getClassInfo();
      // Each indexed member is matched against the original by name and descriptor to decide
      // whether it can still be called on the original class.
      Collection indexed = latestClass.getIndexedMembers(); 
      for (Iterator it = indexed.iterator(); it.hasNext();) {
        MethodInfo line = (MethodInfo) it.next();
        String name = line.getName();
        String descr = line.getDescriptor();
        MethodInfo origMethod = isRedefined ? origClass.getIndexedMethodByKey(name, descr) : null;
        // When redefined, the member's name and descriptor are rewritten for the original entry's
        // firstClass, and the results fill the last two columns.
        MethodInfo rewritten = isRedefined ? line.rewriteForClass(classEntry.getClassInfo().firstClass) : null;
        // A redefined member counts as original only if it exists in the original with the same
        // static modifier, the same public flag once AccessFlags.adjustAccess is applied, and the
        // same private flag; a method made private since loading reports "false".
        result.add(new Object[]{name, descr, String.valueOf(line.getAccess()), 
            !isRedefined ? "true" : String.valueOf(origMethod != null && (Modifier.isStatic(origMethod.getAccess()) == Modifier.isStatic(line.getAccess()))
                && (Modifier.isPublic(origMethod.getAccess()) == Modifier.isPublic(AccessFlags.adjustAccess(line.getAccess(), false)))
                && (Modifier.isPrivate(origMethod.getAccess()) == Modifier.isPrivate(line.getAccess()))), 
            !isRedefined ? originalClass : runtimeClass,
            !isRedefined ? null : rewritten.getName(),
            !isRedefined ? null : rewritten.getDescriptor()
        });
      }
      // Once the class is redefined, methods from getMethods are always reported as not original
      // and point at the runtime class with rewritten names.
      Collection defined = latestClass.getMethods(); 
      for (Iterator it = defined.iterator(); it.hasNext();) {
        MethodInfo line = (MethodInfo) it.next();
        String name = line.getName();
        String descr = line.getDescriptor();
        MethodInfo rewritten = isRedefined ? line.rewriteForClass(classEntry.getClassInfo().firstClass) : null;
          result.add(new Object[]{name, descr, String.valueOf(line.getAccess()),
              !isRedefined ? "true" : "false", !isRedefined ? originalClass : runtimeClass,
              !isRedefined ? null : rewritten.getName(),
              !isRedefined ? null : rewritten.getDescriptor()
          });
      }
      return (Object[][]) result.toArray(new Object[0][0]);
    } catch (Exception e) {
      log.error("getDeclaredMethods("+clazz+')', e);
      throw e;
    }
  }
  
  /**
   * Calls a method or constructor chosen by name and JVM descriptor, loading the parameter types
   * through clazz's own loader so they match the types clazz refers to. Constructors ignore object
   * and return the new instance, while methods use object as receiver, which static methods
   * ignore. setAccessible(true) suppresses access checks.
   */
  public static Object invokeMethod(Class clazz, Object object, String name, String descriptor, Object[] args) throws Throwable {
    try {
      // Only the argument types come from the descriptor; the return type plays no part in the
      // lookup.
      Class[] argumentTypes = TypeUtil.loadClasses(TypeDescriptor.getArgumentTypes(descriptor), clazz.getClassLoader());
      if (RebelNames.isConstructor(name)) {
        Constructor cons = clazz.getDeclaredConstructor(argumentTypes);
        cons.setAccessible(true);
        try {
          return cons.newInstance(args); 
        } catch (InvocationTargetException e) {
          // Unwrapping lets the caller see the exception thrown by the constructor itself rather
          // than the reflection wrapper.
          throw e.getCause();
        }
      } else {
        Method mth = clazz.getDeclaredMethod(name, argumentTypes);
        mth.setAccessible(true);
        try {
          return mth.invoke(object, args); 
        } catch (InvocationTargetException e) {
          // Methods get the same unwrapping, and the outer handler logs the unwrapped throwable
          // too.
          throw e.getCause();
        }
      }
    } catch (Throwable e) {
      // args is concatenated into the message, so the array appears by identity, not by contents.
      log.error("invokeMethod("+clazz+','+object+','+name+','+descriptor+','+args+')', e);
      throw e;
    }
  }
  
  /**
   * Calls forceCheck and then checkAndReload(cls) on the reloader and logs the elapsed
   * milliseconds for both. No checked exceptions are declared, so any non-runtime throwable,
   * Errors included, is wrapped in a RuntimeException after logging.
   */
  public static void checkAndReload(Class cls) {
    try {
      log.info("[DebuggerIntegration] Start checkAndReload("+cls+')');
      long time = System.currentTimeMillis();
      ReloaderFactory.getInstance().forceCheck();
      ReloaderFactory.getInstance().checkAndReload(cls);
      log.info("[DebuggerIntegration] End checkAndReload("+cls+"), time="+(System.currentTimeMillis()-time)+"ms");
    } catch (Throwable e) {
      log.error("checkAndReload("+cls+')', e);
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException("checkAndReload()", e);
      }
    }
  }
  

}
