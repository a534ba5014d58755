/*
 * Static helpers for rewriting Java classes. They do access-flag and class-file-version
 * arithmetic, and they emit instruction sequences through the mP and mV builders that call runtime
 * hooks: JrFieldHolder accessors, the __jr_*selector__ methods, AccessCheckGuard, AgentBootstrap
 * and ReflectionHelper3. They also run the byte pipeline. transformClass builds mC readers through
 * newClassReader, transformReaders picks flags and a TypeMerger, and transformToWriter runs the
 * wrapped visitor and collects the output bytes, which defineRebelClass or defineInternalClass
 * hand to the loader from RebelClassLoaders. The only mutable shared state is the set of static
 * Class caches, which are filled lazily on first use.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

public abstract class AccessFlags implements ReservedNames, mR {
  
  /**
   * Used only to dump the rejected bytes when defining a class raises ClassFormatError.
   */
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");
  
  /**
   * Computed once during class initialisation; checkClassVersion compares every incoming class
   * against it.
   */
  public static final int MAX_CLASS_VERSION = detectMaxVersion();

  /**
   * Lazily filled Class caches. Each use site runs "x == null ? (x = new
   * T[0].getClass().getComponentType()) : x", so the first call stores T's Class and later calls
   * reuse it. A racing second assignment stores the same Class object.
   */
  static Class fieldHolderClass;
  static Class classNotFoundClass;
  static Class reflectionHelperClass;
  static Class accessCheckGuardClass;
  static Class agentBootstrapClass;
  static Class classCatalogClass;
  static Class classClass;
  static Class objectClass;

 /** Highest class file major version accepted by the running JVM. */
 private static int detectMaxVersion() {
  // The first true flag wins, so on a JVM reporting isJdk16 the result is 50. When none of the
  // four flags is set, the result is 52.
  if (LineSeparators.isJdk14) {
   return 48;
  } else if (LineSeparators.isJdk15) {
   return 49;
  } else if (LineSeparators.isJdk16) {
   return 50;
  } else if (LineSeparators.isJdk17) {
   return 51;
  } else {
   return 52;
  }
 }

  /**
   * Only the low 16 bits of both values are compared. For example, isAtLeastJava7(52) tests 52 >=
   * 51 and returns true, while isAtLeastJava7(50) returns false.
   */
  private static boolean isVersionAtLeast(int min, int version) {
    if ((version & 0xFFFF) >= (min & 0xFFFF)) {
      return true;
    } else {
      return false;
    }
  }

 public static boolean isAtLeastJava5(int version) {
  return isVersionAtLeast(49, version);
 }

 public static boolean isAtLeastJava6(int version) {
  return isVersionAtLeast(50, version);
 }

 public static boolean isAtLeastJava7(int version) {
  return isVersionAtLeast(51, version);
 }

 public static boolean isAtLeastJava8(int version) {
  return isVersionAtLeast(52, version);
 }

  /**
   * The arguments to isVersionAtLeast are swapped here, so the test is MAX_CLASS_VERSION >=
   * version. With MAX_CLASS_VERSION 50, a class of version 51 gives 50 >= 51, which is false, so
   * the error is thrown. A class of version 49 passes.
   */
  public static void checkClassVersion(byte[] b) {
    int version = readMajorVersion(new mC(b)) & 0xFFFF;
    if (!isVersionAtLeast(version, MAX_CLASS_VERSION)) {
      throw new UnsupportedClassVersionError("Unsupported major version " + version);
    }
  }

  /**
   * Maps a binary name to a resource path, for example "a.b.C" to "a/b/C.class" and "a.B$C" to
   * "a/B$C.class". The lookup goes through the system class loader only, so classes visible only
   * to other loaders yield null.
   */
  public static byte[] classFileBytes(Class clazz) {
    String resName = clazz.getName().replace('.', '/') + ".class";
    return readResourceBytes(resName);
  }

  private static byte[] readResourceBytes(String resName) {
    // A missing resource returns null rather than throwing; callers of classFileBytes must handle
    // null.
    InputStream in = ClassLoader.getSystemResourceAsStream(resName);
    if (in == null) {
      return null;
    }
    return RebelFileUtil.readBytesAndClose(new BufferedInputStream(in));
  }

  /** Drops the private and protected flags and makes the member public. */
  public static int makePublic(int access) {
    // XOR is applied only when the bit is set, so each step clears the bit. For example,
    // private|final (0x12) becomes 0x10 and then 0x11 once the public bit is added.
    if ((access & 2) != 0) access ^= 2;
    if ((access & 4) != 0) access ^= 4;
    access |= 1;
    return access;
  }

  /** Drops the private flag and makes the member protected unless it is public. */
  public static int makeProtectedUnlessPublic(int access) {
    if ((access & 2) != 0) access ^= 2;
    // Package-private access (no visibility bits) becomes protected, for example 0 becomes 4. A
    // public member keeps 1 and never gains the protected bit.
    if ((access & 1) == 0) access |= 4;
    return access;
  }

  /**
   * Clears the bit that java.lang.reflect.Modifier defines as FINAL (0x10) and leaves every other
   * bit as it was.
   */
  public static int clearFinal(int access) {
    if ((access & 0x10) != 0) access ^= 0x10;
    return access;
  }

  /**
   * Clears the bit that java.lang.reflect.Modifier defines as ABSTRACT (0x400) and leaves every
   * other bit as it was.
   */
  public static int clearAbstract(int access) {
    if ((access & 0x400) != 0) access ^= 0x400;
    return access;
  }
  
  /**
   * Clears the bits Modifier defines as NATIVE, ABSTRACT, SYNCHRONIZED and FINAL, and turns
   * protected into public; a private bit is left untouched. For example, 0x414
   * (protected|final|abstract) ends as 1. When overrideNew is true, 0x1000 is also set.
   */
  public static int normalizeModifiers(int access, boolean overrideNew) {
    if ((access & 0x100) != 0) access ^= 0x100;
    if ((access & 0x400) != 0) access ^= 0x400;
    if ((access & 0x20) != 0) access ^= 0x20;
    if ((access & 0x10) != 0) access ^= 0x10;
    if ((access & 4) != 0) {
      access ^= 4;
      access |= 1;
    }
    if (overrideNew) {
      access |= 0x1000;
    }
    return access;
  }
  
  /**
   * True when none of the three visibility bits is present, for example for 0 or for a final-only
   * value of 0x10.
   */
  public static boolean isPackagePrivate(int access) {
    return !(Modifier.isPrivate(access) || Modifier.isProtected(access) || Modifier.isPublic(access));
  }

  /**
   * Emits a call to __JR_CLASS__ on internalName with descriptor ()Ljava/lang/Class;, so the
   * generated code obtains the class object through that method.
   */
  public static void emitClassField(mP code, String internalName) {
    code.a(
        184,
        internalName,
        "__JR_CLASS__",
        "()Ljava/lang/Class;",
        false
    );
  }

  /**
   * Generates a Class.forName call on the constant desc inside a handler range from start to end
   * that catches ClassNotFoundException. The success path branches to haveClass. The handler code
   * at end rebuilds the failure as a NoClassDefFoundError carrying the caught exception's
   * getMessage().
   */
  public static void emitForNameWithFallback(mP code, String desc, String internalName) {
    mN start = new mN();
    mN end = new mN();
    mN haveClass = new mN();
    code.a(start, end, end, "java/lang/ClassNotFoundException");
    code.a(start);
    code.a(desc);
    code.a(
        184,
        "java/lang/Class",
        "forName",
        "(Ljava/lang/String;)Ljava/lang/Class;",
        false
    );
    code.a(167, haveClass);
    code.a(end);
    // Passing 8 (Modifier.STATIC) keeps buildSelectorArgs from adding a leading cls entry. The
    // same args array is handed to both code.a calls below, once with ClassNotFoundException and
    // once with Class.
    Object[] args = buildSelectorArgs(null, 8, internalName, new String[0]);
    {
    code.a(-1, args.length, args, 1, new Object[] {
        mS.a_6(classNotFoundClass == null ? (classNotFoundClass = new ClassNotFoundException[0].getClass().getComponentType()) : classNotFoundClass)
      }); } 
    // The sequence from here to the throw creates the NoClassDefFoundError, reorders it against
    // the caught exception, reads that exception's message, and feeds it to the String
    // constructor.
    code.a(187, "java/lang/NoClassDefFoundError");
    code.a(90);
    code.a(95);
    code.a(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;", false);
    code.a(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V", false);
    code.a(191);
    // Marks the join point that the forName success path branches to, recorded with Class as its
    // single extra entry.
    code.a(haveClass);
    {
    code.a(-1, args.length, args, 1, new Object[] {
        mS.a_6(classClass == null ? (classClass = new Class[0].getClass().getComponentType()) : classClass)
      }); } 
  }

  /**
   * Calls AccessCheckGuard.isActive() and branches to set with branch code 154.
   * emitAccessCheckJump uses code 153 with a different guard method.
   */
  public static void emitActiveCheck(mP code, mN set) {
    code.a(
        184,
        mS.a_6(accessCheckGuardClass == null ? (accessCheckGuardClass = new AccessCheckGuard[0].getClass().getComponentType()) : accessCheckGuardClass),
        "isActive",
        "()Z",
        false
    );
    code.a(154, set);
  }

  /**
   * Calls AccessCheckGuard.isAccessCheckActive() and branches to set with code 153, unlike
   * emitActiveCheck, which uses code 154.
   */
  public static void emitAccessCheckJump(mP code, mN set) {
    code.a(
        184,
        mS.a_6(accessCheckGuardClass == null ? (accessCheckGuardClass = new AccessCheckGuard[0].getClass().getComponentType()) : accessCheckGuardClass),
        "isAccessCheckActive",
        "()Z",
        false
    );
    code.a(153, set);
  }

  /**
   * Loads local slot 0, builds a new JrFieldHolder through its no-argument constructor, and stores
   * it into internalName's __JR_FIELDS__ field, typed with RETURN_TYPE_DESC. The slot-0 value must
   * be emitted before the holder because the field store consumes the owner beneath the value.
   */
  public static void emitFieldHolderInit(mP code, String internalName) {
    code.b(25, 0);
    code.a(187, mS.a_6(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass));
    code.a(89);
    code.a(
        183,
        mS.a_6(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
        "<init>",
        "()V",
        false
    );
    code.a(181, internalName, "__JR_FIELDS__", RETURN_TYPE_DESC);
  }

  /**
   * Same sequence as emitFieldHolderInit, but the holder is duplicated once more and the copy is
   * kept in local slot, so later code can use it without reading __JR_FIELDS__ again.
   */
  public static void emitFieldHolderInitWithSlot(mP code, String internalName, int slot) {
    code.b(25, 0);
    code.a(187, mS.a_6(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass));
    code.a(89);
    code.a(
        183,
        mS.a_6(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
        "<init>",
        "()V",
        false
    );
    code.a(89);
    code.b(58, slot);
    code.a(181, internalName, "__JR_FIELDS__", RETURN_TYPE_DESC);
  }

  /**
   * Chooses the JrFieldHolder getter from the sort number of desc's type: 1 through 8 map to the
   * boolean, char, byte, short, int, float, long and double getters. Sorts 9 and 10 use
   * get(String) followed by m.h on desc's type. Any other sort, such as 0, emits nothing.
   */
  public static void emitGetterCall(mV m, String desc) {
    mS type = mS.a(desc);
    switch (type.a()) {
      case 1:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("boolean getBoolean(String)")
        );
        break;
      case 2:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("char getChar(String)")
        );
        break;
      case 3:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("byte getByte(String)")
        );
        break;
      case 4:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("short getShort(String)")
        );
        break;
      case 5:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("int getInt(String)")
        );
        break;
      case 6:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("float getFloat(String)")
        );
        break;
      case 7:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("long getLong(String)")
        );
        break;
      case 8:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("double getDouble(String)")
        );
        break;
      case 9:
      case 10:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("Object get(String)")
        );
        m.h(mS.a(desc));
        break;
      default:
        // do nothing
      }
  }

  /**
   * Mirrors emitGetterCall with the setters. Sorts 9 and 10 use set(String, Object), and unlike
   * the getter path nothing further is emitted for them. Other sorts emit nothing.
   */
  public static void emitSetterCall(mV m, String desc) {
    mS type = mS.a(desc);
    switch (type.a()) {
      case 1:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setBoolean(String, boolean)")
        );
        break;
      case 2:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setChar(String, char)")
        );
        break;
      case 3:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setByte(String, byte)")
        );
        break;
      case 4:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setShort(String, short)")
        );
        break;
      case 5:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setInt(String, int)")
        );
        break;
      case 6:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setFloat(String, float)")
        );
        break;
      case 7:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setLong(String, long)")
        );
        break;
      case 8:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void setDouble(String, double)")
        );
        break;
      case 9:
      case 10:
        m.a(
            mS.a(fieldHolderClass == null ? (fieldHolderClass = new JrFieldHolder[0].getClass().getComponentType()) : fieldHolderClass),
            mX.a("void set(String, Object)")
        );
        break;
    default:
      // do nothing
    }
  }

  /**
   * References the static REBEL_RUNTIME field on the class named by loaderCtx.getName(), typed
   * with ClassCatalog's descriptor.
   */
  public static void emitRuntimeField(mP code, LoaderContext loaderCtx) {
    code.a(
        178,
        loaderCtx.getName(),
        "REBEL_RUNTIME",
        mS.b(classCatalogClass == null ? (classCatalogClass = new ClassCatalog[0].getClass().getComponentType()) : classCatalogClass)
    );
  }
  
  /**
   * m.e on desc's mS.d type is skipped in only one case: full capability is off, unverifiable mode
   * is on, and the sort is 10. Separately, sort 0 adds a call to m.f().
   */
  public static void emitSelectorResultCast(mV m, String desc) {
    if (JvmCapabilities.isFullCapabilityAvailable() || !JvmCapabilities.isUnverifiableAvailable() || mS.d(desc).a() != 10) {
      m.e(mS.d(desc));
    }
    if (mS.d(desc).a() == 0) {
      m.f();
    }
  }
  
  /**
   * Interns name plus desc into an int index and calls __jr_selector__ on owner through an
   * interface call (last flag true). The (I[Ljava/lang/Object;)Ljava/lang/Object; descriptor means
   * the call takes the index and an Object[] and yields an Object.
   */
  public static void emitInterfaceSelector(mV m, String owner, String name, String desc) {
    int index = SymbolTable.internIndex(name, desc);
    m.b(index);
    m.m();
    m.a(
    185,
    owner,
    "__jr_selector__",
    "(I[Ljava/lang/Object;)Ljava/lang/Object;",
    true
    );
    emitSelectorResultCast(m, desc);
  }

  /**
   * Same as emitInterfaceSelector except that the __jr_selector__ call on owner is a non-interface
   * call using code 182.
   */
  public static void emitVirtualSelector(mV m, String owner, String name, String desc) {
    int index = SymbolTable.internIndex(name, desc);
    m.b(index);
    m.m();
    m.a(
    182,
    owner,
    "__jr_selector__",
    "(I[Ljava/lang/Object;)Ljava/lang/Object;",
    false
    );
    emitSelectorResultCast(m, desc);
  }

  /**
   * Same shape as emitVirtualSelector but targets __jr_package_selector__, so package-level
   * dispatch goes through its own entry point on owner.
   */
  public static void emitPackageSelector(mV m, String owner, String name, String desc) {
    int index = SymbolTable.internIndex(name, desc);
    m.b(index);
    m.m();
    m.a(
    182,
    owner,
    "__jr_package_selector__",
    "(I[Ljava/lang/Object;)Ljava/lang/Object;",
    false
    );
    emitSelectorResultCast(m, desc);
  }

  /**
   * With full capability, the constructor selector goes through owner's <init> with
   * CONSTRUCTOR_DESC, and two extra values (m.a(1) and the index) are set up with m.m() between
   * them. Otherwise it calls the owner-specific name from
   * MethodDescriptor.constructorSelectorName. Neither path calls emitSelectorResultCast because
   * both descriptors return void.
   */
  public static void emitConstructorSelector(mV m, String owner, String desc) {
    if (JvmCapabilities.isFullCapabilityAvailable()) {
      m.a(1);
      m.m();
      int index = SymbolTable.internIndex("<init>", desc);
      m.b(index);
      m.m();
      m.a(
          183,
          owner,
          "<init>",
          CONSTRUCTOR_DESC,
          false
      );
    } else {
      int index = SymbolTable.internIndex("<init>", desc);
      m.b(index);
      m.m();
      m.a(
          182,
          owner,
          MethodDescriptor.constructorSelectorName(owner),
          "(I[Ljava/lang/Object;)V",
          false
      );
    }
  }

  /**
   * Same as emitVirtualSelector but a static call (code 184) to __jr_static_selector__, so no
   * receiver instance is involved.
   */
  public static void emitStaticSelector(mV m, String owner, String name, String desc) {
    int index = SymbolTable.internIndex(name, desc);
    m.b(index);
    m.m();
    m.a(
    184,
    owner,
    "__jr_static_selector__",
    "(I[Ljava/lang/Object;)Ljava/lang/Object;",
    false
    );
    emitSelectorResultCast(m, desc);
  }

  /**
   * Targets the per-owner name from MethodDescriptor.superSelectorName, so each class in a
   * hierarchy resolves its own super dispatch method.
   */
  public static void emitSuperSelector(mV m, String owner, String name, String desc) {
    int index = SymbolTable.internIndex(name, desc);
    m.b(index);
    m.m();
    m.a(
    182,
    owner,
    MethodDescriptor.superSelectorName(owner),
    "(I[Ljava/lang/Object;)Ljava/lang/Object;",
    false
    );
    emitSelectorResultCast(m, desc);
  }

  /**
   * With no arguments, passes a null mS to m.a_3. Otherwise it creates an Object array of length
   * argc and fills it from the last argument to the first, choosing m.m or the j,j,f sequence by
   * each argument's c_2() width. For (IJ)V, i=0 handles index 1, the J with width 2, and i=1
   * handles index 0, the I.
   */
  public static void emitSelectorArgArray(mV m, String desc) {
    mS[] args = mS.a_2(desc);
    int argc = args.length;
    if (argc == 0) {
      m.a_3((mS) null);
    } else {
      m.b(argc);
      m.g(mS.a(objectClass == null ? (objectClass = new Object[0].getClass().getComponentType()) : objectClass));
      for (int i = 0; i < argc; i++) {
        m.i();
        if (args[argc - i - 1].c_2() == 1) {
          m.m();
        } else {
          m.j();
          m.j();
          m.f();
        }
        m.b(argc - i - 1);
        if (args[argc - i - 1].c_2() == 1) {
          m.m();
        } else {
          m.j();
          m.f();
        }
        m.d(args[argc - i - 1]);
        m.c(mS.a(objectClass == null ? (objectClass = new Object[0].getClass().getComponentType()) : objectClass));
      }
    }
  }

  public static void emitBoxedArgs(mV m, String desc) {
    emitBoxedArgsOf(m, mS.a_2(desc));
  }

  /**
   * Walks the arguments front to back. Each one goes through m.h, m.b(i), m.b(Object) and
   * m.e(type), then m.m for width 1 or m.k followed by m.g otherwise. A single m.f closes the
   * sequence, and an empty argument list emits only that m.f.
   */
  public static void emitBoxedArgsOf(mV m, mS[] args) {
    int argc = args.length;
    if (argc == 0) {
      m.f();
    } else {
      for (int i = 0; i < argc; i++) {
        m.h();
        m.b(i);
        m.b(mS.a(objectClass == null ? (objectClass = new Object[0].getClass().getComponentType()) : objectClass));
        m.e(args[i]);
        if (args[i].c_2() == 1) {
          m.m();
        } else {
          m.k();
          m.g();
        }
      }
      m.f();
    }
  }
  
  public static void emitStoreArgs(mV m, mP code, String desc, int firstSlot) {
    emitStoreArgsOf(m, code, mS.a_2(desc), firstSlot);
  }
  
  /**
   * Stores each array element, after m.e, into consecutive locals starting at firstSlot, advancing
   * by each type's c_2() width. For (IJLjava/lang/String;)V with firstSlot 3, the slots are 3, 4
   * and 6. The store code comes from args[i].a(54), adjusted per type.
   */
  public static void emitStoreArgsOf(mV m, mP code, mS[] args, int firstSlot) {
    int argc = args.length;
    if (argc == 0) {
      m.f();
    } else {
      int slot = firstSlot;
      for (int i = 0; i < argc; i++) {
        m.h();
        m.b(i);
        m.b(mS.a(objectClass == null ? (objectClass = new Object[0].getClass().getComponentType()) : objectClass));
        m.e(args[i]);
        code.b(args[i].a(54), slot);
        slot += args[i].c_2();
      }
      m.f();
    }
  }

  /**
   * Transforms with fromMerge true, so the reader also serves as its own pre-merge reader. It then
   * defines the result as an internal class with a null ProtectionDomain.
   */
  public static Class transformAndDefine(ClassLoader resourceLoader, ClassLoader loader, String name,
      String internalName, byte[] classBytes, ClassVisitorWrapper cvw) {
    byte[] output = transformClass(classBytes, cvw, internalName, resourceLoader, true);
    return defineInternalClass(loader, name, output, null);
  }

  /**
   * Defines a class in RebelClassLoader.
   */
  public static Class defineRebelClass(ClassLoader rloader, String className, byte[] b, ProtectionDomain pd) {
    // ClassFormatError is logged with the full bytes under "all" before being rethrown. Because
    // the outer catch takes every Throwable, that error and any other failure leave through
    // RebelJarUtil.rethrow.
    try {
      try {
        return RebelClassLoaders.getRebelClassLoader(rloader).defineRebelClass(className, b, pd);
      } catch (ClassFormatError e) {
        LOG.dump("all", b);
        throw e;
      }
    } catch (Throwable e) {
      throw RebelJarUtil.rethrow(e);
    }
  }

  /**
   * Defines an internal class through the rebel class loader.
   */
  public static Class defineInternalClass(ClassLoader rloader, String className, byte[] b, ProtectionDomain pd) {
    // Identical error handling to defineRebelClass, but it routes to defineInternalClass on the
    // loader returned by RebelClassLoaders.getRebelClassLoader.
    try {
      try {
        return RebelClassLoaders.getRebelClassLoader(rloader).defineInternalClass(className, b, pd);
      } catch (ClassFormatError e) {
        LOG.dump("all", b);
        throw e;
      }
    } catch (Throwable e) {
      throw RebelJarUtil.rethrow(e);
    }
  }

  /**
   * Without separate runtime bytes, whether the reader doubles as its own pre-merge input depends
   * on JvmCapabilities.isRedefinitionAllowed().
   */
  public static byte[] transformClass(byte[] in, ClassVisitorWrapper cvw, String internalName, ClassLoader loader) {
    return transformClass(in, null, cvw, internalName, loader);
  }

  public static byte[] transformClass(byte[] in, byte[] runtimeIn, ClassVisitorWrapper cvw, String internalName, ClassLoader loader) {
    return transformClass(in, runtimeIn, cvw, internalName, loader, JvmCapabilities.isRedefinitionAllowed());
  }

  private static byte[] transformClass(byte[] in, ClassVisitorWrapper cvw, String internalName, ClassLoader loader, boolean fromMerge) {
    return transformClass(in, null, cvw, internalName, loader, fromMerge);
  }

  private static byte[] transformClass(byte[] in, byte[] runtimeIn, ClassVisitorWrapper cvw, String internalName, ClassLoader loader, boolean fromMerge) {
    // The pre-merge reader is the separately parsed runtimeIn when given. Otherwise it is the same
    // reader when fromMerge is true, and null otherwise, which selects the single-reader
    // TypeMerger.
    mC reader = newClassReader(in, internalName);
    mC runtimeReader = null;
    if (runtimeIn != null) {
      runtimeReader = newClassReader(runtimeIn, internalName);
    } else if (fromMerge) {
      runtimeReader = reader;
    }
    return transformReaders(loader, reader, runtimeReader, cvw, 1, FeatureFlags.isComputeFrames() ? 4 : 0);
  }

  /**
   * Runs the wrapped visitor over the class without producing new bytes.
   */
  public static void applyVisitor(byte[] classBytes, ClassVisitorWrapper cvw) {
    // The wrapper is given null, so whatever visitor it returns has no downstream target and no
    // bytes are produced. The flag passed to mC.a is 1 here and 6 in applyVisitorSkipCode.
    new mC(classBytes).a(cvw.wrap(null), 1);
  }

  /**
   * Runs the wrapped visitor over the class without producing new bytes.
   */
  public static void applyVisitorSkipCode(byte[] classBytes, ClassVisitorWrapper cvw) {
    new mC(classBytes).a(cvw.wrap(null), 6);
  }

  /**
   * Rewrite class bytes with unmerged writer.
   */
  public static byte[] rewriteClass(byte[] in, ClassVisitorWrapper cvw) {
    // Uses a plain mE built from the reader instead of a TypeMerger, so transformReaders' flag
    // selection is bypassed and flag 0 is passed. rewriteClassAlt passes 8 instead.
    mC reader = new mC(in);
    return transformToWriter(reader, new mE(reader, 0), cvw, 0);
  }

  /**
   * Rewrite class bytes with unmerged writer.
   */
  public static byte[] rewriteClassAlt(byte[] in, ClassVisitorWrapper cvw) {
    mC reader = new mC(in);
    return transformToWriter(reader, new mE(reader, 0), cvw, 8);
  }

  /**
   * When remapClass is true, the same reader is passed as both the current and the pre-merge
   * input.
   */
  public static byte[] transformWithLoader(ClassLoader loader, byte[] in, ClassVisitorWrapper cvw, boolean remapClass, int readerFlags) {
    mC reader = new mC(in);
    return transformReaders(loader, reader, (remapClass ? reader : null), cvw, readerFlags, FeatureFlags.isComputeFrames() ? 4 : 0);
  }

  private static byte[] transformReaders(ClassLoader loader, mC reader, mC readerBeforeMerge,
                                         ClassVisitorWrapper cvw, int readerFlags, int writerFlags) {
    int version = readMajorVersion(reader);
    // The extra flags (2 for the reader, 4 for the writer) need four things: frame computation
    // enabled, unverifiable mode off, a running JVM whose detectMaxVersion() is at least 51, and a
    // class version of at least 51. A version-50 class on a version-52 JVM therefore takes the
    // else branch and gains 8.
    if (FeatureFlags.isComputeFrames() && (!JvmCapabilities.isUnverifiableAvailable()) && detectMaxVersion() >= 51 && isAtLeastJava7(version)) {
      readerFlags |= 2;
      writerFlags |= 4;
    } else {
      writerFlags |= 8;
    }
    TypeMerger tm =
        readerBeforeMerge != null ? new TypeMerger(loader, reader, readerBeforeMerge, readerFlags)
                                  : new TypeMerger(loader, reader, readerFlags);

    // The writerFlags value computed above is what transformToWriter passes to mC.a. The reader
    // flags reach only the TypeMerger constructor.
    return transformToWriter(reader, tm, cvw, writerFlags);
  }

  private static byte[] transformToWriter(mC in, mE out, ClassVisitorWrapper cvw, int readerFlags) {
    mD cv = out;
    if (FeatureFlags.isCheckBytecode()) {
      // With bytecode checking enabled, an nS sits between the wrapped visitor and the output
      // object, so checks run before anything reaches the writer.
      cv = new nS(out, false);
    }
    in.a(cvw.wrap(cv), readerFlags);
    try {
      // Only output whose class version is below 50 (isAtLeastJava6 false) gets resetBooleanFields
      // before the bytes are taken.
      if (out instanceof TypeMerger && !isAtLeastJava6(readMajorVersion(in))) {
        ((TypeMerger) out).resetBooleanFields();
      }
      return out.a();
    } catch (RuntimeException ex) {
      String msg = ex.getMessage();
      // Only these two exact messages are rewrapped, as BytecodeException with the name from
      // in.a_2() appended. Any other RuntimeException propagates unchanged, and failures raised
      // during the visit itself are outside this try.
      if ("Class file too large!".equals(msg) || "Method code too large!".equals(msg)) {
        throw new BytecodeException(msg + " for '" + in.a_2() + "'", ex);
      }
      throw ex;
    }
  }

  /**
   * The output of mE is never collected; only exceptions raised by nS during the pass report a
   * problem.
   */
  public static void checkClass(byte[] b) {
    mE writer = new mE(0);
    nS checker = new nS(writer, false);
    new mC(b).a(checker, 0);
  }

  public static int readMajorVersion(mC reader) {
    return reader.c(4);
  }

  public static byte[] copyClassBytes(byte[] bytes) {
    mC reader = new mC(bytes);
    // Copies only the first reader.a_4 bytes, so any bytes beyond that length in the input are
    // dropped from the copy.
    byte[] copy = new byte[reader.a_4];
    System.arraycopy(bytes, 0, copy, 0, reader.a_4);
    return copy;
  }

  private static mC newClassReader(byte[] bytes, String internalName) {
    try {
      return new mC(bytes);
    } catch (RuntimeException ex) {
      // Null or empty input rethrows the original exception unchanged. Other failures become
      // BytecodeException with the class name appended, for example "X for 'a/B'", or " for '?'"
      // when internalName is null. A null message turns into "null for ..." through string
      // concatenation.
      if (bytes == null || bytes.length <= 0) {
        throw ex;
      }
      String msg = ex.getMessage();
      if (internalName != null) {
        msg += " for '" + internalName + "'";
      } else {
        msg += " for '?'";
      }
      throw new BytecodeException(msg, ex);
    }
  }

  /**
   * Class versions below 51 always return true. From 51 on, the result is false whenever the bytes
   * contain the ByteStrings.toBytes form of "BootstrapMethods" anywhere.
   */
  public static boolean isSafeToRewrite(int version, byte[] code) {
    if (!isAtLeastJava7(version)) return true;
    return !ByteUtil.contains(code, ByteStrings.toBytes("BootstrapMethods"));
  }

  /**
   * Reads the static boolean premain_called on AgentBootstrap and branches to exit with code 153.
   */
  public static void emitPremainCheck(mP code, mN exit) {
    code.a(
        178,
        mS.a_6(agentBootstrapClass == null ? (agentBootstrapClass = new AgentBootstrap[0].getClass().getComponentType()) : agentBootstrapClass),
        "premain_called",
        "Z"
    );
    code.a(153, exit);
  }

  public static void emitReloadTriggeredCheck(mP code, mN exit) {
    // With hotswap disabled, nothing is emitted and the exit label gets no reference from this
    // method.
    if (FeatureFlags.isHotswap()) {
      code.a(
          184,
          mS.a_6(reflectionHelperClass == null ? (reflectionHelperClass = new ReflectionHelper3[0].getClass().getComponentType()) : reflectionHelperClass),
          "classReloadTriggered",
          "()Z",
          false
      );
      code.a(153, exit);
    }
  }

  /**
   * When frame computation is on, returns the shared EmptyObjects.EMPTY array, so callers must not
   * write into the result. Otherwise the list starts with cls unless bit 8 (Modifier.STATIC) is
   * set, then adds one entry per argument and finally each addl string. For modifiers 0 and desc
   * (ZJ)V, the result is [cls, mR.b, mR.e].
   */
  public static final Object[] buildSelectorArgs(Object cls, int modifiers, String desc, String[] addl) {
    if (FeatureFlags.isComputeFrames()) {
      return EmptyObjects.EMPTY;
    }
    List args = new ArrayList();
    if ((modifiers & 8) == 0) {
      args.add(cls);
    }
    for (mS at : mS.a_2(desc)) {
      // Sorts 1 through 5 (boolean to int in the getter mapping above) share mR.b. Float, long and
      // double get mR.c, mR.e and mR.d, sort 9 uses at.c(), and every other sort adds at.b_2().
      switch (at.a()) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        args.add(mR.b);
        break;
      case 6:
        args.add(mR.c);
        break;
      case 7:
        args.add(mR.e);
        break;
      case 8:
        args.add(mR.d);
        break;
      case 9:
        args.add(at.c());
        break;
      default:
        // otherwise add type
        args.add(at.b_2());
      }
    }
    // A null addl simply adds nothing; buildSelectorArgs is called here with an empty array.
    if (addl != null) {
      for (String s : addl) {
        args.add(s);
      }
    }
    return args.toArray(new Object[args.size()]);
  }
}
