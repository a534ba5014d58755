/*
 * Writes or logs class bytes for selected classes at a given DumpStage. It is configured once,
 * from the rebel.classdump system property, when the singleton is built. parseOptions fills the
 * filters and flags, and dumpClass checks them. It then either logs a textual listing through
 * ASM's Textifier, or writes a .class file under a directory named after the stage and the class's
 * module, module group or loader.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ClassDumper {

    private static ClassDumper instance = new ClassDumper();

    public static ClassDumper getInstance() {
        return instance;
    }

    private ClassDumper() {
        parseOptions(System.getProperty("rebel.classdump", ""));
    }

    private String                        outputPath         = "./classdump/";
    private DefaultHashMap<String, String>     classNames         = new DefaultHashMap<String, String>();
    private ArrayCollection<String>            startPrefixes      = new ArrayCollection<String>();
    private ArrayCollection<String>            containsPatterns   = new ArrayCollection<String>();
    private boolean                       enabled            = false;
    private boolean                       modifiedOnly       = false;
    private boolean                       printOnly          = false;

    /**
     * Options are ';'-separated: path=, print=, modonly=, start=, contains= and class=. Dots
     * become '/' to match internal class names. Only the last four set enabled, so "path=/tmp/d"
     * alone dumps nothing. Unknown options are ignored.
     */
    void parseOptions(String options) {
        if (options == null || options.trim().length() == 0) return;

        String[] split = options.split(";");
        for (String opt : split) {
            if (opt.startsWith("path=")) {
                outputPath = opt.substring(5);
            } else if (opt.startsWith("print=")) {
                printOnly = Boolean.parseBoolean(opt.substring(6));
            } else if (opt.startsWith("modonly=")) {
                enabled = true;
                modifiedOnly = Boolean.parseBoolean(opt.substring(8));
            } else if (opt.startsWith("start=")) {
                startPrefixes.add(opt.substring(6).replace('.', '/'));
                enabled = true;
            } else if (opt.startsWith("contains=")) {
                containsPatterns.add(opt.substring(9).replace('.', '/'));
                enabled = true;
            } else if (opt.startsWith("class=")) {
                classNames.put(opt.substring(6).replace('.', '/'), "");
                enabled = true;
            }
        }
    }

    public void dumpClass(String name, byte[] classBytes, DumpStage dumpStage, ClassLoader classLoader) {
        if (!enabled) return;

        ReloadModuleGroup lc = ReloadRegistry.getLoaderModule(classLoader);
        Module            m  = lc != null ? lc.getModuleByName(name) : null;

        if (modifiedOnly && m == null) return;

        // A class qualifies by exact name, prefix or substring. With no class=, start= or
        // contains= entries nothing qualifies, so modonly= alone dumps nothing.
        boolean fits = classNames.containsKey(name);
        if (!fits) {
            for (int i = 0; i < startPrefixes.size(); i++) {
                if (name.startsWith(startPrefixes.get(i))) {
                    fits = true;
                    break;
                }
            }
        }
        if (!fits) {
            for (int i = 0; i < containsPatterns.size(); i++) {
                if (name.contains(containsPatterns.get(i))) {
                    fits = true;
                    break;
                }
            }
        }

        if (!fits) return;

        if (printOnly) {
            // Print mode skips the ORIGINAL stage and writes no file.
            if (dumpStage != DumpStage.ORIGINAL) {
                org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(classBytes);
                StringWriter stringWriter = new StringWriter();
                org.objectweb.asm.util.TraceClassVisitor trace = new org.objectweb.asm.util.TraceClassVisitor(null, new org.objectweb.asm.util.Textifier(), new PrintWriter(stringWriter));
                cr.accept(trace, 0x0);
                CoreLogger.getInstance("Dump").info(stringWriter.toString());
            }
            return;
        }

        try {
            // For stage INSTRUMENTED and class com/foo/Bar from a loader of class MyLoader with no
            // module or group, the file is
            // ./classdump/instrumented/Loader(MyLoader@0012ab34)/com/foo/Bar.class. %08x pads the
            // identity hash to eight hex digits.
            String outpathSpecific = outputPath + dumpStage.name().toLowerCase() + "/";

            if (m != null) {
                outpathSpecific += String.format("Module(%s)/", m.getVersionString());
            } else if (lc != null) {
                outpathSpecific += String.format("Group(%s)/", lc.getGroupName());
            } else if (classLoader != null) {
                outpathSpecific += String.format("Loader(%s@%08x)/", classLoader.getClass().getSimpleName(), System.identityHashCode(classLoader));
            } else {
                outpathSpecific += "Loader(primordial)/";
            }

            File classFile = new File(outpathSpecific + name + ".class");
            // Creates the package directories. The result is not checked; a missing directory
            // surfaces as an IOException from the stream.
            classFile.getParentFile().mkdirs();

            FileOutputStream fos = new FileOutputStream(classFile);
            fos.write(classBytes);
            fos.close();
        } catch (IOException ex) {
            RebelLog.warningFormatted("Failed to write class file for %s", name);
            RebelLog.throwing("Debug", "outputClassFile", ex);
        }
    }
}
