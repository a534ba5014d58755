/*
 * Rewrites the optional-local-interface generator class with Javassist so that the interface and
 * subclass classes it generates for an EJB are defined as reloadable classes and are regenerated
 * in place when their EJB class hierarchy changes. Hooks on the two generator methods record the
 * EJB class and the delegate class under each generated class name. The makeClass hook reads those
 * records to define reloadable classes and to register the generator as a listener for subclasses.
 * On a class event, the listener replays generation through copied methods that redefine the
 * existing Class objects with the new bytecode.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.CodeAttribute;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * GlassFish EJB optional local interface reloading support.
 */
public class EjbOptionalIntfGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The package imports let the injected source snippets below use short names such as Logger,
    // ReloaderFactory, IntegrationFactory, WeakUtil, MiscUtil and the java.util collections.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");

    // Implements ClassEventListener.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // The three collections added after this logger are keyed by generated class name, are read
    // again in __define and onClassEvent, and are each wrapped in a synchronized view.
    ctClass.addField(CtField.make(
                "private static Logger jrLog = LoggerFactory.getLogger(\"Glassfish\");", ctClass));
    ctClass.addField(CtField.make(
                "private Map __ejbClasses = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make(
                "private Map __delegateClasses = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    ctClass.addField(CtField.make(
                "private Set __optionalLocalIfaceSubClasses = Collections.synchronizedSet(new HashSet());", ctClass));

    // Remember the EJB and delegate classes for each generated class name.
    ctClass.getDeclaredMethod("generateOptionalLocalInterfaceSubClass").insertBefore(
        "this.__ejbClasses.put($2, $1);" +
        "this.__delegateClasses.put($2, $3);" +
        "this.__optionalLocalIfaceSubClasses.add($2);");

    // Only the EJB class is recorded for interfaces, so their names never enter the subclass set
    // and makeClass never registers a listener for them; they are regenerated through the subclass
    // path instead.
    ctClass.getDeclaredMethod("generateOptionalLocalInterface").insertBefore(
        "this.__ejbClasses.put($2, $1);");

    // These copies must be made after the recording hooks above, because CtNewMethod.copy takes
    // the already instrumented bodies, so each regeneration also refreshes the maps.
    addRedefineOptionalLocalInterface(cp, ctClass);
    addRedefineOptionalLocalInterfaceSubClass(cp, ctClass);

    defineAndRegister(cp, ctClass);
    implementClassEventListener(cp, ctClass);
  }

  private void addRedefineOptionalLocalInterface(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("generateOptionalLocalInterface");

    // The copy keeps the generator's two parameters and gains a Class parameter as $3, the already
    // loaded interface class that the regenerated bytecode will be applied to.
    CtMethod newMethod = CtNewMethod.copy(m, "__redefineOptionalLocalInterface", ctClass, null);
    newMethod.addParameter(cp.get(Class.class.getName()));
    // The local is declared with the processed class's type, which is why the snippet below casts
    // _clazz back to java.lang.Class.
    newMethod.addLocalVariable("_clazz", ctClass);
    // Store the added Class parameter in a local variable.
    newMethod.insertBefore("_clazz = $3;");
    ctClass.addMethod(newMethod);
    // Drop the LocalVariableTypeTable of the copied method.
    CodeAttribute ca = newMethod.getMethodInfo().getCodeAttribute();
    // The copy's parameter list now differs from the original's, so its generic-signature table is
    // removed rather than left describing the original layout.
    ca.getAttributes().remove(ca.getAttribute("LocalVariableTypeTable"));

    // After the copied generation body finishes, the bytes held in the target class's classMap
    // under the generated name $2 replace the definition of the existing class, with
    // reinitOnReload called before the redefinition and checkAndReload after it.
    newMethod.insertAfter(
        "{" +
        "  byte[] bytecode = (byte[]) classMap.get($2);" +
        "  ReloaderFactory.getInstance().reinitOnReload((java.lang.Class) _clazz);" +
        "  IntegrationFactory.getInstance().redefineReloadableClass(" +
        "         (java.lang.Class) _clazz, bytecode);" +
        "  ReloaderFactory.getInstance().checkAndReload((java.lang.Class) _clazz);" +
        "}");
  }


  private void addRedefineOptionalLocalInterfaceSubClass(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("generateOptionalLocalInterfaceSubClass");

    // Here the generator has three parameters, so the existing subclass Class arrives as $4.
    CtMethod newMethod = CtNewMethod.copy(m, "__redefineOptionalLocalInterfaceSubClass", ctClass, null);
    newMethod.addParameter(cp.get(Class.class.getName()));
    newMethod.addLocalVariable("_clazz", ctClass);
    // Store the added Class parameter in a local variable.
    newMethod.insertBefore("_clazz = $4;");
    ctClass.addMethod(newMethod);
    // Drop the LocalVariableTypeTable of the copied method.
    CodeAttribute ca = newMethod.getMethodInfo().getCodeAttribute();
    ca.getAttributes().remove(ca.getAttribute("LocalVariableTypeTable"));

    newMethod.insertBefore(
        "jrLog.info(\"Regenerating proxy class '\" + $3.getName() + \"'\");" +
        "this.__redefineOptionalLocalInterface($1, $3.getName(), $3);");

    // This is the same redefinition step as for the interface, applied to the subclass held in
    // _clazz.
    newMethod.insertAfter(
        "{" +
        "  byte[] bytecode = (byte[]) classMap.get($2);" +
        "  ReloaderFactory.getInstance().reinitOnReload((java.lang.Class) _clazz);" +
        "  IntegrationFactory.getInstance().redefineReloadableClass((java.lang.Class) _clazz," +
                " bytecode);" +
        "  ReloaderFactory.getInstance().checkAndReload((java.lang.Class) _clazz);" +
        "}");

  }

  private void defineAndRegister(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodIsReloadable = "__isReloadable";
    String methodRegister = "__register";
    String methodDefine = "__define";

    // Reloadability is judged on the whole hierarchy of the EJB class, not on the generated class.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean "+methodIsReloadable+"(Class clazz) {" +
        "  return " + ReloaderUtil.class.getName() + ".isReloadableClassHierarchy(clazz);" +
        "}"
        , ctClass));

    // Registers this generator, wrapped by WeakUtil.weakCEL, as a hierarchy reload listener for
    // the subclass, which is how onClassEvent gets called for it.
    ctClass.addMethod(CtNewMethod.make(
        "private void "+methodRegister+"(Class clazz) {" +
        "  jrLog.info(\"Registering class '\" + clazz.getName() + \"'\");" +
        "" +
        "  ReloaderFactory.getInstance().addHierarchyReloadListener(" +
        "        clazz, WeakUtil.weakCEL(this));" +
        "}"
        , ctClass));

    // Returns null in three cases: no EJB class was recorded for the name, the EJB hierarchy is
    // not reloadable, or defining threw; any Throwable is logged and swallowed. Only names in the
    // subclass set are registered for events, and only when a class was actually defined.
    ctClass.addMethod(CtNewMethod.make(
        "private Class "+methodDefine+"(String name, byte[] bytecode," +
          " java.security.ProtectionDomain pd, ClassLoader cl) {" +
        "  Class result = null;" +
        "" +
        "  Class ejbClass = (Class) __ejbClasses.get(name);" +
        "  if (ejbClass == null) {" +
        "    jrLog.info(\"Missing EJB class for generated class name '\" + name + \"'\");" +
        "    return result;" +
        "  }" +
        "" +
        "  try {" +
        "    if (" +methodIsReloadable+ "(ejbClass)) {" +
        "      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd);" +
        "" +
        "      if (this.__optionalLocalIfaceSubClasses.contains(name)) {" +
        "        if (result != null) {" +
        "          " +methodRegister+ "(result);" +
        "        } else {" +
        "          jrLog.warn(\"Could not define reloadable class '\" + name + \"'\");" +
        "        }" +
        "      }" +
        "    } else {" +
        "      jrLog.trace(\"Skipping '{}'\", name);" +
        "    }" +
        "  } catch (Throwable t) {" +
        "    jrLog.errorEcho(\"Could not define reloadable class '\" + name + \"'\", t);" +
        "  }" +
        "" +
        "  return result;" +
        "}"
        , ctClass));

    // makeClass's four arguments are passed through; a non-null result returns early and skips the
    // original body, while null falls through so the class is defined the usual way.
    ctClass.getDeclaredMethod("makeClass").insertBefore(
        "{" +
        "  Class result = "+methodDefine+
          "($1, $2, $3, $4);" +
        "  if (result != null) {" +
        "    return result;" +
        "  }" +
        "}");

  }

  private void implementClassEventListener(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {

    // Priority sits 100 below PRIORITY_CORE, and onClassEvent passes this value to
    // blockReloadListeners.
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "   return ClassEventListener.PRIORITY_CORE - 100; " +
        "}"
        , ctClass));

    // eventType is not read, so every event for a registered subclass regenerates it. When the
    // class name is in the subclass set, the recorded EJB and delegate classes and the event's own
    // Class go to __redefineOptionalLocalInterfaceSubClass, which rewrites the interface and then
    // the subclass in place. Failures are logged and not rethrown.
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +

        "  String proxyClassName = clazz.getName();" +
        "  Class superClass = (Class) __ejbClasses.get(proxyClassName);" +

        "  if (this.__optionalLocalIfaceSubClasses.contains(proxyClassName)) {" +
        "    jrLog.info(\"Regenerating proxy class '\" + " +
                     "MiscUtil.identityToString(clazz) + \"'\"" +
        "    + \" for '\" + MiscUtil.identityToString(superClass) + \"'\");" +
        "" +
        "    Class delegateClass = (Class) __delegateClasses.get(proxyClassName);" +
        "    try {" +
        "      __redefineOptionalLocalInterfaceSubClass(superClass, proxyClassName," +
                    " delegateClass, clazz);" +
        "    } catch (Throwable t) {" +
        "      jrLog.errorEcho(null, t);" +
        "    }" +
        "  } else {" +
        "    jrLog.warn(\"Skipping proxy class '\" + " +
        "MiscUtil.identityToString(clazz)" +
        " + \"'. That's strange.\");" +
        "  }" +

            "}"
        , ctClass));
  }
}
