package hosts;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;

/**
 * Runs under the agent: loads app.Greeter through a URLClassLoader over the mapped folder,
 * replaces its class file, and runs the body of ReloadSupport.reloadClasses(Set, Set) that
 * follows the licence check.
 */
public class ReloadHost {
  private static Class<?> agent(String name) throws Exception {
    return Class.forName(name, true, null);
  }

  private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
    for (Class<?> c = target != null ? target.getClass() : type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  public static void main(String[] args) throws Exception {
    File classes = new File(args[0]);
    ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, ReloadHost.class.getClassLoader());
    Class<?> greeter = loader.loadClass("app.Greeter");
    Object g = greeter.getConstructor().newInstance();
    Method greet = greeter.getMethod("greet");
    String v1 = (String) greet.invoke(g);
    System.out.println("checkReloadable " + call(agent("com.talnolio.javarebel.LicensingManager"), null, "checkReloadable", (Object) null));

    // the change detector skips a loader whose store holds no registration
    Object runtime = call(agent("com.talnolio.javarebel.ClassLoaderRegistry"), null, "getRuntime", loader);
    Object store = call(agent("com.talnolio.javarebel.ClassLoaderStoreImpl"), null, "forLoader", loader);
    System.out.println("detector sees the loader " + (runtime != null && call(null, store, "getInterceptor") == runtime));

    File file = new File(classes, "app/Greeter.class");
    Files.copy(new File(args[1]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    file.setLastModified(System.currentTimeMillis() + 2000);

    Class<?> support = agent("com.talnolio.reload.ReloadSupport");
    Collection<Class<?>> changes = new HashSet<Class<?>>();
    call(null, call(null, runtime, "getResourceRegistry"), "start");
    changes.add(greeter);
    Constructor<?> ctor = agent("com.talnolio.reload.ClassReloader").getDeclaredConstructor();
    ctor.setAccessible(true);
    Object reloader = ctor.newInstance();
    Field active = support.getDeclaredField("activeReload");
    active.setAccessible(true);
    synchronized (support) {
      active.set(null, reloader);
      call(null, reloader, "flipChanged", changes);
      active.set(null, null);
    }
    call(agent("com.talnolio.javarebel.ClassLoadingHooks"), null, "loadUnresolved");

    System.out.println("greet " + v1 + " " + greet.invoke(g) + " " + greeter.getMethod("added").invoke(g));
  }
}
