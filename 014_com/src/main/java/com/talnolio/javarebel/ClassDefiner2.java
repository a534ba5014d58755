/*
 * Builds companion classes, named by inserting $$C$, that hold a static init method for a class,
 * and runs that method on existing objects. instrumentAndDefine defines companions parent-first.
 * It reads the original class file, generates a class with a synthetic constructor plus what
 * InitClassAdapter emits, and defines it in the original loader through Proxy's private
 * defineClass0. runInit and runInitWith pick a constructor, derive the init signature from it and
 * invoke the companion's init reflectively; emitInitCall emits a bytecode call to that same
 * method.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

public class ClassDefiner2 {

  /**
   * Bytes of the most recently defined companion, held in one static slot that each definition
   * overwrites.
   */
  public static byte[] lastDefinedBytes = null;

  /**
   * Resolved once at class initialisation; null when Proxy declares no such method.
   */
  private static final Method defineClass0Method = lookupDefineClass0();

  private static Method lookupDefineClass0() {
    try {
      Method m = Proxy.class.getDeclaredMethod("defineClass0", ClassLoader.class, String.class, byte[].class, int.class, int.class);
      m.setAccessible(true);
      return m;
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Inserts the marker before the last $$M$_jr_ segment: a.B$$M$_jr_3 becomes a.B$$C$$$M$_jr_3,
   * while a.B becomes a.B$$C$.
   */
  private static String toCompanionName(String className) {
    if (className.contains("$$M$_jr_")) {
      int idx = className.lastIndexOf("$$M$_jr_");
      return className.substring(0, idx) + "$$C$" + className.substring(idx);
    }
    return className + "$$C$";
  }

  private static Class<?> loadClassOrNull(ClassLoader cl, String className) {
    Class<?> clazz = null;
    // A null loader means a boot class, which is looked up through the system loader without being
    // initialised.
    if (cl != null) {
      clazz = ClassDefiner.tryLoad(cl, className);
    } else {
      try {
        clazz = Class.forName(className, false, ClassLoader.getSystemClassLoader());
      } catch (ClassNotFoundException e) {}
    }
    return clazz;
  }

  public static Class<?> instrumentAndDefine(Class<?> clazz) {
    // These roots end the recursion up the superclass chain and get no companion.
    if (clazz == null || clazz == Object.class || clazz == Reloadable.class || clazz == MetaBaseObject.class) {
      return null;
    }
    ClassLoader cl = clazz.getClassLoader();
    String origName = clazz.getName();
    String schemaOrig = ReloadRegistry.stripMarker(origName);
    String className = toCompanionName(origName);
    // A companion that is already loadable is returned without being rebuilt.
    Class<?> ret = loadClassOrNull(cl, className);
    if (ret != null) {
      return ret;
    }
    // The parent's companion is defined first; its result is not used here.
    instrumentAndDefine(clazz.getSuperclass());

    // The class file is found by the marker-stripped name, because the companion is generated from
    // that original class.
    String resource = schemaOrig.replace('.', '/') + ".class";
    try {
      InputStream is;
      if (cl == null) {
        is = ClassLoader.getSystemResourceAsStream(resource);
      } else {
        is = cl.getResourceAsStream(resource);
      }
      byte[] bytecode = RebelFileUtil.readBytesAndClose(is);
      bytecode = instrumentBytes(clazz, className, bytecode);
      lastDefinedBytes = bytecode;
      ClassDumper.getInstance().dumpClass(className, bytecode, ClassStage.INSTRUMENTED, cl);
      return defineClass(cl, className, bytecode);
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return null;
  }

  public static Class<?> defineClass(ClassLoader cl, String className, byte[] bytecode) throws IllegalAccessException, InvocationTargetException {
    return (Class<?>)defineClass0Method.invoke(null, cl, className, bytecode, 0, bytecode.length);
  }

  private static byte[] instrumentBytes(Class<?> schema, String className, byte[] bytecode) {
    // The flag stays set for the whole generation and is cleared in finally, even when visiting
    // throws.
    ConflictException.initializing.set(true);
    try {
      // compute maxs and frames
      ClassWriter writer = new ClassWriter(3);
      ClassVisitor wrapper = writer;
      ClassInfo sourceInfo = null;
      Module module = ReloadRegistry.getDefiningModule(schema);
      if (module != null) {
        module.getContainer().registerVersionName(className);
        wrapper = ClassTransformer3.wrapWithModule(writer, className.replace('.', '/'), module);
        sourceInfo = module.getContainer().getSourceForName(schema.getName());
      }
      // Major version from class-file header bytes 6 and 7: bytes 0x00 0x31 give 49, which the
      // next line raises to 50.
      int version = bytecode[6] << 8 | bytecode[7] & 0xFF;

      version = Math.max(version, 50);

      // The generated class takes the companion name and a fixed superclass, whatever the original
      // class extends.
      wrapper.visit(version, 1, className.replace('.', '/'), null, ClassNameConstants.objectName, null);
      // private synthetic no-arg constructor
      MethodVisitor m = wrapper.visitMethod(4098, "<init>", "()V", null, null);
      m.visitCode();
      m.visitVarInsn(25, 0);
      m.visitMethodInsn(183, ClassNameConstants.objectName, "<init>", "()V", false);
      m.visitInsn(177);
      m.visitMaxs(1, 1);
      m.visitEnd();

      InitClassAdapter cv = new InitClassAdapter(wrapper, schema.getName(), className, sourceInfo, schema);
      ClassReader cr = new ClassReader(bytecode);
      // skip frames
      cr.accept(cv, 4);

      return writer.toByteArray();
    } finally {
      ConflictException.initializing.set(false);
    }
  }

  /**
   * Prepends the owner and appends Set, dropping the return type: owner a/B with
   * (ILjava/lang/String;)V gives (La/B;ILjava/lang/String;Ljava/util/Set;)V.
   */
  static String initDescriptor(String ownerName, String initDesc) {
    String toActual = initDesc.substring(1, initDesc.indexOf(')'));
    return "(L" + ownerName + ";" + toActual + "Ljava/util/Set;)V";
  }

  public static void emitInitCall(MethodVisitor m, String ownerClassName, String initDesc) {
    // The flag is cleared only while the call is emitted and is then restored to its earlier
    // value.
    boolean oldState = ConflictException.initializing.get().booleanValue();
    ConflictException.initializing.set(Boolean.valueOf(false));
    // invokestatic
    m.visitMethodInsn(184, toCompanionName(ownerClassName), "init", initDescriptor(ownerClassName, initDesc), false);
    ConflictException.initializing.set(Boolean.valueOf(oldState));
  }

  public static void runInit(Reloadable self, Set<Class<?>> referenced) {
    if (referenced == null || referenced.isEmpty()) {
      return;
    }
    Class<?> target = self.getClass();
    Constructor<?> ctor = null;
    // Walks up from the runtime class to the first class declaring a no-arg constructor; if none
    // is found before Object or Reloadable, ctor stays null and runInitWith does nothing.
    while (target != Object.class && target != Reloadable.class) {
      try {
        ctor = target.getDeclaredConstructor(new Class[0]);
        break;
      } catch (NoSuchMethodException nsme) {
        target = target.getSuperclass();
      }
    }
    runInitWith(self, ctor, new Object[0], referenced);
  }

  public static void runInitWith(Reloadable self, Constructor<?> ctor, Object[] args, Set<Class<?>> referenced) {
    if (self == null || ctor == null || referenced == null || referenced.isEmpty() || !ctor.getDeclaringClass().isInstance(self)) {
      return;
    }
    // InvocationTargetException and other Exceptions end the call without output; only Throwables
    // that are not Exceptions are printed.
    try {
      Class<?> superClass = ctor.getDeclaringClass();
      Class<?> schemaClass = instrumentAndDefine(superClass);
      Class<?>[] superCtorParams = ctor.getParameterTypes();
      // init takes the declaring class, the constructor's parameters and the Set, so for B(int,
      // String) it is init(B, int, String, Set); the arguments are laid out the same way.
      Class<?>[] initParams = new Class<?>[superCtorParams.length + 2];
      initParams[0] = superClass;
      initParams[initParams.length - 1] = Set.class;
      System.arraycopy(superCtorParams, 0, initParams, 1, superCtorParams.length);
      Method initMethod = schemaClass.getDeclaredMethod("init", initParams);
      initMethod.setAccessible(true);
      Object[] initArgs = new Object[args.length + 2];
      initArgs[0] = self;
      initArgs[initArgs.length - 1] = referenced;
      System.arraycopy(args, 0, initArgs, 1, args.length);
      initMethod.invoke(null, initArgs);
    } catch (InvocationTargetException e) {
    } catch (Exception e) {
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
