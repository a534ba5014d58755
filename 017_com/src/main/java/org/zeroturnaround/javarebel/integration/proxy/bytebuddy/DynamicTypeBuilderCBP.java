/*
 * Rewrites a Byte Buddy type builder class so that building a proxy also registers the builder
 * with the reloadable classes that its superclass and interfaces came from, and so that the
 * builder itself answers class events. Each call to make inside the builder's make methods is
 * followed by a dependency scan of the builder's type field. A non-empty result is pushed to
 * BuilderContext together with the builder and the type name. When onClassEvent later fires, the
 * builder reloads the origin class and rebuilds through jr_make, then redefines the proxy class
 * with the new bytes, runs its loaded-type initializer and defines each auxiliary type in the
 * proxy's class loader.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds the <code>ClassEventListener</code> interface to a Byte Buddy type builder, so that its proxy class
 * is regenerated when a reloadable type it depends on changes.
 *
 */
public class DynamicTypeBuilderCBP extends JavassistClassBytecodeProcessor {

    /**
     * These four Class fields stay null until a processed class first needs them. Each use tests
     * for null and assigns in the same expression, so later process calls reuse the Class that
     * classForName loaded.
     */
    static Class jrTypeClass;
    static Class jrClassLoaderClass;
    static Class builderContextClass;
    static Class classEventListenerClass;

    /**
     * In the generated listener, onClassEvent first reloads the origin class so that jr_make
     * builds from that class's current shape. It then redefines klass with the new bytes before
     * calling checkAndReload on it, so the loaded-type initializer of the main type runs on the
     * redefined class. Auxiliary types are defined last, through klass's loader cast to
     * JrClassLoader. priority returns PRIORITY_CORE minus 100.
     */
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        // Picks the builder's type field by whether the superclass declares instrumentedType, and
        // otherwise uses originalType. The chosen name is pasted into the generated source: with
        // instrumentedType present, the registration code reads instrumentedType.getName() and
        // onClassEvent casts instrumentedType to JrType.
        String typeFieldName = JavassistUtil.hasDeclaredField(cc.getSuperclass(), "instrumentedType") ? "instrumentedType" : "originalType";

        // The imports let the source strings below use short names such as JrType, Reloader, List
        // and DynamicType$Unloaded. jr_make calls BuilderContext.exit in a finally block, so the
        // context is left even when make throws; the code added after make registers only while
        // BuilderContext.isActive() is false. jrGetTypeDependencies checks the superclass for
        // null, then checks each interface, keeping only erasures that are JrType and whose origin
        // Reloader reports as reloadable. A proxy of non-reloadable classes therefore yields an
        // empty list and is not pushed.
        CBPs.process(pool, cc)

        // import classes and packages
        .importClass(jrTypeClass == null ? jrTypeClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.JrType") : jrTypeClass)
        .importClass(jrClassLoaderClass == null ? jrClassLoaderClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.JrClassLoader") : jrClassLoaderClass)
        .importClass(builderContextClass == null ? builderContextClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.BuilderContext") : builderContextClass)
        .importPackage("net.bytebuddy.description.type")
        .importPackage("net.bytebuddy.dynamic")
        .importPackage("net.bytebuddy.implementation")
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("java.util")

        // add methods and fields
        .addInterface(classEventListenerClass == null ? classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass)
        .addLoggerField("jrLogger", "ByteBuddy")
        .addMethod("public DynamicType$Unloaded jr_make() { "
                        + " BuilderContext.enter();"
                        + " try {"
                        + "   return make();"
                        + " } finally {"
                        + "   BuilderContext.exit();"
                        + " }"
                        + "}")
        .addMethod("private List jrGetTypeDependencies(TypeDescription descriptor) { "
                        + " List dependencies = new ArrayList(); "
                        + " Reloader reloader = ReloaderFactory.getInstance(); "
                        + " TypeDescription$Generic generic = descriptor.getSuperClass(); "
                        + " if (generic != null && generic.asErasure() instanceof JrType) { "
                        + "   Class clazz = ((JrType) generic.asErasure()).jrGetOrigin(); "
                        + "   if (reloader.isReloadableClass(clazz)) { "
                        + "     dependencies.add(clazz); "
                        + "   } "
                        + " }"
                        + " for (Iterator it = descriptor.getInterfaces().iterator(); it.hasNext();) { "
                        + "   generic = (TypeDescription$Generic) it.next(); "
                        + "   if (generic.asErasure() instanceof JrType) { "
                        + "     Class clazz = ((JrType) generic.asErasure()).jrGetOrigin(); "
                        + "     if (reloader.isReloadableClass(clazz)) { "
                        + "       dependencies.add(clazz); "
                        + "     } "
                        + "   } "
                        + " } "
                        + " return dependencies; "
                        + "}")

        // after make, register the builder with its reloadable dependencies
        .instrument("make", CBPs.replaceMethodCall("make", new StringBuffer()
            .append("$_ = $proceed($$);")
            .append("if (!BuilderContext.isActive()) {")
            .append("  List dependencies = jrGetTypeDependencies(").append(typeFieldName).append(");")
            .append("  if (!dependencies.isEmpty()) {")
            .append("   jrLogger.trace(\"Original type: {}, {}\", ")
            .append(typeFieldName).append(", ").append(typeFieldName).append(".getClass());")
            .append("  ").append((builderContextClass == null ? builderContextClass = classForName("org.zeroturnaround.javarebel.integration.proxy.bytebuddy.BuilderContext") : builderContextClass).getName()).append(".push(this, dependencies, ")
            .append(typeFieldName).append(".getName());")
            .append("  }")
            .append("}")
            .toString()))

        .addMethod("public int priority() { return ClassEventListener.PRIORITY_CORE - 100; }")
        .addMethod(new StringBuffer()
            .append("public void onClassEvent(int eventType, Class klass) { ")
            .append(" jrLogger.trace(\"Regenerating ByteBuddy proxy class '{}'\", klass.getName()); ")
            .append(" ReloaderFactory.getInstance().checkAndReload(((JrType) ").append(typeFieldName).append(").jrGetOrigin()); ")
            .append(" DynamicType$Unloaded newUnloadedProxy = jr_make(); ")
            .append(" IntegrationFactory.getInstance().redefineReloadableClass(klass, newUnloadedProxy.getBytes()); ")
            .append(" ReloaderFactory.getInstance().checkAndReload(klass); ")
            .append(" jrLogger.trace(\"Auxiliary types: {}\", newUnloadedProxy.getAuxiliaryTypes()); ")
            .append(" LoadedTypeInitializer init = (LoadedTypeInitializer) newUnloadedProxy.getLoadedTypeInitializers().get(newUnloadedProxy.getTypeDescription()); ")
            .append(" init.onLoad(klass); ")
            .append(" jrLogger.trace(\"Classloader: '{}'\", klass.getClassLoader()); ")
            .append(" for (Iterator iter = newUnloadedProxy.getAuxiliaryTypes().entrySet().iterator(); iter.hasNext();) { ")
            .append("    Map$Entry next = (Map$Entry)iter.next(); ")
            .append("    byte[] bytecode = (byte[]) next.getValue(); ")
            .append("    String name = ((net.bytebuddy.description.type.TypeDescription)next.getKey()).getActualName(); ")
            .append("    ((JrClassLoader)klass.getClassLoader()).defineClass(name, bytecode); ")
            .append("} ")
            .append(" jrLogger.info(\"Regenerated Byte Buddy proxy class '{}'\", klass.getName()); ")
            .append("}").toString()
        );
    }

    // Loads a class by name; a missing class is reported as NoClassDefFoundError
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // initCause keeps the ClassNotFoundException as the cause, and the cast is needed
            // because initCause returns Throwable.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
