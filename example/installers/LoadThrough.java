import java.io.File;
import java.net.URL;
import java.util.Arrays;

/**
 * Creates a server's class loader (Tomcat's WebappClassLoader, the WebLogic or OC4J example
 * loader), as the installer patched it, over one class folder and runs a class's main through it.
 * Arguments: the loader class, the folder, the class, its arguments.
 */
public class LoadThrough {
  public static void main(String[] args) throws Exception {
    ClassLoader parent = LoadThrough.class.getClassLoader();
    ClassLoader loader = (ClassLoader) Class.forName(args[0]).getConstructor(ClassLoader.class).newInstance(parent);
    URL folder = new File(args[1]).toURI().toURL();
    try {
      // as Tomcat's context does for a WebappClassLoader: its classes folder, then start
      loader.getClass().getMethod("addRepository", String.class).invoke(loader, folder.toString());
      loader.getClass().getMethod("start").invoke(loader);
    } catch (NoSuchMethodException e) {
      // the WebLogic and OC4J example loaders take the folder by addURL
      loader.getClass().getMethod("addURL", URL.class).invoke(loader, folder);
    }
    Object runtime = loader.getClass().getMethod("getRebelRuntime").invoke(loader);
    Class<?> c = loader.loadClass(args[2]);
    System.out.println(c.getName() + " loaded by " + c.getClassLoader().getClass().getName() + " with its " + runtime.getClass().getName());
    c.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 3, args.length));
  }
}
