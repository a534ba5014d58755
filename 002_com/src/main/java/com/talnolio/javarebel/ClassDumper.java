/*
 * Decides which classes to dump and how, using the rebel.classdump setting read once when the
 * singleton is built. Options are split into path=, print=, start=, contains= and class= items;
 * the last three add name filters in slash form. dumpClass matches a name against those filters
 * and then either logs a textual listing or hands a ClassDumpWriter to SecurityController, which
 * runs the file write without a security manager. Nothing is dumped unless at least one filter
 * option was given.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

import com.talnolio.reload.ReloadSupport;

public class ClassDumper {
  private static ClassDumper instance = new ClassDumper();

  public static ClassDumper getInstance() {
    return instance;
  }

  private ClassDumper() {
    String classdump = PluginConfig.getSetting("rebel.classdump", "");
    parseOptions(classdump);
  }

  /**
   * Default output root, replaced by a path= option; field initializers run before the constructor
   * body, so parseOptions overwrites these defaults rather than the reverse.
   */
  String dumpPath = "./classdump/";
  private HashMap<String, String> classFilter = new HashMap<String, String>();
  private ArrayList<String> startPrefixes = new ArrayList<String>();
  private ArrayList<String> containsFilters = new ArrayList<String>();
  /**
   * Start time in seconds, written as eight hex digits into every timestamp directory name, so all
   * dumps from one run share that prefix.
   */
  private long startTime = System.currentTimeMillis() / 1000;
  private boolean filtersEnabled = false;
  private boolean printOnly = false;

  void parseOptions(String classdump) {
    if (classdump == null || classdump.trim().length() == 0) {
      return;
    }
    // On Windows only ';' separates, since ':' appears in drive paths; elsewhere
    // "path=/tmp/d:start=com.foo" splits into two items.
    String separator = EnvironmentUtil.isWindows() ? ";" : "[;:]";
    String[] items = classdump.split(separator);

    for (String opt : items) {
      if (opt.startsWith("path=")) {
        dumpPath = opt.substring(5);
      } else if (opt.startsWith("print=")) {
        printOnly = Boolean.parseBoolean(opt.substring(6));
      } else if (opt.startsWith("start=")) {
        // Names are compared in slash form, so start=com.foo is stored as com/foo.
        startPrefixes.add(opt.substring(6).replace('.', '/'));
        filtersEnabled = true;
      } else if (opt.startsWith("contains=")) {
        containsFilters.add(opt.substring(9).replace('.', '/'));
        filtersEnabled = true;
      } else if (opt.startsWith("class=")) {
        classFilter.put(opt.substring(6).replace('.', '/'), "");
        filtersEnabled = true;
      }
    }
  }

  public void dumpClass(String name, byte[] bytes, ClassStage stage, ClassLoader cl) {
    if (!filtersEnabled) {
      return;
    }
    String name2 = name.replace('.', '/');

    // Matching uses the name with the reload marker stripped, trying an exact class= match first,
    // then start= prefixes, then contains= substrings.
    boolean acceptClass = classFilter.containsKey(ReloadSupport.stripMarker(name2));
    if (!acceptClass) {
      for (int i = 0; i < startPrefixes.size(); i++) {
        if (ReloadSupport.stripMarker(name2).startsWith(startPrefixes.get(i))) {
          acceptClass = true;
          break;
        }
      }
    }

    if (!acceptClass) {
      for (int i = 0; i < containsFilters.size(); i++) {
        if (ReloadSupport.stripMarker(name2).contains(containsFilters.get(i))) {
          acceptClass = true;
          break;
        }
      }
    }

    if (!acceptClass) {
      return;
    }

    String time = null;
    if (printOnly == true) {
      // Print mode never writes files; it logs an ASM Textifier listing for every stage except
      // ORIGINAL.
      if (stage != ClassStage.ORIGINAL) {
        org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(bytes);
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        org.objectweb.asm.util.TraceClassVisitor cv = new org.objectweb.asm.util.TraceClassVisitor(null, new org.objectweb.asm.util.Textifier(), writer);
        cr.accept(cv, 0);

        Logger2.getLogger("Dump").info(out.toString());
      }
      return;
    }

    if (cl != null) {
      String clName = cl.getClass().getName();
      // Drops everything up to and including the first dot, but only when at least two characters
      // follow it, so "com.example.MyLoader" becomes "example.MyLoader".
      int lastdot = clName.indexOf('.');
      if (lastdot != -1 && lastdot < (clName.length() - 2)) {
        clName = clName.substring(lastdot + 1);
      }
      // With startTime 255 this gives "000000ff(example.MyLoader@" followed by the loader's
      // identity hash in eight hex digits and ")"; each loader therefore gets its own directory.
      time = String.format("%08x(%s@%08x)", startTime, clName, System.identityHashCode(cl));
    } else {
      time = String.format("%08x(primordial)", startTime);
    }

    // Replaces the characters : ( ) | " and backslash with underscores so the name can be used as
    // a file name; slashes are left as they are.
    name2 = name2.replaceAll("[:()|\"\\\\]", "_");
    SecurityController.doWithoutSecurityManager(new ClassDumpWriter(this, bytes, name2, stage, time));
  }

  /**
   * Each part becomes a child of the previous one, so buildFile("./classdump/", "instrumented", t)
   * yields ./classdump/instrumented/t.
   */
  static File buildFile(String path, String... parts) {
    File f = new File(path);
    for (String part : parts) {
      f = new File(f, part);
    }
    return f;
  }
}
