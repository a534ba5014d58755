/*
 * Writes class bytes to disk, or logs a text listing of them, for classes picked by filters read
 * once from the rebel.classdump system property when the singleton is built. configure turns the
 * semicolon-separated settings into flags and name filters. dumpClass then checks the enabled
 * flag, the module restriction and the filters, in that order, before printing or writing. Class
 * names are compared in slash form, so filter values have their dots turned into slashes.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import java.util.ArrayList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ClassDumper {

  private static ClassDumper INSTANCE = new ClassDumper();


  public static ClassDumper getInstance() {
    return INSTANCE;
  }

  private ClassDumper() {
    // Instance field initializers run before this body, so configure sees the default path and
    // empty filter lists even though they are declared below.
    configure(System.getProperty("rebel.classdump",""));
  }

  private String dumpPath = "./classdump/";

  private HashMap<String, String> classNames = new HashMap<String, String>();

  private ArrayList<String> startPrefixes = new ArrayList<String>();

  private ArrayList<String> containsPatterns = new ArrayList<String>();

  private boolean enabled = false;

  private boolean modifiedOnly = false;

  private boolean printOnly = false;

  /**
   * Unknown keys are ignored, and path= or print= alone leave dumping off; only modonly=, start=,
   * contains= and class= enable it. For example, "start=com.foo;print=true" adds the prefix
   * "com/foo" and switches to logging.
   */
  void configure(String cfg) {
    if (cfg == null || cfg.trim().length() == 0) {
      return;
    }
    for (String s : cfg.split(";")) {
      if (s.startsWith("path=")) {
        // The value is concatenated directly with the subfolder name, so it needs its own trailing
        // slash.
        dumpPath = s.substring(5);
      } else if (s.startsWith("print=")) {
        printOnly = Boolean.parseBoolean(s.substring(6));
      } else if (s.startsWith("modonly=")) {
        enabled = true;
        modifiedOnly = Boolean.parseBoolean(s.substring(8));
      } else if (s.startsWith("start=")) {
        startPrefixes.add(s.substring(6).replace('.', '/'));
        enabled = true;
      } else if (s.startsWith("contains=")) {
        containsPatterns.add(s.substring(9).replace('.', '/'));
        enabled = true;
      } else if (s.startsWith("class=")) {
        classNames.put(s.substring(6).replace('.', '/'), "");
        enabled = true;
      }
    }
  }

  public void dumpClass(String name, byte[] code, boolean instrumented, ClassLoader cl) {
    if (!enabled) {
      return;
    }
    ReloadModuleGroup mg = ReloadRegistry.getModule(cl);
    ReloadModule m = (mg != null ? mg.findModule(name) : null);
    // With modonly=true, a class is dumped only if a reload module in its loader's group claims
    // it.
    if (modifiedOnly && m == null) {
      return;
    }
    boolean dump = classNames.containsKey(name);
    if (!dump) {
      for (int i = 0; i < startPrefixes.size(); i++) {
        if (name.startsWith(startPrefixes.get(i))) {
          dump = true;
          break;
        }
      }
    }
    if (!dump) {
      for (int i = 0; i < containsPatterns.size(); i++) {
        if (name.contains(containsPatterns.get(i))) {
          dump = true;
          break;
        }
      }
    }
    if (!dump) {
      return;
    }
    if (printOnly) {
      // Print mode lists only instrumented bytes; original bytes produce no output.
      if (instrumented) {
        ClassFileReader cf = new ClassFileReader(code);
        StringWriter s = new StringWriter();
        cf.accept(new PrintingClassVisitor(null, new TextPrinter(), new PrintWriter(s)), 0);
        RebelLogger.getInstance("Dump").info(s.toString());
      }
      return;
    }
    try {
      // With the default path, name "com/foo/Bar" in a module named X gives
      // "./classdump/instrumented/Module(X)/com/foo/Bar.class".
      String path = dumpPath + (instrumented ? "instrumented/" : "original/");
      String modPath;
      if (m != null) {
        modPath = String.format("Module(%s)/", m.getName());
      } else if (mg != null) {
        modPath = String.format("Group(%s)/", mg.getName());
      } else if (cl != null) {
        modPath = String.format("Loader(%s@%08x)/", cl.getClass().getSimpleName(), System.identityHashCode(cl));
      } else {
        modPath = "Loader(primordial)/";
      }
      File file = new File(path + modPath + name + ".class");
      file.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream(file);
      fos.write(code);
      fos.close();
    } catch (IOException e) {
      // A write failure is logged and not rethrown.
      ErrorReporter.logError("Failed to write class file for %s", name);
      ErrorReporter.logException("Debug", "outputClassFile", e);
    }
  }

}
