/*
 * Builds, once during class initialization, a map from JDK and runtime classes to the bytecode
 * processors that rewrite them at boot. Fixed platform classes are added directly. Optional
 * classes are looked up by name and skipped when the lookup fails, except the serialization field
 * reflector, whose absence is an error. Several groups depend on FeatureFlags or configuration
 * properties. After the built-in entries, the map is handed to Settings and to the active profile,
 * and finally classes listed in rebel.exclude_from_startup are removed. A later put for the same
 * class replaces the earlier processor.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.ProfileFactory;

import java.io.ObjectStreamClass;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.security.SecureClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.prefs.Preferences;

import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * All work happens in the static initializer, so the map is filled before the class finishes
 * initializing.
 */
public class BootInstrumenters {

  /**
   * Contains classes which should be instrumented at boot time.
   */
  public static final Map processors = new HashMap();



  /*************************************************************
   * Bytecode processors for JDK classes (rt.jar classes)
   *************************************************************/
  static {

    // only the call matters, the result is not used
    Proxy.isProxyClass(Proxy[].class.getComponentType());

    /**
     * System class loader
     */
    ClassLoader SCL = RebelJarUtil.getSystemClassLoader();

    
    /**************************************************************
     *                      java.lang.*
     **************************************************************/

    ClassDescriptorBuilder cacheRedef = new ClassDescriptorBuilder();
    // Class[].class.getComponentType() evaluates to Class.class, and this idiom keys most fixed
    // entries below. The Class, Method, Constructor and Field cache factories each get their own
    // ClassDescriptorBuilder, so none is shared between them.
    processors.put(Class[].class.getComponentType(), new RebelClassBytecodeProcessor(new CacheProcessorFactory(cacheRedef)));

    ClassDescriptorBuilder cacheRef = new ClassDescriptorBuilder();
    processors.put(Method[].class.getComponentType(), new RebelClassBytecodeProcessor(new MethodCacheProcessorFactory(cacheRef)));

    ClassDescriptorBuilder cacheConstructor = new ClassDescriptorBuilder();
    processors.put(Constructor[].class.getComponentType(), new RebelClassBytecodeProcessor(new ConstructorCacheProcessorFactory(cacheConstructor)));

    ClassDescriptorBuilder cacheField = new ClassDescriptorBuilder();
    processors.put(Field[].class.getComponentType(), new RebelClassBytecodeProcessor(new FieldCacheProcessorFactory(cacheField)));

    // ClassLoader and URLClassLoader each get a dedicated visitor factory, and neither needs a
    // cache builder.
    processors.put(ClassLoader[].class.getComponentType(), new RebelClassBytecodeProcessor(new ClassLoaderProcessorFactory()));

    processors.put(URLClassLoader[].class.getComponentType(), new RebelClassBytecodeProcessor(new UrlClassLoaderProcessorFactory()));

    // SecureClassLoader gets an IdentityBytecodeProcessor instead of a visitor-based processor.
    processors.put(SecureClassLoader[].class.getComponentType(), new IdentityBytecodeProcessor());

    processors.put(SecurityManager[].class.getComponentType(), new RebelClassBytecodeProcessor(new SecurityManagerProcessorFactory()));

    try {
      // Both classes are loaded through the system loader without initialization. The two lookups
      // share one try block, so if the first name is missing the second is not attempted.
      processors.put(Class.forName(ProxyClassProcessor.PROXY_CLASS_NAME, false, SCL), new ProxyClassProcessor());
      processors.put(Class.forName(ProxyClassProcessor.PROXY_FACTORY_CLASS_NAME, false, SCL), new ProxyClassProcessor());
    } catch (ClassNotFoundException e) {
      // fall through
    }


    /**************************************************************
     *                   java.io.ObjectStreamClass
     **************************************************************/

    processors.put(ObjectStreamClass[].class.getComponentType(), new ObjectStreamClassPatcher());

    // Unlike the optional lookups, a missing FieldReflector is rethrown. The exception escapes the
    // static initializer, so this class fails with ExceptionInInitializerError and later uses fail
    // with NoClassDefFoundError.
    if (FeatureFlags.isSerialization()) {
      try {
        // The nested class is named with '$', as Class.forName requires.
        processors.put(Class.forName("java.io.ObjectStreamClass$FieldReflector", false, BootInstrumenters[].class.getComponentType().getClassLoader()), new SerializedFieldValuesPatcher());
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }

    try {
      // One-argument Class.forName resolves through this class's defining loader and initializes
      // the found class, unlike the lookups that pass false and SCL. The same patcher type is
      // registered for each alternative ObjectStreamClass implementation that exists.
      Class c = Class.forName("com.ibm.rmi.io.ObjectStreamClass");
      processors.put(c, new ObjectStreamClassPatcher());
    } catch (ClassNotFoundException e) {
      // fall through
    }
    try {
      Class c = Class.forName("com.sun.corba.se.impl.io.ObjectStreamClass");
      processors.put(c, new ObjectStreamClassPatcher());
    } catch (ClassNotFoundException e) {
      // fall through
    }

    try {
      Class c = Class.forName("com.sun.corba.se.impl.orbutil.ObjectStreamClass_1_3_1");
      processors.put(c, new ObjectStreamClassPatcher());
    } catch (ClassNotFoundException e) {
      // fall through
    }


    /**************************************************************
     *                   Annotation processing
     **************************************************************/

    try {
      // Each annotation-handling class present in the running JVM gets its own processor type, and
      // absent ones are skipped independently.
      Class c = Class.forName("sun.reflect.annotation.AnnotationParser");
      processors.put(c, new AnnotationMapProcessor());
    } catch (ClassNotFoundException e) {
      // fall through
    }
    try {
      Class c = Class.forName("sun.reflect.annotation.AnnotationType");
      processors.put(c, new AnnotationTypeProcessor());
    } catch (ClassNotFoundException e) {
      // fall through
    }
    try {
      Class c = Class.forName("com.ibm.oti.reflect.AnnotationHelper");
      processors.put(c, new AnnotationGetterProcessor());
    } catch (ClassNotFoundException e) {
      // fall through
    }
    try {
      Class c = Class.forName("com.ibm.oti.reflect.AnnotationParser");
      processors.put(c, new AnnotationParseProcessor());
    } catch (ClassNotFoundException e) {
      // fall through
    }

    try {
      Class c = Class.forName("sun.reflect.annotation.TypeAnnotationParser");
      processors.put(c, new AnnotatedSuperclassProcessor());
    } catch (ClassNotFoundException e) {
      // fall through
    }


    /**************************************************************
     *                    stack trace replacements
     **************************************************************/

    if (FeatureFlags.isTransformStackTrace()) {
      // Throwable, StackTraceElement and Thread always exist, so only ThreadInfo needs a guarded
      // lookup.
      processors.put(Throwable[].class.getComponentType(), new StackTraceMethodProcessor());
      processors.put(StackTraceElement[].class.getComponentType(), new StackTraceElementProcessor());
      processors.put(Thread[].class.getComponentType(), new ThreadStackTraceProcessor());
      try {
        // This one-argument lookup initializes ThreadInfo if it is found.
        processors.put(Class.forName("java.lang.management.ThreadInfo"), new ThrowableStackTraceProcessor());
      } catch (ClassNotFoundException e) {
        // fall thru
      }
    }

    try {
      // Only NoClassDefFoundError is caught: if EnumBase or the factory cannot be linked, no entry
      // is added and initialization continues.
      processors.put(EnumBase[].class.getComponentType(), new RebelClassBytecodeProcessor(new EnumBaseProcessorFactory()));
    } catch (NoClassDefFoundError e) {      
      // fall through
    }

    /**************************************************************
     *                  sun.reflect.ReflectionFactory
     **************************************************************/

    if (FeatureFlags.isChangeClassModifiers()) {
      try {
        // Both modifier-related entries are tried only when the change-class-modifiers flag is on,
        // and each is tried independently.
        Class c = Class.forName("sun.reflect.ReflectionFactory");
        processors.put(c, new RebelClassBytecodeProcessor(new ReflectionFactoryProcessorFactory()));
      } catch (ClassNotFoundException e) {
        // fall through
      }

      try {
        Class c = Class.forName("jrockit.reflect.MemberAccess");
        processors.put(c, new RebelClassBytecodeProcessor(new MemberAccessProcessorFactory()));
      } catch (ClassNotFoundException e) {
        // fall through
      }
    }

    /**************************************************************
     *                      java.lang.reflect.*
     **************************************************************/

    if (!FeatureFlags.isHonourSetAccessibleFalse()) {
      // Registered only when the honour-setAccessible(false) flag is off.
      processors.put(AccessibleObject[].class.getComponentType(), new RebelClassBytecodeProcessor(new AccessibleObjectProcessorFactory()));
    }


    /**************************************************************
     *                    java.util.prefs.*
     **************************************************************/
    if (!FeatureFlags.isReloadTriggered()) {
      // The Preferences entries and the javaws entries below are skipped when isReloadTriggered
      // returns true.
      processors.put(Preferences[].class.getComponentType(), new PreferencesPatcher());
      
      try {
        // Each platform-specific Preferences subclass is looked up separately, so either may be
        // missing without affecting the other.
        Class c = Class.forName("java.util.prefs.WindowsPreferences", false, SCL);
        processors.put(c, new ClassInstrumentor());
      } catch (ClassNotFoundException e) {
        // fall through
      }
  
      try {
        Class c = Class.forName("java.util.prefs.FileSystemPreferences", false, SCL);
        processors.put(c, new ClassInstrumentor());
      } catch (ClassNotFoundException e) {
        // fall through
      }
    }


    /**************************************************************
     *                       javaws fixes
     **************************************************************/
    if (!FeatureFlags.isReloadTriggered()) {
      try {
        Class c = Class.forName("com.sun.jnlp.JNLPClassLoader", false, SCL);
        // These lookups also catch NoClassDefFoundError, so a class that is found but fails to
        // link is skipped too.
        processors.put(c, new FindClassClassBytecodeProcessor());
      } catch (ClassNotFoundException|NoClassDefFoundError e) {
        // fall through
      }

      try {
        Class c = Class.forName("com.sun.javaws.Main", false, SCL);
        processors.put(c, new RebelClassBytecodeProcessor(new JavawsMainProcessorFactory()));
      } catch (ClassNotFoundException|NoClassDefFoundError e) {
        // fall through
      }
    }

    /**************************************************************
     *                      AppletLauncher fix
     **************************************************************/
    try {
      // The applet launcher entry is tried regardless of the reload flag.
      Class c = Class.forName("sun.applet.Main", false, SCL);
      processors.put(c, new RebelClassBytecodeProcessor(new AppletMainProcessorFactory()));
    } catch (ClassNotFoundException|NoClassDefFoundError e) {
      // fall through
    }

    /**************************************************************
     *                    Java plug-in support
     **************************************************************/
    try {
      Class c = Class.forName("sun.plugin2.main.client.PluginMain", false, SCL);
      processors.put(c, new RebelClassBytecodeProcessor(new PluginMainProcessorFactory()));
    } catch (ClassNotFoundException|NoClassDefFoundError e) {
     // fall through.
    }

    try {
      Class c = Class.forName("sun.plugin2.applet.Applet2ClassLoader", false, SCL);
      processors.put(c, new FindClassProcessor());
    } catch (ClassNotFoundException|NoClassDefFoundError e) {
      // fall through.
    }


    /**************************************************************
     *                        test hacks
     **************************************************************/
    if (ConfigProperties.getBoolean("rebel.enable_test_hacks", false)) {
      // Added only when rebel.enable_test_hacks is set to true; the default is false.
      processors.put(ServerSocket[].class.getComponentType(), new SocketBindProcessor());
    }


    /**************************************************************
     *                      java.lang.invoke.*
     **************************************************************/
    try {
      // Each java.lang.invoke entry is added only when the runtime defines that class.
      Class c = Class.forName("java.lang.invoke.InnerClassLambdaMetafactory", false, SCL);
      processors.put(c, new LambdaProcessor());
    } catch (ClassNotFoundException e) {
      // fall through
    }

    try {
      Class c = Class.forName("java.lang.invoke.MemberName$Factory", false, SCL);
      processors.put(c, new MethodHandleResolvePatcher());
    } catch (ClassNotFoundException e) {
      // fall through
    }
    
    try {
      Class c = Class.forName("java.lang.invoke.MethodHandles$Lookup", false, SCL);
      processors.put(c, new ClassLookupPatcher());
    } catch (ClassNotFoundException e) {
      // fall through
    }


    /**************************************************************
     *                  Integration with plugins
     **************************************************************/
    Settings.registerProcessors(processors);
    // Settings and the active profile receive the same map after every built-in entry is in place
    // and before the startup exclusions run.
    ProfileFactory.getProfile().addBoottimeInstrumenters(processors);


    // exclude certain classes from boot time transformation
    String rawClasses = ConfigProperties.getString("rebel.exclude_from_startup", null);
    // The property is a comma-separated list of fully qualified names, matched exactly against
    // Class.getName() with no trimming, so "a, b" looks for " b". For example,
    // "java.lang.Thread,java.lang.Throwable" removes both entries when present. An unset property
    // leaves the map unchanged.
    if (rawClasses != null) {
      String[] classes = rawClasses.split(",");
      // Iterating over a copy of the key set lets remove() change the map without a
      // ConcurrentModificationException.
      for (Class toRemove : new HashSet<Class>(processors.keySet())) {
        for (String className : classes) {
          if (toRemove.getName().equals(className)) {
            RebelLog.getInstance("Core").info("Excluding '{}' from transformation on startup", new Object[]{className});
            // A name repeated in the list logs again and repeats a remove that has no further
            // effect.
            processors.remove(toRemove);
          }
        }
      }
    }
  }
}
