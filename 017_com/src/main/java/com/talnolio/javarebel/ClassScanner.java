/*
 * Builds sets of reflective members (protected fields, visible methods, constructors) for classes
 * and their hierarchies. For managed classes it uses the class info from RebelClassUtil, and for
 * other classes it uses reflection. When reflection throws a LinkageError, parseClassFile reads
 * the class bytes from the class loader or its ClassCatalog and builds a ClassDescriptor3 to
 * answer instead; if no bytes are found, the original error is rethrown. filterMissingMethods and
 * filterMissingFields drop members whose non-java object types are missing from the loader or
 * resolve to more than one resource. typeExists does that lookup, memoizes results in a map
 * supplied by the caller, and records found URLs in the ResourceLookup2.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Resource;

/**
 * Util methods for bytecode manipulation.
 */
public class ClassScanner {
  private static final RebelLogger log = RebelLogger.getInstance("Core-Proxy");

  /**
   * Accessible handle on ClassLoader.findLoadedClass, or null if the lookup failed, in which case
   * isClassLoaded answers false for every type.
   */
  private static final Method findLoadedClassMethod = createFindLoadedClassMethod();

  /**
   * Shared by all threads: typeExists calls enter and exit on it around each lookup, and
   * isCacheActive queries it.
   */
  private static final ThreadCounter cache = new ThreadCounter();

  /**
   * Runs FindLoadedClassAction under AccessController.doPrivileged, so setAccessible runs with
   * this code's own permissions.
   */
  private static Method createFindLoadedClassMethod() {
    return (Method) AccessController.doPrivileged(new FindLoadedClassAction());
  }

  /**
   * Gathers the non-static protected fields of c and of every superclass. A managed class adds
   * none of its own, but its superclasses are still walked. The result is a set with FieldInfo3
   * equality on name and descriptor, and subclass entries are added first. So a subclass field
   * that shadows an identical superclass field is the one kept.
   */
  public static Collection collectProtectedFields(LoaderContext ctx, Class c) {
    Collection result = new HashSet();
    if (!RebelClassUtil.isManaged(c)) {
      // Holds whichever LinkageError reflection threw, so the class file can be parsed instead;
      // the three catch clauses all store the error the same way.
      LinkageError toParse = null;
      try {
        Field[] fields = c.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
          Field f = fields[i];
          if (!Modifier.isStatic(f.getModifiers()) && Modifier.isProtected(f.getModifiers())) {
            result.add(new FieldInfo3(f.getName(), TypeDescriptor.getDescriptor(f.getType()), c, f.getModifiers(), null));
          }
        }
      } catch (NoClassDefFoundError ill) {
        toParse = ill;
      } catch (ClassCircularityError err) {
        toParse = err;
      } catch (LinkageError e) {
        toParse = e;
      }
      // Fallback: read the fields from the parsed class bytes; if no bytes can be parsed, the
      // original reflection error goes to the caller.
      if (toParse != null) {
        ClassDescriptor3 classInfo = parseClassFile(c);
        if (classInfo != null) {
          log.warn("Failed to get fields for '" + c.getName() + "' ("+toParse+") falling back to class parsing.", toParse);
          Collection<FieldDescriptor> fields = classInfo.getFields();
          for (FieldDescriptor f : fields) {
            if (!Modifier.isStatic(f.getAccess()) && Modifier.isProtected(f.getAccess())) {
              result.add(new FieldInfo3(f.getName(), f.getDescriptor(), c, f.getAccess(), null));
            }
          }
        }
        else throw toParse;
      }
    }
    // Example: if B extends A and both declare protected int x, B's entry is added first, and
    // addAll drops A's equal FieldInfo3, so the kept owner is B.
    if (c.getSuperclass() != null) {
      result.addAll(collectProtectedFields(ctx, c.getSuperclass()));
    }
    return result;
  }

  /**
   * collectVis turns on URL recording. Without it urlCache is null, so addMethodTypes does nothing
   * and isAmbiguousResource always answers false.
   */
  public static ResourceLookup2 newLoaderContext(ClassLoader loader, boolean collectVis) {
    return new ResourceLookup2(loader, collectVis);
  }

  /**
   * Adds, for each class in hier, the non-static methods that are public or protected, plus
   * package-private ones when isInPackage holds. Managed classes give the indexed members of their
   * class file entry; other classes use getDeclaredMethods, with parsed bytes as the fallback on
   * LinkageError. A method already equal to an entry in result is skipped, so the first class
   * iterated that supplies it wins.
   */
  public static Set collectVisibleMethods(LoaderContext ctx, Set hier, String packageName, ResourceLookup2 loader)
      throws ClassNotFoundException {
    Set result = new HashSet();
    for (Iterator it = hier.iterator(); it.hasNext();) {
      Class c = (Class) it.next();
      ClassFileEntry entry = RebelClassUtil.getRebelClass(c);
      if (entry != null) {
        addMethodsFromCollection(c, packageName, (entry.getClassInfo().getIndexedMembers()), result, loader);
        continue;
      }
      LinkageError err = null;
      try {
        addDeclaredMethods(c, packageName, c.getDeclaredMethods(), result, loader);
      } catch (NoClassDefFoundError ill) {
        err = ill;
      } catch (ClassCircularityError crcr) {
        err = crcr;
      } catch (LinkageError e) {
        err = e;
      }
      if (err != null) { // try parsing the class if it is possible
        final ClassDescriptor3 classInfo = parseClassFile(c);
        if (classInfo == null) {
          throw err;
        }
        log.warn("Failed to get methods for '" + c.getName() + "' ("+err+") falling back to class parsing.", err);
        Collection<MethodInfo> indexed = classInfo.getIndexedMembers();
        // Before adding, parsed members whose signature types are missing or ambiguous in that
        // loader are dropped; members already in result are passed to the filter as ignore, so
        // they are left as they are.
        if (c.getClassLoader() != null)
          indexed = filterMissingMethods(c.getClassLoader(), indexed, result, loader);
        addMethodsFromCollection(c, packageName, indexed, result, loader);
      }
    }
    return result;
  }

  /**
   * Applies the same visibility rules as addDeclaredMethods to MethodInfo entries: it skips
   * entries already in result, static ones, private ones, and package-private ones unless
   * isInPackage holds.
   */
  private static void addMethodsFromCollection(Class c, String packageName,
      Collection<MethodInfo> dec, Set result, ResourceLookup2 loader) {
    // Per-call memo of type existence, shared by the methods of this one class.
    Map cached = new HashMap();
    ClassLoader cl = c.getClassLoader();
    for (MethodInfo mi : dec) {
      if (result.contains(mi)) {
        continue;
      }
      if (Modifier.isStatic(mi.getAccess()))
        continue;
      // Package-private example: a default-access method of com.a.B is kept only when packageName
      // is "com.a" and B was defined by loader.loader.
      if (!Modifier.isPublic(mi.getAccess()) && !Modifier.isProtected(mi.getAccess())) {
        if (Modifier.isPrivate(mi.getAccess()) || !isInPackage(packageName, loader.loader, c))
          continue;
      }
      // Only records the URLs of the signature types in loader; the existence answers are
      // discarded.
      addMethodTypes(cl, mi, cached, loader);
      result.add(mi);
    }
  }

  private static void addDeclaredMethods(Class c, String packageName, Method[] dec, Set result,
      ResourceLookup2 loader) {
    Map cached = new HashMap();
    ClassLoader tcl = c.getClassLoader();
    for (int i = 0; i < dec.length; i++) {
      Method m = dec[i];
      // Built before the filters, so result.contains can compare it with entries from classes
      // handled earlier.
      MethodInfo mi = new MethodInfo(m.getModifiers(), m.getName(), TypeDescriptor.getMethodDescriptor(m),
          TypeUtil.classesToDescriptors(m.getExceptionTypes()));
      if (result.contains(mi)) {
        continue;
      }
      if (!Modifier.isPublic(mi.getAccess()) && !Modifier.isProtected(mi.getAccess())) {
        if (Modifier.isPrivate(mi.getAccess()) || !isInPackage(packageName, loader.loader, c))
          continue;
      }
      if (Modifier.isStatic(mi.getAccess())) continue;
      if (RebelNames.isSpecialName(mi.getName())) continue;
      addMethodTypes(tcl, mi, cached, loader);
      result.add(mi);
    }
  }

  /**
   * Looks up the return and argument types only to record their resource URLs. With a null class
   * loader or no urlCache it returns at once, which also keeps typeExists from reaching its
   * IllegalStateException on a null loader.
   */
  private static void addMethodTypes(ClassLoader tcl, MethodInfo mi, Map cached, ResourceLookup2 loader) {
    if (tcl != null && loader.urlCache != null) {
      final MethodDescriptor md = new MethodDescriptor(mi.getName(), mi.getDescriptor());
      typeExists(tcl, md.getReturnType(), cached, loader);
      TypeDescriptor[] args = md.getArgumentTypes();
      for (int j = 0; j < args.length; j++) {
        typeExists(tcl, args[j], cached, loader);
      }
    }
  }

  /**
   * Returns a ClassDescriptor3 built from c's bytes, or null when c has no class loader, no bytes
   * are found, or reading throws IOException. For example, com.a.B is read from com/a/B.class
   * through the loader; otherwise the bytes come from the loader's ClassCatalog resource keyed by
   * the binary name.
   */
  private static ClassDescriptor3 parseClassFile(Class c) {
    final ClassLoader loader = c.getClassLoader();
    if (loader == null) {
      return null;
    }

    final InputStream is = loader.getResourceAsStream(c.getName().replace('.','/') + ".class");
    try {
      byte[] bytes = null;
      if (is != null) {
        bytes = RebelFileUtil.readBytes(is);
      }
      else {
        ClassCatalog rt = RebelClassUtil.getRuntime(loader);
        if (rt != null) {
          Resource r = rt.getResource(c.getName());
          if (r != null) {
            bytes = r.getBytes();
          }
        }
      }
      if (bytes != null) {
        ClassDescriptorBuilder cc = new ClassDescriptorBuilder();
        // The ChangeRecordingClassVisitor reports into cc, and only cc.build() is used; any result
        // of the rewrite call is discarded.
        BytecodeHelper2.rewriteClassNoFrames(bytes, new TransformerAdapter(cc));
        return cc.build();
      }
    } catch (IOException e) {
      // ignore
    } finally {
      StreamUtil.closeQuietly(is);
    }
    return null;
  }

  /**
   * Both the package name and the defining loader must match, because the same package name under
   * another loader is a different runtime package.
   */
  private static boolean isInPackage(String packageName, ClassLoader loader, Class c) {
    return packageName.equals(RebelJarUtil.getPackageName(c)) && loader == c.getClassLoader();
  }

  /**
   * Managed classes return a copy of their recorded constructors. Other classes are read by
   * reflection as MethodInfo named <init>, with parsed bytes as the fallback on LinkageError. No
   * visibility filter is applied, so private constructors are included.
   */
  public static Set collectConstructors(LoaderContext ctx, Class clazz) {
    ClassFileEntry entry = RebelClassUtil.getRebelClass(clazz);
    if (entry != null) {
      return new HashSet(entry.getClassInfo().getConstructors());
    }
    Set result = new HashSet();
    LinkageError toParse = null;
    try {
      Constructor[] cs = clazz.getDeclaredConstructors();
      for (int i = 0; i < cs.length; i++) {
        result.add(new MethodInfo(cs[i].getModifiers(), "<init>", TypeDescriptor.getConstructorDescriptor(cs[i]),
            TypeUtil.classesToDescriptors(cs[i].getExceptionTypes())));
      }
    } catch (NoClassDefFoundError ill) {
      toParse = ill;
    } catch (ClassCircularityError crcr) {
      toParse = crcr;
    } catch (LinkageError e) {
      toParse = e;
    }
    if (toParse != null) {
      ClassDescriptor3 classInfo = parseClassFile(clazz);
      if (classInfo != null) {
        log.warn("Failed to get constructors for '" + clazz.getName() + "' ("+toParse+") falling back to class parsing.", toParse);
        result.addAll(classInfo.getConstructors());
      } else {
        throw toParse;
      }
    }
    return result;
  }

  /**
   * Returns a copy of hier, leaving hier itself unchanged, without static methods, public final
   * methods, anything named finalize or runFinalizer, and native fillInStackTrace. A final method
   * that is not public, such as a protected final one, stays in the result.
   */
  public static Set overridableMethods(Set hier) {
    Set result = new HashSet(hier);
    for (Iterator it = result.iterator(); it.hasNext();) {
      MethodInfo mi = (MethodInfo) it.next();
      if (Modifier.isStatic(mi.getAccess())
          || (Modifier.isFinal(mi.getAccess()) && Modifier.isPublic(mi.getAccess()))
          || mi.getName().equals("finalize") || mi.getName().equals("runFinalizer")
          || (Modifier.isNative(mi.getAccess()) && mi.getName().equals("fillInStackTrace"))) {
        it.remove();
      }
    }
    return result;
  }

  /**
   * Like overridableMethods, but it removes every final method whatever its visibility, and it
   * keeps static methods.
   */
  public static Set notFinalMethods(Set hier) {
    Set result = new HashSet(hier);
    for (Iterator it = result.iterator(); it.hasNext();) {
      MethodInfo mi = (MethodInfo) it.next();
      if ((Modifier.isFinal(mi.getAccess()) || mi.getName().equals("finalize")
          || mi.getName().equals("runFinalizer") || (Modifier.isNative(mi.getAccess()) && mi.getName().equals("fillInStackTrace")))) {
        it.remove();
      }
    }
    return result;
  }

  /**
   * Returns a copy of all without the methods whose return or argument types fail typeExists in
   * loader or are ambiguous under isAmbiguousResource; entries in ignore are always kept. The
   * return type is checked first, and the first failing type ends the check for that method.
   */
  public static Set filterMissingMethods(ClassLoader loader, Collection all, Set ignore, ResourceLookup2 rloader) {
    PerfTimer timer = PerfTimer.createStopWatch("filterMissingMethods");
    try {
    Map cache = new HashMap();
    final Set result = new HashSet(all);
    for (Iterator it = result.iterator(); it.hasNext();) {
      MethodInfo mi = (MethodInfo) it.next();
      if (ignore != null && ignore.contains(mi)) {
        continue;
      }
      MethodDescriptor md = new MethodDescriptor(mi.getName(), mi.getDescriptor());
      TypeDescriptor type = toUserType(md.getReturnType());
      boolean accessible = true;
      TypeDescriptor confusedType = null;
      if (!typeExists(loader, type, cache, rloader)) {
        accessible = false;
      } else {
        // If the return type exists but is ambiguous, confusedType is set, and that skips the
        // argument loop.
        if (isAmbiguousResource(rloader.urlCache, type)) {
          confusedType = type;
        }
      }
      if (accessible && confusedType == null) {
        TypeDescriptor[] args = md.getArgumentTypes();
        for (int i = 0; i < args.length; i++) {
          if (!typeExists(loader, toUserType(args[i]), cache, rloader)) {
            accessible = false;
            break;
          }
          // Ambiguity is checked right after existence for each argument. For example, with
          // (Lcom/a/X;Lcom/a/Y;), if X is ambiguous and Y is missing, the method is removed as
          // ambiguous and Y is never looked up.
          if (isAmbiguousResource(rloader.urlCache, toUserType(args[i]))) {
            confusedType = toUserType(args[i]);
            break;
          }
        }
      }
      if (!accessible) {
        if (log.isDebugEnabled()) {
          log.debug("Method " + md + " contains inaccessible type in '"
              + RebelJarUtil.identityToString(loader) + "'.");
        }
        it.remove();
        continue;
      }
      if (confusedType != null) {
        if (log.isDebugEnabled()) {
          // Built only when debug logging is on; it lists every URL recorded for the type.
          Set resSet = rloader.getResources(confusedType.getClassName());
          StringBuffer sb = new StringBuffer(
              "Methods " + md + " reference " + confusedType.getClassName()
                  + " contains confusing resources type in '"
                  + RebelJarUtil.identityToString(loader) + "' and ? :");
          for (Iterator it2 = resSet.iterator(); it2.hasNext();) {
            URL url = (URL) it2.next();
            sb.append(" ");
            sb.append(url.toExternalForm());
            sb.append(";");
          }
          log.debug(sb.toString());
        }
        it.remove();
      }
    }
    return result;
    } finally {
      if (timer != null) timer.stop();
    }
  }

  /**
   * Asks loader, through reflection, whether it has already loaded the named class;
   * findLoadedClass does not start loading. Any failure, including a null loader, is logged at
   * debug level and answered false.
   */
  private static boolean isClassLoaded(ClassLoader loader, TypeDescriptor type) {
    if (findLoadedClassMethod != null && type != null) {
      try {
        Class cls = (Class) findLoadedClassMethod.invoke(loader, type.getClassName());
        return cls != null;
      }
      catch (Throwable e) {
        log.debug("File not found: '" + (type.getClassName()) + "'", e);
      }
    }
    return false;
  }

  static RebelLogger getLog() {
    return log;
  }

  /**
   * A type is ambiguous when more than one URL is recorded for it among plain URLs, or more than
   * one among bundleresource URLs. Two jar URLs give true, while one jar URL and one
   * bundleresource URL count 1 and 1, so the answer is false.
   */
  private static boolean isAmbiguousResource(FileListenerMap cache, TypeDescriptor type) {
    if (cache != null && type != null) {
      Collection col = cache.getAll(type.getClassName());
      if (col != null && col.size() > 1) {
        List zip = new ArrayList();
        List bundle = new ArrayList();
        for (Iterator it2 = col.iterator(); it2.hasNext();) {
          URL url = (URL) it2.next();
          if ("bundleresource".equals(url.getProtocol())) {
            bundle.add(url);
          }
          else zip.add(url);
        }
        return zip.size() > 1 || bundle.size() > 1;
      }
    }
    return false;
  }

  public static boolean isCacheActive() {
    return cache.isActive();
  }

  /**
   * Field version of filterMissingMethods: returns a list copy of all, in the same order, without
   * the fields whose type fails typeExists or is ambiguous. A field of type com.a.X[][] is checked
   * as com.a.X, and primitive or java.* types always pass.
   */
  public static Collection filterMissingFields(ClassLoader loader, Collection all, ResourceLookup2 rloader) {
    PerfTimer timer = PerfTimer.createStopWatch("filterMissingFields");
    try {
      Map cache = new HashMap();
      final List result = new ArrayList(all);
      for (Iterator it = result.iterator(); it.hasNext();) {
        FieldInfo3 fi = (FieldInfo3) it.next();
        TypeDescriptor type = toUserType(TypeDescriptor.getType(fi.descriptor));
        if (!typeExists(loader, type, cache, rloader)) {
          it.remove();
        } else {
          if (isAmbiguousResource(rloader.urlCache, type)) {
            if (log.isDebugEnabled()) {
              Set resSet = rloader.getResources(type.getClassName());
              StringBuffer sb = new StringBuffer(
                                                 "Field " + fi.name + " reference " + type.getClassName()
                                                     + " contains confusing resources type in '"
                                                     + RebelJarUtil.identityToString(loader) + "' and ? :");
              for (Iterator it2 = resSet.iterator(); it2.hasNext();) {
                URL url = (URL) it2.next();
                sb.append(" ");
                sb.append(url.toExternalForm());
                sb.append(";");
              }
              log.debug(sb.toString());
            }
            it.remove();
          }
        }
      }
      return result;
    } finally {
      if (timer != null) timer.stop();
    }
  }

  /**
   * Checks the per-call memo first, then whether bundle.loader has already loaded the type, then
   * loader.getResource for its .class file; a URL that is found is recorded in bundle. Primitive,
   * void and java.* types count as existing with no lookup. A null loader throws
   * IllegalStateException only when none of the earlier steps answers.
   */
  private static boolean typeExists(ClassLoader loader, TypeDescriptor type, Map cache, ResourceLookup2 bundle) {
    PerfTimer timer = PerfTimer.createStopWatch("typeExists");
    ClassScanner.cache.enter();
    try {

      final TypeDescriptor ut = toUserType(type);
      if (ut == null) {
        return true;
      }

      Boolean cached = (Boolean) cache.get(ut);
      if (cached != null) {
        return cached.booleanValue();
      }

      // Checked against bundle.loader, not loader; a hit is memoized, but no URL is recorded.
      if (isClassLoaded(bundle.loader, ut)) {
        cache.put(ut, Boolean.TRUE);
        return true;
      }

      boolean valid = true;

      if (loader == null) {
        throw new IllegalStateException("ClassLoader is NULL. Target Type: " + ut);
      }

      // Example: com.a.X is looked up as com/a/X.class.
      URL url = loader.getResource(ut.getInternalName() + ".class");
      bundle.recordResource(ut.getClassName(), url);
      valid = url != null;
      // Misses are memoized too, so each type is looked up at most once per map.
      cache.put(ut, valid ? Boolean.TRUE : Boolean.FALSE);
      return valid;
    } finally {
      ClassScanner.cache.exit();
      if (timer != null) timer.stop();
    }
  }

  // Reduces arrays to their element type; keeps only object types outside "java."
  private static TypeDescriptor toUserType(TypeDescriptor type) {
    if (type == null) {
      return null;
    }
    if (type.getSort() == 9) {
      return toUserType(type.getElementType());
    }
    if (type.getSort() == 10 && !type.getClassName().startsWith("java.")) {
      return type;
    }
    return null;
  }

  /**
   * True if c or any of its superclasses is managed; the recursion ends at a class with no
   * superclass.
   */
  public static boolean isInstrumentedInHierarchy(Class c) {
    if (RebelClassUtil.isManaged(c))
      return true;
    if (c.getSuperclass() != null) {
      if (isInstrumentedInHierarchy(c.getSuperclass()))
        return true;
    }
    return false;
  }

  /**
   * Merges both sets, which hold Class objects, and checks only the interfaces among them; the
   * answer is false when the runtime lacks Java 8. A managed interface gives true as soon as its
   * first recorded class file is Java 8 or later. Any other interface gives true when it declares
   * a non-abstract method, static methods included. If reflection fails, the parsed members are
   * checked, and only for Java 8 or later class versions.
   */
  public static boolean hasDefaultMethod(Set interfaces, Set methods) {
    if (!org.zeroturnaround.javarebel.integration.util.EnvironmentUtil.hasJava8())
      return false;
    final Set result = new HashSet(interfaces);
    result.addAll(methods);
    for (Iterator it = result.iterator(); it.hasNext();) {
      Class c = (Class) it.next();
      if (c.isInterface()) {
        ClassFileEntry entry = RebelClassUtil.getRebelClass(c);
        if (entry != null) {
          if (ClassVersionCheck.isJava8OrLater(entry.getFirstClass().version))
            return true;
          else
            continue;
        }
        Method[] methodsx = null;
        LinkageError toParse = null;
        try {
          methodsx = c.getDeclaredMethods();
          for (int i=0; i < methodsx.length; i++) {
            if (!Modifier.isAbstract(methodsx[i].getModifiers()))
              return true;
          }
        } catch (NoClassDefFoundError ill) {
          toParse = ill;
        } catch (ClassCircularityError crcr) {
          toParse = crcr;
        } catch (LinkageError e) {
          toParse = e;
        }
        if (toParse != null) {
          final ClassDescriptor3 classInfo = parseClassFile(c);
          if (classInfo == null) {
            throw toParse;
          }
          log.warn("Failed to get methods for '" + c.getName() + "' ("+toParse+") falling back to class parsing.", toParse);
          if (ClassVersionCheck.isJava8OrLater(classInfo.version)) {
            Collection<MethodInfo> indexed = classInfo.getIndexedMembers();
            for (Iterator<MethodInfo> it2 = indexed.iterator(); it2.hasNext();) {
              MethodInfo mi = it2.next();
              if (!Modifier.isAbstract(mi.getAccess()))
                return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Walks from c up through its superclasses, skipping unmanaged ones. It returns the first
   * non-static match by name and descriptor in the latest class version of a managed class. A
   * static match does not stop the walk, and null means no class matched.
   */
  public static MethodInfo findNonStaticMethod(Class c, String name, String desc) {
    Class current = c;
    for (; current != null; current = current.getSuperclass()) {
      ClassFileEntry entry = RebelClassUtil.getRebelClass(current);
      if (entry == null)
        continue;
      MethodInfo mi = entry.getLatestClass().getIndexedMethodByKey(name, desc);
      if (mi != null && !Modifier.isStatic(mi.getAccess())) {
        return mi;
      }
    }
    return null;
  }
}
