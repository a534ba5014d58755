package example;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The README's example: prints a greeting a few times, so a changed and recompiled greeting() can
 * be seen while it runs under the agent. Folders and jars named after the round count make it load
 * its greeting class again through a java.net.URLClassLoader of its own over them (no parent, so
 * the copy on the class path is not used): the agent hooks that loader and starts in it the
 * plugins whose libraries it holds.
 */
public class Hello {

  static String greeting() {
    return "Hello from the example";
  }

  public static void main(String[] args) throws Exception {
    int rounds = args.length > 0 ? Integer.parseInt(args[0]) : 5;
    Method greeting = Hello.class.getDeclaredMethod("greeting");
    if (args.length > 1) {
      URL[] urls = new URL[args.length - 1];
      for (int i = 1; i < args.length; i++) {
        urls[i - 1] = new File(args[i]).toURI().toURL();
      }
      greeting = new URLClassLoader(urls, null).loadClass(Hello.class.getName()).getDeclaredMethod("greeting");
      greeting.setAccessible(true);
    }
    for (int i = 0; i < rounds; i++) {
      System.out.println(greeting.invoke(null));
      Thread.sleep(2000);
    }
  }
}
