/*
 * Rewrites the classpath manager class so that class and resource lookups consult
 * IntegrationFactory first, and makes the class implement ClassResourceSource. process adds a
 * logger field and prepares a DirBundleFile(File) constructor in the pool. It then adds the
 * ClassResourceSource methods and rewrites findResourceImpl and initialize. Finally it prepends
 * lookups to findLocalClassImpl, findLocalResource and findLocalResources, and records each
 * class's resource before defineClass. Order matters: jrLogger must exist before the fallback
 * findResourceImpl body using it is compiled, and the constructor stub before the initialize
 * rewrite that calls new DirBundleFile(...). Several methods are tried under more than one
 * signature.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxClassPathManagerClassBytecodeProcessor extends JavassistClassBytecodeProcessor  {

  /**
   * Lazily filled caches of Class objects, each loaded through classForName on first use; only
   * their names are read, to fetch matching CtClasses from the pool.
   */
  static Class stringClass;
  static Class byteArrayClass;
  static Class fileClass;
  static Class classResourceSourceClass;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
                             
    // Used by the StopWatch in the fallback findResourceImpl body, so it is added before that body
    // is compiled.
    ct.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Equinox\");", ct));
    
    // Runs before processClassResourceSource reaches processPaths, whose generated code constructs
    // a DirBundleFile from a File.
    addStubs(cp);
    processClassResourceSource(cp, ct);  
    
    // The prepended findLocalClassImpl code calls findLoadedClass; when the class lacks one, a
    // private version is added that queries the loader under the loader's lock.
    try {           
      ct.getDeclaredMethod("findLoadedClass");
    } catch (NotFoundException e) {
      ct.addMethod(CtNewMethod.make(                                      
         "private Class findLoadedClass(String name) {" +
         "  synchronized (classloader) {" +
         "    return classloader.publicFindLoaded(name);" +
         "  }" +
         "}", ct));
    }
    
    // True only when the class declares defineClassHoldingLock; it selects the locking wrapper
    // around the prepended lookup.
    boolean java7 = false;
    try {           
      ct.getDeclaredMethod("defineClassHoldingLock");
      java7 = true;
    } catch (NotFoundException e) {
    }
    

    // The stats-hook array signature is tried first, then the List signature; if neither exists,
    // NotFoundException propagates out of process.
    CtMethod m = null;
    try {
      m = ct.getMethod("findLocalClassImpl", "(Ljava/lang/String;[Lorg/eclipse/osgi/baseadaptor/hooks/ClassLoadingStatsHook;)Ljava/lang/Class;");      
    } catch (NotFoundException e) {      
    }
    if (m == null) {
      m = ct.getMethod("findLocalClassImpl", "(Ljava/lang/String;Ljava/util/List;)Ljava/lang/Class;");
    }
    
    // An already loaded class is returned first, then a reloadable class from the integration; the
    // original body runs only when both are null.
    String code =   "Class result = findLoadedClass($1);"           + 
                    "if (result != null) return result;"                + 
                    "result = IntegrationFactory.getInstance().findReloadableClass((ClassLoader) classloader, $1);" +
                    "if (result != null) return result;";           
    if (java7) {
      
      // The lookup is pasted into both branches: with per-name locking when LOCK_CLASSNAME or
      // isParallelClassLoader is set, releasing the name only if this call took it; otherwise
      // synchronized on classloader. A return inside the try still runs the unlock.
      code = 
            "if ((LOCK_CLASSNAME) || (this.isParallelClassLoader)) {" +
            "  boolean initialLock = lockClassName($1);" +
            "  try {" +
                     code +
            "  } finally {" +
            "    if (initialLock)" +
            "      unlockClassName($1);" +
            "  }" +
            "} else {"   +
            "  synchronized (this.classloader) {" + 
                 code +
            "  }" +
            "}"
            ;
      
    }    
     
    m.insertBefore(code);                                                                                          
    
    // When the integration reports the name as replaced for this loader, its result is returned
    // and the original search is skipped; findLocalResources gets the same check.
    m = ct.getDeclaredMethod("findLocalResource", new CtClass[] { cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()) } );
    m.insertBefore("{" + 
      "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
      "    return integration.findResource((ClassLoader) classloader, $1);" + 
      "}");
    m = ct.getDeclaredMethod("findLocalResources", new CtClass[] { cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()) } );
    m.insertBefore("{" + 
      "  org.zeroturnaround.javarebel.Integration integration = org.zeroturnaround.javarebel.IntegrationFactory.getInstance();" +
      "  if (integration.isResourceReplaced((ClassLoader) classloader, $1))" +
      "    return integration.findResources((ClassLoader) classloader, $1);" + 
      "}");
          
    // defineClass is tried under three signatures in turn; the first two misses are swallowed, but
    // a miss on the third propagates NotFoundException.
    CtMethod defineClassWithStats = null;    
    
    try {
      defineClassWithStats = ct.getDeclaredMethod("defineClass", new CtClass[] {
          cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()),
          cp.get(((byteArrayClass == null) ? (byteArrayClass = classForName("[B") ) : byteArrayClass).getName()),
          cp.get("org.eclipse.osgi.baseadaptor.loader.ClasspathEntry"),
          cp.get("org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry"),
          cp.get("org.eclipse.osgi.baseadaptor.hooks.ClassLoadingStatsHook[]")
      });
    } catch (NotFoundException e) {
    }
    
    if (defineClassWithStats == null) {
      try {
        defineClassWithStats = ct.getDeclaredMethod("defineClass", new CtClass[] {
            cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()),
            cp.get(((byteArrayClass == null) ? (byteArrayClass = classForName("[B") ) : byteArrayClass).getName()),
            cp.get("org.eclipse.osgi.baseadaptor.loader.ClasspathEntry"),
            cp.get("org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry")
        });
      } catch (NotFoundException e) {
      }

    }
    
    if (defineClassWithStats == null) 
      defineClassWithStats = ct.getDeclaredMethod("defineClass", new CtClass[] {
          cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()),
          cp.get(((byteArrayClass == null) ? (byteArrayClass = classForName("[B") ) : byteArrayClass).getName()),
          cp.get("org.eclipse.osgi.internal.loader.classpath.ClasspathEntry"),
          cp.get("org.eclipse.osgi.storage.bundlefile.BundleEntry"),
          cp.get("java.util.List")
      });
    
    
    
    // Before the bytes are defined, the class's resource is recorded. The class name becomes a
    // path, e.g. "a.b.C" gives "a/b/C.class", which findResourceImpl looks up at index 0 in the
    // bundle file of the third argument. The security manager is disabled for this and re-enabled
    // in finally, even if the lookup throws.
    defineClassWithStats.insertBefore("Integration integration = IntegrationFactory.getInstance();" +
                              "integration.disableSecurityManager();" + 
                              "try {" + 
                              "  integration.recordClassResource((ClassLoader)classloader, $1, findResourceImpl($1.replace('.', '/').concat(\".class\"), $3.getBundleFile(), 0));" +
                              "}" +
                              "finally {" +
                              "  integration.enableSecurityManager();" +
                              "}");
    
  }

  /**
   * Finds DirBundleFile in the older package, else the newer one (cp.get throws if neither
   * exists). If it lacks a File constructor, one with an empty body is added, so the compiler can
   * resolve new DirBundleFile(rs.getDir()) in processPaths.
   */
  private void addStubs(ClassPool cp) 
  throws CannotCompileException, NotFoundException 
  {
    CtClass _cldBF = cp.getOrNull("org.eclipse.osgi.baseadaptor.bundlefile.DirBundleFile");
    if (_cldBF == null) _cldBF = cp.get("org.eclipse.osgi.storage.bundlefile.DirBundleFile");
    
    try {           
      _cldBF.getDeclaredConstructor(new CtClass[] { cp.get(((fileClass == null) ? (fileClass = classForName("java.io.File") ) : fileClass).getName()) } );       
    } catch (NotFoundException e) {
      
      _cldBF.addConstructor(CtNewConstructor.make(" public DirBundleFile(File basefile) throws IOException {"    +                                                   
                                                  "     }", _cldBF));
    }
  }

  private void processClassResourceSource(ClassPool cp, CtClass ct) 
  throws NotFoundException, CannotCompileException 
  {
    ct.addInterface(cp.get(((classResourceSourceClass == null) ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource") ) : classResourceSourceClass).getName()));
    // After findResourceImpl returns a URL, it is resolved through URLConverterImpl and replaced
    // only when the resolved URL is a file URL. Any exception here switches to the fallback in the
    // catch.
    try {
      cp.importPackage("org.eclipse.core.runtime.internal.adaptor");
      ct.addField(CtField.make("private static final URLConverterImpl converter = new URLConverterImpl();", ct));
      ct.getDeclaredMethod("findResourceImpl", new CtClass[] { cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()), cp.get("org.eclipse.osgi.baseadaptor.bundlefile.BundleFile"), CtClass.intType } )
          .insertAfter( "if ($_ != null) {"                  +
                        "  java.net.URL u = converter.resolve($_);" +
                        "  if (u != null && ResourceUtils.isFileURL(u))" +
                        "    $_ = u;" +
                        "}");
    }
    catch (Exception e) {
      LoggerFactory.getLogger("Equinox").info("Could not find URLConverterImpl, reverting to old version");
      // Records whether findLocalEntry takes an index, which shapes both the generated call and
      // its guard.
      boolean supportsIndex = false;
      try {           
        ct.getDeclaredMethod("findLocalEntry", new CtClass[] { cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()), CtClass.intType });
        supportsIndex = true;
      } catch (NotFoundException e1) {
      }
          
      // loc holds the package of the BundleFile type in the found signature, so the generated code
      // names BundleEntry from that same package.
      CtMethod m = null;
      String loc = null;
      try {
        m = ct.getDeclaredMethod("findResourceImpl", new CtClass[] { cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()), cp.get("org.eclipse.osgi.baseadaptor.bundlefile.BundleFile"), CtClass.intType } );
        loc = "org.eclipse.osgi.baseadaptor.bundlefile";
      } catch (NotFoundException e1) {
      }
      
      if (m == null) {
        m = ct.getDeclaredMethod("findResourceImpl", new CtClass[] { cp.get(((stringClass == null) ? (stringClass = classForName("java.lang.String") ) : stringClass).getName()), cp.get("org.eclipse.osgi.storage.bundlefile.BundleFile"), CtClass.intType } );
        loc = "org.eclipse.osgi.storage.bundlefile";
      }
      
      // The original body is kept under __findResourceImpl before setBody replaces it, so the new
      // body can delegate to it with the same arguments.
      ct.addMethod(CtNewMethod.copy(m, "__findResourceImpl", ct, null));
      
      
      // With supportsIndex the local entry is always tried; without it, only when the index is
      // below 1, e.g. 0 tries findLocalEntry and 2 goes straight to the original. A local file URL
      // is returned. A null entry, a non-file URL or an exception from getLocalURL falls through
      // to the original, and the stopwatch stops in finally.
      m.setBody(
                "{" +
                ((supportsIndex) ? "" : "if  ($3 < 1)") + 
                "  {" +
                "    StopWatch sw = jrLogger.createStopWatch(\"Equinox#findResourceImpl\");" +
                "    try {" +
                "      " + loc + ".BundleEntry be = findLocalEntry($1" + ((supportsIndex)? ", $3" : "")  +  ");" +
                "      if (be != null) {" +
                "        try {" +
                "          java.net.URL u = be.getLocalURL();" +
                "          if (u != null && ResourceUtils.isFileURL(u))" +
                "            return u;" +
                "        } catch (Exception e) {}" +
                "      }" +
                "    } finally {" +
                "      if (sw != null) sw.stop();" +
                "    }" +
                "  }" +
                "  return __findResourceImpl($$);" +
                "}");
    }
        
    // Goes through findLocalResource, so it also sees the replaced-resource check prepended in
    // process.
    ct.addMethod(CtNewMethod.make(
            "public Resource getLocalResource(String name) {" +
            "  return ResourceUtil.asResource(findLocalResource(name));" +  
            "}", 
        ct));
            
    ct.addMethod(CtNewMethod.make(
            "public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil.asResources(findLocalResources(name));" + 
            "}", 
        ct));
    
    // Turns a class name into its resource path, e.g. "a.b.C" into "a/b/C.class".
    ct.addMethod(CtNewMethod.make(
            "public Resource getClassResource(String className) {" +
            "  return getLocalResource(className.replace('.', '/') + \".class\");" + 
            "}", ct));

    
    try {
      processPaths(cp, ct.getDeclaredMethod("initialize"));
    } catch (NotFoundException e) {
      // NOOP
    }
  }
  
  /**
   * Wraps each buildClasspath call inside initialize, keeping the original result. When the
   * integration returns sources for this loader, one ClasspathEntry per source directory is placed
   * ahead of the original entries. For example, two sources and three original entries give a
   * five-element array starting with the source entries; with null or no sources the array is
   * unchanged.
   */
  private void processPaths(ClassPool cp, CtMethod m) 
  throws CannotCompileException 
  {
    cp.importPackage("org.eclipse.osgi.baseadaptor.bundlefile");
    cp.importPackage("org.eclipse.osgi.baseadaptor.loader");    
    m.instrument( new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("buildClasspath".equals(m.getMethodName()))
          m.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  if (this.classloader instanceof ClassLoader) {" +
                    "    RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources((ClassLoader)this.classloader);" +
                    "    if (sources != null) {" +
                    "      List allPaths = new ArrayList();" +
                    "      for (int i = 0; i < sources.length; i++) {" +
                    "        RebelSource rs = sources[i];" +
                    "        LoggerFactory.getInstance().log(\"Adding \" +rs.getDir().getAbsolutePath()+\" \"+MiscUtil.identityToString(this.classloader));" +                     
                    "        allPaths.add(new ClasspathEntry(new DirBundleFile(rs.getDir()), this.classloader.getDomain()));" +
                    "      }" +
                    "      if (allPaths.size() > 0) {" +
                    "        allPaths.addAll(Arrays.asList($_));" +
                    "        $_ = new ClasspathEntry[allPaths.size()];" +                               
                    "        allPaths.toArray($_);" +
                    "      }" + 
                    "    }" +
                    "  }" +
                    "}");
      }
    });
  }

  /**
   * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError with the
   * original as its cause.
   */
  static 
  Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
