package org.zeroturnaround.jrebel.weblogic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Helpers shared by the WebLogic processors. The redeploy calls are made from the code that the
 * EJB deployer and web application processors generate, around the re-setup of reloaded beans.
 */
public class WeblogicUtil {

  /**
   * How deep the current thread is inside such re-setups; the calls nest.
   */
  private static final ThreadLocal<int[]> redeployDepth = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[1];
    }
  };

  private WeblogicUtil() {
  }

  /**
   * WebLogic 10 deploys EJB 3 beans with an EjbComponentCreator, which the deployer's
   * setupBeanInfos takes as its third argument.
   */
  public static boolean isWeblogic10(ClassPool cp) {
    return cp.getOrNull("weblogic.ejb.container.injection.EjbComponentCreator") != null;
  }

  public static void enterRedeploy() {
    redeployDepth.get()[0]++;
  }

  public static void exitRedeploy() {
    int[] depth = redeployDepth.get();
    if (depth[0] > 0) {
      depth[0]--;
    }
  }

  public static boolean isRedeploying() {
    return redeployDepth.get()[0] > 0;
  }

  /**
   * Set when a class that the EJB compiler generated code from has changed; the version helper then
   * asks for a recompile until the compiler has run.
   */
  private static volatile boolean generationNeeded;

  /**
   * Owners whose cache maps lose the entries of reloaded classes, with the listener that does it.
   */
  private static final Map<Object, ClassEventListener> evicting = new WeakHashMap<Object, ClassEventListener>();

  public static void markGenerationNeeded() {
    generationNeeded = true;
  }

  public static boolean isGenerationNeeded() {
    return WeblogicPlugin.FORCE_GENERATION || generationNeeded || isRedeploying();
  }

  public static void generationDone() {
    generationNeeded = false;
  }

  /**
   * Reloads the classes among the arguments, so the server reads their current members.
   */
  public static void checkAndReloadArgs(Object[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i] instanceof Class) {
        ReloaderFactory.getInstance().checkAndReload((Class<?>) args[i]);
      }
    }
  }

  public static void checkAndReloadClassOf(Object o) {
    if (o != null) {
      ReloaderFactory.getInstance().checkAndReload(o.getClass());
    }
  }

  /**
   * From then on a reloaded class is removed from the owner's cache maps (the static ones where the
   * owner is a Class), so the server builds its entry again.
   */
  public static void evictOnReload(final Object owner) {
    synchronized (evicting) {
      if (evicting.containsKey(owner)) {
        return;
      }
      final java.lang.ref.WeakReference<Object> ref = new java.lang.ref.WeakReference<Object>(owner);
      ClassEventListener listener = new ClassEventListener() {
        public void onClassEvent(int eventType, Class<?> klass) {
          Object o = ref.get();
          if (o != null && eventType == EVENT_RELOADED) {
            evictFromMaps(o, klass);
          }
        }
      };
      evicting.put(owner, listener);
      ReloaderFactory.getInstance().addClassReloadListener(new java.lang.ref.WeakReference<ClassEventListener>(listener));
    }
  }

  /**
   * Removes the entries keyed by the class or by its name from the owner's map fields, and from
   * those of the brokers it holds.
   */
  public static void evictFromMaps(Object owner, Class<?> klass) {
    boolean statics = owner instanceof Class;
    for (Class<?> c = statics ? (Class<?>) owner : owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (Modifier.isStatic(f.getModifiers()) != statics) {
          continue;
        }
        try {
          f.setAccessible(true);
          Object value = f.get(statics ? null : owner);
          if (value instanceof Map) {
            synchronized (value) {
              for (Iterator<?> it = ((Map<?, ?>) value).keySet().iterator(); it.hasNext(); ) {
                Object key = it.next();
                if (key == klass || klass.getName().equals(key)) {
                  it.remove();
                }
              }
            }
          } else if (value != null && !statics && f.getType().getName().endsWith("Broker")) {
            evictFromMaps(value, klass);
          }
        } catch (Exception e) {
          LoggerFactory.getInstance().productPrefix("Weblogic-EJB").error(e);
        }
      }
    }
  }

  /**
   * Reads the EJB descriptor's annotations again for a module or deployment info: the descriptor
   * bean, the virtual jar and the module class loader are the owner's fields of those types.
   */
  public static void rescanDescriptor(Object owner) throws Exception {
    Object descriptor = fieldOfType(owner, "weblogic.ejb.spi.EjbDescriptorBean");
    Object jar = fieldOfType(owner, "weblogic.utils.jars.VirtualJarFile");
    ClassLoader cl = (ClassLoader) fieldOfType(owner, "weblogic.utils.classloaders.GenericClassLoader");
    if (descriptor == null || jar == null || cl == null) {
      return;
    }
    Class<?> reader = Class.forName("weblogic.ejb.container.dd.xml.EjbDescriptorReaderImpl", false, owner.getClass().getClassLoader());
    for (Method m : reader.getMethods()) {
      if ("jrReinitialize".equals(m.getName())) {
        m.invoke(null, descriptor, jar, cl);
      }
    }
  }

  private static Object fieldOfType(Object owner, String typeName) throws IllegalAccessException {
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (!Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(typeName)) {
          f.setAccessible(true);
          return f.get(owner);
        }
      }
    }
    return null;
  }

  /**
   * Patch-time form: the declared methods and constructors with a Class parameter reload their
   * Class arguments on entry.
   */
  public static void reloadClassArguments(CtClass ctClass) throws NotFoundException, CannotCompileException {
    for (CtBehavior b : ctClass.getDeclaredBehaviors()) {
      if (b.isEmpty()) {
        continue;
      }
      for (CtClass p : b.getParameterTypes()) {
        if ("java.lang.Class".equals(p.getName())) {
          b.insertBefore(WeblogicUtil.class.getName() + ".checkAndReloadArgs($args);");
          break;
        }
      }
    }
  }

  /**
   * Patch-time form: every instance (in its constructors) and the class itself (in its static
   * initializer) lose the cache entries of reloaded classes.
   */
  public static void evictOnReload(CtClass ctClass) throws CannotCompileException {
    ctClass.makeClassInitializer().insertAfter(WeblogicUtil.class.getName() + ".evictOnReload(" + ctClass.getName() + ".class);");
    for (CtBehavior c : ctClass.getDeclaredConstructors()) {
      c.insertAfter(WeblogicUtil.class.getName() + ".evictOnReload($0);");
    }
  }
}
