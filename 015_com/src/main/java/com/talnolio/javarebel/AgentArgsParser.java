/*
 * Reads the rebel.classdump system property once, when the singleton is created, into a dump
 * directory, a print-only switch and three kinds of class-name filters. Callers pass each class to
 * dumpClass together with its stage and loader. With no start, contains or class option, nothing
 * is dumped at all. A matching class is either rendered as text with ASM and logged, for every
 * stage except ORIGINAL, or written to path/stage/loader-id/ClassName.class.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class AgentArgsParser {
    /**
     * Created eagerly when the class loads, so the property is read once and later changes to it
     * have no effect.
     */
    private static AgentArgsParser instance = new AgentArgsParser();

    public static AgentArgsParser getInstance() {
        return instance;
    }

    private AgentArgsParser() {
        // Field initializers run before this body even though they appear below it, so configure
        // fills lists that already exist. An unset property becomes "" and is ignored.
        configure(System.getProperty("rebel.classdump", ""));
    }

    private String dumpPath = "./classdump/";
    private IdentityWeakMap<String, String> classFilters = new IdentityWeakMap<String, String>();
    private CopiedList<String> startPrefixes = new CopiedList<String>();
    private CopiedList<String> containsPatterns = new CopiedList<String>();
    /**
     * Start time in seconds, printed as eight hex digits in every loader directory name, so all
     * dumps from one run share that prefix.
     */
    private long startTime = System.currentTimeMillis() / 1000;
    private boolean filtersActive = false;
    private boolean printOnly = false;

    void configure(String options) {
        if (options == null || options.trim().length() == 0)
            return;
        // On Windows only ';' separates items, so a path such as C:\dump stays in one piece;
        // elsewhere ':' also separates. For example "path=/tmp/d:start=com.foo" gives the path
        // "/tmp/d" and the prefix "com/foo". Items with no known key are ignored.
        for (String optItem : options.split(EnvironmentUtil.isWindows() ? ";" : "[;:]")) {
            if (optItem.startsWith("path=")) {
                // A later path= item overrides an earlier one.
                dumpPath = optItem.substring(5);
            }
            else if (optItem.startsWith("print=")) {
                // Any text other than "true", in any case, gives false.
                printOnly = Boolean.parseBoolean(optItem.substring(6));
            }
            else if (optItem.startsWith("start=")) {
                // Dots become slashes so that filters compare against internal names such as
                // com/foo/Bar.
                startPrefixes.add(optItem.substring(6).replace('.', '/'));
                filtersActive = true;
            }
            else if (optItem.startsWith("contains=")) {
                containsPatterns.add(optItem.substring(9).replace('.', '/'));
                filtersActive = true;
            }
            else if (optItem.startsWith("class=")) {
                classFilters.put(optItem.substring(6).replace('.', '/'), "");
                filtersActive = true;
            }
        }
    }

    public void dumpClass(String className, byte[] bytecode, ClassDumpStage stage, ClassLoader classLoader) {
        if (!filtersActive)
            return;
        boolean matched = false;
        // The method suffix is stripped before matching, so suffixed names match the same filters
        // as the plain name.
        String canonicalName = MethodNames.stripMethodSuffix(className);
        // Exact class names are checked first, then prefixes, then substrings; the first hit is
        // enough.
        if (classFilters.containsKey(canonicalName)) {
            matched = true;
        }
        else {
            for (int i = 0; i < startPrefixes.size(); ++i) {
                if (canonicalName.startsWith(startPrefixes.get(i))) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                for (int i = 0; i < containsPatterns.size(); ++i) {
                    if (canonicalName.contains(containsPatterns.get(i))) {
                        matched = true;
                        break;
                    }
                }
            }
        }
        if (!matched)
            return;

        if (printOnly) {
            // In print mode the ORIGINAL stage is matched but not printed.
            if (stage != ClassDumpStage.ORIGINAL) {
                org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(bytecode);
                StringWriter writer = new StringWriter();
                PrintWriter pw = new PrintWriter(writer);
                // TraceClassVisitor with a null delegate only prints, and the Textifier output
                // goes to the StringWriter.
                cr.accept(new org.objectweb.asm.util.TraceClassVisitor(null, new org.objectweb.asm.util.Textifier(), pw), 0);
                BootLogs.getInstance("Dump").info(writer.toString());
            }
            return;
        }

        try {
            final String basePath = dumpPath + stage.name().toLowerCase() + "/";
            String loaderIdentifier;
            if (classLoader == null) {
                // A null loader means the bootstrap loader, which gets the fixed label primordial.
                loaderIdentifier = String.format("%08x(primordial)/", startTime);
            }
            else {
                String loaderName = classLoader.getClass().getName();
                // Drops everything up to the first dot, provided that dot is not among the last
                // two characters. For example a.b.Loader becomes b.Loader.
                int contentStart = loaderName.indexOf('.');
                if (contentStart != -1 && contentStart < loaderName.length() - 2)
                    loaderName = loaderName.substring(contentStart+1);
                // The identity hash keeps two loader instances of the same class in separate
                // directories.
                loaderIdentifier = String.format("%08x(%s@%08x)/",
                        startTime, loaderName, System.identityHashCode(classLoader));
            }
            // Replaces : ( ) | " and backslash with '_'. Slashes are kept, so each package becomes
            // a nested directory.
            className = className.replaceAll("[:()|\"\\\\]", "_");
            final File file = new File(basePath + loaderIdentifier + className + ".class");
            // The result of mkdirs is ignored. If the directory cannot be made, FileOutputStream
            // throws an IOException, which the catch below logs.
            file.getParentFile().mkdirs();
            final FileOutputStream output = new FileOutputStream(file);
            output.write(bytecode);
            output.close();
        } catch (IOException e) {
            BootLogs.getInstance("Dump").warn("Failed to write class file for {}",
                    className);
            BootLogs.getInstance("Dump").info("outputClassFile", e);
        }
    }
}
