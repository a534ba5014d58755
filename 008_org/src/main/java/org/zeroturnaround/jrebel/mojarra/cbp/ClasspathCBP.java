/*
 * Instruments the search(ClassLoader, String, String) method of the processed class by inserting
 * Javassist source at its start and at its end. The start block can return before the original
 * body runs. The end block rewrites the array that the body returned, through $_, treating the
 * second argument as a resource prefix and the first as the loader to query. process registers its
 * imports first because both snippets are compiled against them.
 */
package org.zeroturnaround.jrebel.mojarra.cbp;

import com.sun.faces.config.FacesConfigReloader;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches the classpath search(...) method. While {@link com.sun.faces.config.FacesConfigReloader}
 * is reloading, the search returns no URLs. Otherwise the found URLs are resolved again through
 * the given class loader by their path relative to the searched prefix, so all matching
 * resources are returned.
 */
public class ClasspathCBP extends JavassistClassBytecodeProcessor {

  /**
   * Source text rather than a Logger: it is spliced into the injected code, so each use re-fetches
   * the Mojarra-prefixed logger at run time inside the patched class.
   */
  private static final String JR_LOG = "LoggerFactory.getInstance().productPrefix(\"Mojarra\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the snippets use short names such as Set, HashSet, Iterator, Enumeration, URL and
    // LoggerFactory; this must happen before insertBefore and insertAfter compile them.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    // Both patches target this one overload; getDeclaredMethod throws NotFoundException if it is
    // missing, and process lets that propagate.
    CtClass[] params = new CtClass[] { cp.get(ClassLoader.class.getName()),
        cp.get(String.class.getName()), cp.get(String.class.getName()) };

    // While a reload is in progress the original body is skipped and an empty array is returned;
    // should the end block also run on that return, its length check leaves the array unchanged.
    ctClass
        .getDeclaredMethod("search", params)
        .insertBefore(
                      "if (" + FacesConfigReloader.class.getName() + ".isReloading()) {"
                          + "  return new URL[0];" + "}");

    // Example: with prefix META-INF/x.xml and a returned URL jar:file:/a.jar!/META-INF/x.xml, idx
    // finds the prefix, so META-INF/x.xml is collected and every resource of that name from $1 is
    // added. URLs lacking the prefix are kept as they are. Because HashSets are used, duplicates
    // collapse and the new order follows set iteration. A null or empty result is left untouched.
    ctClass
        .getDeclaredMethod("search", params)
        .insertAfter(
                     "if ($_ != null && $_.length > 0) {"
                     + "  Set relativePaths = new HashSet();"
                     + "  Set result = new HashSet();"
                     + "  for (int i = 0; i < $_.length; i++) {"
                     + "    URL url = $_[i];"
                     + "    String urlStr = url.toString();"
                     + "    int idx = urlStr.indexOf($2);"
                     + "    if (idx < 0) {"
                     + "      if ("
                     + JR_LOG
                     + ".isTraceEnabled()) {"
                     + JR_LOG
                     + ".trace(\"Prefix \" + $2 + \" not found in URL \" + urlStr);"
                     + "      }"
                     + "      result.add(url);"
                     + "      continue;"
                     + "    } else {"
                     + "      String relativePath = urlStr.substring(idx);"
                     + "      relativePaths.add(relativePath);"
                     + "    }"
                     + "  }"
                     + "  for (Iterator iter = relativePaths.iterator(); iter.hasNext(); ) {"
                     + "    String resourceName = (String) iter.next();"
                     + "    Enumeration enum = $1.getResources(resourceName);"
                     + "    while (enum.hasMoreElements()) {"
                     + "      result.add(enum.nextElement());"
                     + "    }"
                     + "  }"
                     + "  URL[] urls = new URL[result.size()];"
                     + "  int i = 0;"
                     + "  for (Iterator iter = result.iterator(); iter.hasNext(); ) {"
                     + "    URL url = (URL) iter.next();"
                     + "    urls[i] = url;"
                     + "    i++;"
                     + "  }"
                     + "  $_ = urls;"
                     + "}");
  }
}
