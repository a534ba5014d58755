/*
 * Patches Byte Buddy's dynamic type builder so that proxies built on reloadable classes are
 * rebuilt when those classes change. Before the type is written, the patched toTypeWriter taking a
 * TypePool, or make otherwise, collects the reloadable origins of the described type, its
 * superclass and its interfaces. If there are any, it pushes a BuilderContext naming the builder
 * as listener, and the loader or injector that defines the proxy registers it. The builder
 * implements ClassEventListener: on a structural change it clears cached type data and rebuilds
 * through jr_make. It then redefines the proxy, runs its loaded-type initializer and defines the
 * auxiliary types again.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class DynamicTypeBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws Exception {
        // Cuts the package at dynamic.scaffold to get the library root with its trailing dot, for
        // example net.bytebuddy.dynamic.scaffold gives net.bytebuddy., so the imports below can
        // append subpackage names; a package without dynamic.scaffold makes substring throw.
        String neighborPackage = ctc.getPackageName().substring(0, ctc.getPackageName().lastIndexOf("dynamic.scaffold"));
        cp.importPackage(neighborPackage + "description.type");
        cp.importPackage(neighborPackage + "dynamic");
        cp.importPackage(neighborPackage + "implementation");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage(JrType.class.getName());
        cp.importPackage(JrClassLoader.class.getName());
        cp.importPackage(BuilderContext.class.getName());

        // Uses instrumentedType when the superclass declares it, else originalType; the injected
        // code reads this field as the type whose dependencies are tracked and whose caches are
        // cleared.
        String fname = (JavassistUtil.hasDeclaredField(ctc.getSuperclass(), "instrumentedType") ?
                "instrumentedType" : "originalType");

        // add a logger
        ctc.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"ByteBuddy\");", ctc));
        // The builder itself becomes the listener passed to BuilderContext.push, backed by the
        // priority and onClassEvent methods added below.
        ctc.addInterface(cp.get(ClassEventListener.class.getName()));

        // jr_make brackets make() with enter and exit of the bytebuddy-reload monitor, and the
        // isActive check injected below reads that monitor to skip pushing a context during a
        // rebuild.
        CtMethod method = CtNewMethod.make("protected DynamicType$Unloaded jr_make() {" +
                "  " + MonitorUtil.class.getName() + ".enter(\"bytebuddy-reload\");" +
                "  try {" +
                "    return make();" +
                "  }" +
                "  finally {" +
                "    " + MonitorUtil.class.getName() + ".exit(\"bytebuddy-reload\");" +
                "  }" +
                "}", ctc);
        ctc.addMethod(method);

        // Returns an empty list for a null descriptor; a class is added only when reached through
        // a JrType and reloadable, and only the type itself, its direct superclass and its
        // directly listed interfaces are checked.
        method = CtNewMethod.make("private List jrGetTypeDependencies(TypeDescription descriptor) {" +
                "  List dependencies = new ArrayList();" +
                "  if (descriptor == null) {" +
                "    return dependencies;" +
                "  }" +
                "  Reloader reloader = ReloaderFactory.getInstance();" +
                "  if (descriptor instanceof JrType) {" +
                "    Class clazz = ((JrType) descriptor).jrGetOrigin();" +
                "    if (reloader.isReloadableClass(clazz)) {" +
                "      dependencies.add(clazz);" +
                "    }" +
                "  }" +
                // handle JRebel super class
                "  TypeDescription$Generic generic = descriptor.getSuperClass();" +
                "  if (generic != null && generic.asErasure() instanceof JrType) {" +
                "    Class clazz = ((JrType) generic.asErasure()).jrGetOrigin();" +
                "    if (reloader.isReloadableClass(clazz)) {" +
                "      dependencies.add(clazz);" +
                "    }" +
                "  }" +
                // handle JRebel interfaces
                "  for (Iterator it = descriptor.getInterfaces().iterator(); it.hasNext(); ) {" +
                "    generic = (TypeDescription$Generic) it.next();" +
                "    if (generic.asErasure() instanceof JrType) {" +
                "      Class clazz = ((JrType) generic.asErasure()).jrGetOrigin();" +
                "      if (reloader.isReloadableClass(clazz)) {" +
                "        dependencies.add(clazz);" +
                "      }" +
                "    }" +
                "  }" +
                "  return dependencies;" +
                "}", ctc);
        ctc.addMethod(method);

        // patch toTypeWriter(..., TypePool) when present, otherwise make()
        method = JavassistUtil.getDeclaredMethod(ctc, "toTypeWriter", "net.bytebuddy.pool.TypePool");
        if (method == null) {
            method = ctc.getDeclaredMethod("make");
        }
        // An empty dependency list pushes nothing, so proxies of non-reloadable types are never
        // bound; the pushed name is what defineAndBind later compares with the defined class name.
        method.insertBefore("if (!" + MonitorUtil.class.getName() + ".isActive(\"bytebuddy-reload\")) {" +
        		"  List dependencies = jrGetTypeDependencies(" + fname + ");" +
        		"  if (!dependencies.isEmpty()) {" +
        		"    jrLogger.trace(\"Original type: {}, {}\",  " + fname + ", " + fname + ".getClass());" +
        		"    " + BuilderContext.class.getName() + ".push(this, dependencies, instrumentedType.getName());" +
        		"  }" +
        		"}");

        // Reports a priority of PRIORITY_CORE minus 100.
        method = CtNewMethod.make("public int priority() {" +
                "  return ClassEventListener.PRIORITY_CORE - 100;" +
                "}", ctc);
        ctc.addMethod(method);

        // regenerates the proxy and its auxiliary types when a dependency changes
        method = CtNewMethod.make("public void onClassEvent(int eventType, Class klass, Collection changeTypes) {" +
                "  if (changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {" +
                "    jrLogger.info(\"Skip regenerating ByteBuddy proxy class '{}'\", klass.getName());" +
                "    return;" +
                "  }" +
                "  jrLogger.trace(\"Regenerating ByteBuddy proxy class '{}'\", klass.getName());" +
                "  ((JrType) " + fname + ").jrClearCaches();" +
                "  DynamicType$Unloaded newUnloadedProxy = jr_make();" +
                "  IntegrationFactory.getInstance().redefineReloadableClass(klass, newUnloadedProxy.getBytes());" +
                "  jrLogger.trace(\"Auxiliary types: {}\", newUnloadedProxy.getAuxiliaryTypes());" +
                "  LoadedTypeInitializer init = (LoadedTypeInitializer) newUnloadedProxy.getLoadedTypeInitializers().get(newUnloadedProxy.getTypeDescription());" +
                "  init.onLoad(klass);" +
                "  jrLogger.trace(\"Classloader: '{}'\", klass.getClassLoader());" +
                "  for (Iterator iter = newUnloadedProxy.getAuxiliaryTypes().entrySet().iterator(); iter.hasNext();) {" +
                "    Map$Entry next = (Map$Entry)iter.next();" +
                "    byte[] bytecode = (byte[]) next.getValue();" +
                "    String name = ((TypeDescription)next.getKey())." + (JavassistUtil.hasDeclaredMethod(cp, neighborPackage + "description.type.TypeDescription", "getActualName") ? "getActualName" : "getName") + "();" +
                "    if (klass.getClassLoader() instanceof JrClassLoader) {" +
                "      ((JrClassLoader)klass.getClassLoader()).defineClass(name, bytecode);" +
                "    } else {" +
                "      IntegrationFactory.getInstance().defineReloadableClass(klass.getClassLoader(), name, bytecode, null);" +
                "    }" +
                "  }" +
                "  jrLogger.info(\"Regenerated Byte Buddy proxy class '{}'\", klass.getName());" +
                "}", ctc);
        ctc.addMethod(method);
    }

}
