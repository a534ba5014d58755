/*
 * Patches a WebLogic classloader's bytecode with Javassist so the loader registers itself with the
 * integration, serves reloadable classes and replaced resources, and adds its extra classpath
 * entries. process skips any loader that already implements ClassResourceSource. Otherwise it adds
 * a static jrLogger field and that interface, and adds registration to the constructors. It then
 * runs processFinding, processUpdating, processInstrumentation and processClasspath in that order.
 * The injected code in the later steps refers to jrLogger, and the methods added in processFinding
 * implement the interface added in process. Optional WebLogic methods that are absent are skipped
 * by catching NotFoundException, so each hook applies only where its method exists.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Has many hooks for WebLogic classloaders.
 */
public class GenericClassLoaderCBP extends JavassistClassBytecodeProcessor {
  // If set to "true" all constructors will be patched.
  private static final boolean INCLUDE_SPECIAL = ConfigurationFactory.getInstance().getBoolean("rebel.weblogic_classloader_special");

  private boolean isSpecialConstructor(CtConstructor constructor) {
    // With the setting on, no constructor counts as special, so every constructor gets patched.
    if (INCLUDE_SPECIAL) return false;
    try {
      // Constructors taking a single ClassLoader are treated as special and left unpatched.
      if (constructor.getParameterTypes().length != 1) return false;
      if (!constructor.getParameterTypes()[0].getName().equals("java.lang.ClassLoader")) return false;
    } catch (NotFoundException e) {
      // treat as not special
      return false;
    }
    // Reached only when the setting is off and there is exactly one parameter of type
    // java.lang.ClassLoader: a (ClassLoader) constructor gives true, while (ClassLoader, String)
    // or () gives false.
    return true;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // A loader that is already its own ClassResourceSource (this patch, or the server installer's)
    // is left as it is: the interface and getClassResource added again would clash.
    if (JavassistUtil.implementsInterface(cc, ClassResourceSource.class.getName())) {
      LoggerFactory.getLogger("SDK-CBP").info("Class: {} already patched, skipping: {}", cc.getName(), getClass().getName());
      return;
    }

    // These imports let the injected source strings use short names such as Logger, HashSet,
    // IntegrationFactory, ResourceUtil and MiscUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    String field = "private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic\");";
    // The field must exist before processUpdating and processClasspathMethod compile code that
    // references jrLogger.
    cc.addField(CtField.make(field, cc));
    if (INCLUDE_SPECIAL) {
      LoggerFactory.getLogger("WebLogic").debug("Patching special constructors is enabled: rebel.weblogic_classloader_special=true");
    }

    cc.addInterface(cp.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      if (isSpecialConstructor(constructors[i])) continue;
      // Constructors that delegate to this(...) are skipped, so registration runs once per object,
      // in the constructor that calls super.
      if (constructors[i].callsSuper()) {
        // The code runs after the constructor body, and the loader is passed both as the loader
        // and as its own ClassResourceSource. Instances whose runtime class name starts with
        // weblogic.servlet.jsp are not registered.
        constructors[i].insertAfter("if (!getClass().getName().startsWith(\"weblogic.servlet.jsp\"))  IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    processFinding(cp, cc);
    processUpdating(cc);
    processInstrumentation(cp, cc);
    processClasspath(cp, cc);
  }

  private void processFinding(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    {
      // class finder
      CtMethod findClass = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      // Inserted at the start of findClass. Under the loader's monitor it returns an already
      // loaded class or the integration's reloadable version, and the original body runs only when
      // both are null. Unlike the other lookups, a missing findClass(String) is not caught here,
      // so process fails.
      String code = "{ synchronized ($0) {    Class result =      findLoadedClass($1);    if (result != null)      return result;    result =       IntegrationFactory.getInstance().findReloadableClass($0, $1);    if (result != null)      return result;}}";
      findClass.insertBefore(code);
    }
 
    {
      try {
        CtMethod findResource = cc.getDeclaredMethod("findResource", cp.get(new String[] { String.class.getName() }));
        String code
                // Find resource
                = "{" +
                // IntegrationAPI
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced($0, $1)) {" +
                "    return integration.findResource($0, $1);" +
                "  }" +
                "}";
        // When the integration reports the name as replaced, the original findResource body is
        // bypassed; otherwise it runs unchanged.
        findResource.insertBefore(code);
      } catch (NotFoundException e) {
        // just don't override
      }
    }
    {
      try {
        CtMethod findResource = cc.getDeclaredMethod("findResources", cp.get(new String[] { String.class.getName() }));
        String code
                // Find resources
                = "{" +
                // IntegrationAPI
                "  Integration integration = IntegrationFactory.getInstance();" +
                "  if (integration.isResourceReplaced($0, $1))" +
                "    return integration.findResources($0, $1);" +
                "}";
        findResource.insertBefore(code);
      } catch (NotFoundException e) {
        // just don't override
      }
    }

    {
      // Implements ClassResourceSource. A resource whose URL file part is exactly ".class" is
      // reported as absent (null).
      String code = 
        "public Resource getClassResource(String className) {" +
        "  Resource resource = ResourceUtil.getClassResource(this, className);" +
        // a resource whose file is just ".class" is treated as not found
        "  if (resource != null && \".class\".equals(resource.toURL().getFile())) {" +
        "    return null;" +
        "  }" +
        "  return resource;" +
        "}";
      cc.addMethod(CtNewMethod.make(code, cc));
    }
    {
      // Calls findResource, so when that method was patched above, replaced resources are returned
      // here too.
      String code = "public Resource getLocalResource(String name) {" +
              "  return ResourceUtil.asResource(findResource(name));" +
              "}";
      cc.addMethod(CtNewMethod.make(code, cc));
    }
    {
      String code = "public Resource[] getLocalResources(String name) {" +
              "  return ResourceUtil.asResources(findResources(name));" +
              "}";
      cc.addMethod(CtNewMethod.make(code, cc));
    }
  }

  private void processUpdating(CtClass cc) throws CannotCompileException, NotFoundException {
    {
      // Records the finders already seen, so the loader is reinitialized only when a finder new to
      // this set (by HashSet equality) is added.
      String field = "private final Set jrFinders = new HashSet();";
      cc.addField(CtField.make(field, cc));
    }

    {
      try {
        CtMethod addClassFinder = cc.getDeclaredMethod("addClassFinder");
        String code =
                "{ " +
                "   jrLogger.info(\"Add class finder '{}' to '{}'\", MiscUtil.identityToString($1), MiscUtil.identityToString($0));" +
                "  if (jrFinders.add($1)) {" +
                "    IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
                "  }" +
                "}";
        // Runs after the finder has been added. Adding the same finder twice logs twice but
        // reinitializes only once.
        addClassFinder.insertAfter(code);
      } catch (NotFoundException e) {
        // just don't override
      }
      try {
        CtMethod addClassFinder = cc.getDeclaredMethod("addClassFinderFirst");
        String code =
                "{ " +
                "   jrLogger.info(\"Add first class finder '{}' to '{}'\", MiscUtil.identityToString($1), MiscUtil.identityToString($0));" +
                "  if (jrFinders.add($1)) {" +
                "    IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
                "  }" +
                "}";
        // Same rule for finders added at the front of the search order.
        addClassFinder.insertAfter(code);
      } catch (NotFoundException e) {
        // just don't override
      }
      try {
        CtMethod close = cc.getDeclaredMethod("close");
        String code = "{" +
                      "   IntegrationFactory.getInstance().unregisterClassLoader($0);" +
                      "  jrFinders.clear();" +
                      "}";
        // Clearing the set after unregistering means a finder added after close would trigger
        // reinitialization again.
        close.insertAfter(code);
      } catch (NotFoundException e) {
        // just don't override
      }
    }
  }

  private void processInstrumentation(ClassPool cp, CtClass cc) throws CannotCompileException {
    // need pre-processing
    try {
      // This lookup only tests for doPreProcess. If it is absent, NotFoundException skips this
      // whole step, including the extra interface and the added process method.
      cc.getDeclaredMethod("doPreProcess");

      cc.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

      CtConstructor[] constructors = cc.getConstructors();
      for (int i = 0; i < constructors.length; i++) {
        if (isSpecialConstructor(constructors[i])) continue;
        if (constructors[i].callsSuper()) {
          // Registers the loader itself, wrapped by WeakUtil.weakCBP, as a bytecode processor
          // after each super-calling, non-special constructor.
          constructors[i].insertAfter(
                  "IntegrationFactory.getInstance().addIntegrationProcessor($0, "
                  + WeakUtil.class.getName()
                  + ".weakCBP($0), true);");
        }
      }

      CtMethod findClass = cc.getDeclaredMethod("findClass");
      // The monitor key is the slash-form class name plus the loader's identity hash; for example
      // "com.a.B" in a loader with hash 42 gives "com/a/B42". findClass leaves any monitor held on
      // that key before searching.
      String code = "{" +
                    // leave the monitor for this class name before finding it
                    MonitorUtil.class.getName() + ".exit($1.replace('.', '/') + System.identityHashCode($0));" +
                    "}";
      findClass.insertBefore(code);

      CtMethod defineClass = cc.getDeclaredMethod("defineClass");
      defineClass.instrument(new ExprEditor() {
        public void edit(MethodCall expr) throws CannotCompileException {
          // Each nested call named defineClass inside defineClass is wrapped in enter and exit on
          // the same key. While that key is active, the added process method returns the bytes
          // untouched instead of running doPreProcess on them.
          if (expr.getMethodName().equals("defineClass")) {
            CtClass targetClass = null;
            try {
              targetClass = expr.getMethod().getDeclaringClass();
            } catch (NotFoundException e) {
              LoggerFactory.getLogger("WebLogic").debug("Unregistered defineClass in " + expr.getFileName() + ":" + expr.getLineNumber());
            }
            // No recursion
            if (targetClass != null && "org.zeroturnaround.javarebel.integration.util.MonitorUtil".equals(targetClass.getName())) {
              // Calls whose declaring class is MonitorUtil are left unwrapped, so the monitor's
              // own calls are not wrapped again.
              return;
            }
            String classname = "$1.replace('.', '/') + System.identityHashCode(this)";
            String body = "{" +
                          MonitorUtil.class.getName() + ".enter(" + classname + ");" +
                          "$_ = $proceed($$);" +
                          MonitorUtil.class.getName() + ".exit(" + classname + ");" +
                          "}";
            expr.replace(body);
          }
        }
      });

      // Always leave the monitor when defineClass() finishes, also on exceptions.
      defineClass.insertAfter(MonitorUtil.class.getName() + ".exit($1.replace('.', '/') + System.identityHashCode($0));", true);

      // ClassBytecodeProcessor
      {
        // classname arrives in slash form, so this key matches the one built in defineClass;
        // doPreProcess receives the dotted name instead.
        String processCode = "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
          "  if (" + MonitorUtil.class.getName() + ".isActive(classname + System.identityHashCode($0))) {" +
          "    return bytecode;" +
          "  }" +
          "  return doPreProcess(bytecode, classname.replace('/', '.'));" +
          "}";
        cc.addMethod(CtNewMethod.make(processCode, cc));
      }
    } catch (NotFoundException e) {
      // if there is no doPreProcess()
    }
  }

  private void processClasspath(ClassPool cp, CtClass cc) throws CannotCompileException {
    // Needed for the URL type used in the injected classpath code.
    cp.importPackage("java.net");

    try {
      CtMethod getFinderClassPath = cc.getDeclaredMethod("getFinderClassPath");
      processClasspathMethod(getFinderClassPath);
    } catch (NotFoundException e) {
      // no getFinderClassPath()
    }

    try {
      CtMethod getClassPath = cc.getDeclaredMethod("getClassPath");
      // only if it doesn't delegate to getFinderClassPath()
      if (!callsMethod(getClassPath, "getFinderClassPath")) {
        processClasspathMethod(getClassPath);
      }
    } catch (NotFoundException e) {
      // no getClassPath()
    }
  }

  private void processClasspathMethod(CtMethod m) throws CannotCompileException {
    String code =
            "{" +
            "   try {" +
            "    Integration integration = IntegrationFactory.getInstance();" +
            "    URL[] urls = integration.getRebelURLs($0, false);" +
            "    if (urls != null) {" +
            "      $_ = ResourceUtil.concatClassPath(ResourceUtil.toClassPath(urls), $_);" +
            "    }" +
            "  } catch (Throwable t) {" +
            "    jrLogger.error(\"\", t);" +
            "  }" +
            "}";
    m.insertAfter(code);
  }

  private boolean callsMethod(CtMethod method, final String targetMethodName) throws CannotCompileException {
    final boolean[] detected = new boolean[] { false };
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall expr) throws CannotCompileException {
        if (expr.getMethodName().equals(targetMethodName)) {
          detected[0] = true;
        }
      }
    };
    // instrument is used only to scan the calls; edit replaces nothing, so the body is unchanged.
    // The one-element array lets the anonymous class set a result through a final local.
    method.instrument(editor);
    return detected[0];
  }
}
