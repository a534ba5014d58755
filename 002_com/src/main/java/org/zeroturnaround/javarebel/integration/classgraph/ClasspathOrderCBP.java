package org.zeroturnaround.javarebel.integration.classgraph;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * ClassGraph / fast-classpath-scanner ClasspathOrder CBP. The first time entries of a class loader
 * are added, the rebel URLs of that class loader are added before them, so the scan sees the
 * classes and resources that the agent serves for the loader.
 *
 * Each public addClasspathElement/addClasspathEntry method whose first parameter is the path
 * (String or Object) and that takes a ClassLoader or ClassLoader[] is patched; the rebel URLs are
 * handed to the same method as file paths, with the other arguments unchanged.
 */
public class ClasspathOrderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
        .importPackage("java.io")
        .importPackage("java.net")
        .importPackage("java.util")
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.support")
        .addField("private final Set __jrRebelLoaders = new HashSet();");

    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())
          || !("addClasspathElement".equals(m.getName()) || "addClasspathEntry".equals(m.getName())))
        continue;
      CtClass[] params = m.getParameterTypes();
      if (params.length < 2 || !("java.lang.String".equals(params[0].getName()) || "java.lang.Object".equals(params[0].getName())))
        continue;
      int loaderParam = -1;
      boolean loaderArray = false;
      for (int p = 1; p < params.length; p++) {
        if ("java.lang.ClassLoader".equals(params[p].getName()) || "java.lang.ClassLoader[]".equals(params[p].getName())) {
          loaderParam = p + 1;
          loaderArray = params[p].isArray();
          break;
        }
      }
      if (loaderParam < 0)
        continue;

      StringBuffer args = new StringBuffer("__path");
      for (int p = 2; p <= params.length; p++)
        args.append(", $").append(p);

      String loaders = loaderArray ? "$" + loaderParam : "new ClassLoader[] { $" + loaderParam + " }";
      m.insertBefore("{"
          + "  ClassLoader[] __loaders = " + loaders + ";"
          + "  for (int __i = 0; __loaders != null && __i < __loaders.length; __i++) {"
          + "    if (__loaders[__i] == null || !__jrRebelLoaders.add(__loaders[__i]))"
          + "      continue;"
          + "    URL[] __urls = IntegrationFactory.getInstance().getRebelURLs(__loaders[__i]);"
          + "    for (int __j = 0; __urls != null && __j < __urls.length; __j++) {"
          + "      try {"
          + "        String __path = ResourceUtils.getFile(__urls[__j]).getAbsolutePath();"
          + "        " + m.getName() + "(" + args + ");"
          + "      } catch (Throwable __t) {"
          + "        LoggerFactory.getInstance().error(__t);"
          + "      }"
          + "    }"
          + "  }"
          + "}");
    }
  }
}
