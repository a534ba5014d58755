/*
 * When the debug-retransform flag is set, writes a class's bytes before and after transformation
 * into a dump directory. It also warns when the declared members differ from the adjusted bytes
 * last recorded under the same name. dumpDir is resolved once at class load: the value "true"
 * selects a dump-retransform folder under the plugin metadata file, any other value is used as a
 * path, and no flag disables dumping. The last adjusted bytes per name are kept in a static map
 * even when dumping is off. compareMembers diffs against them through MemberCollector, which calls
 * back into describeArgs.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DebugDumper {
  private static final Logger2 LOG = Logger2.getLogger("DebugUtil");
  private static final Map<String, byte[]> dumpedBytes = new HashMap<String, byte[]>();
  private static final File dumpDir = resolveDumpDir();

  public static void dumpIfChanged(String className, Class<?> clazz, byte[] originalBytes, byte[] adjustedBytes) {
    if (dumpDir != null) {
      // Array identity is compared, not contents; a null clazz, unchanged bytes or null adjusted
      // bytes skip both the comparison and the dump.
      if (clazz != null && originalBytes != adjustedBytes && adjustedBytes != null) {
        // The first time a name is seen, the map holds no bytes for it, and compareMembers returns
        // without comparing.
        compareMembers(className, dumpedBytes.get(className), adjustedBytes);
        writeDump(className, originalBytes, adjustedBytes);
      }
    }
    // Recorded even when nothing was dumped, and a null here makes the next call skip its
    // comparison.
    dumpedBytes.put(className, adjustedBytes);
  }

  private static void writeDump(String className, byte[] originalBytes, byte[] adjustedBytes) {
    try {
      String name = className.replace('/', '.');
      File f = new File(dumpDir, name + ".class");
      writeBytes(f, originalBytes);

      if (adjustedBytes != originalBytes) {
        f = new File(dumpDir, name + "_transformed.class");
        writeBytes(f, adjustedBytes);
      }
      LOG.info("Dumped bytes of '{}' to {}", className, dumpDir);
    } catch (Throwable e) {
    }
  }

  private static File resolveDumpDir() {
    String debugDumpPath = RebelFlags.getDebugRetransform();
    if (debugDumpPath == null) {
      return null;
    }
    File dumpDir;
    if ("true".equals(debugDumpPath)) {
      // "true" is the only value that picks the default location; any other string is taken as a
      // directory path.
      dumpDir = new File(PluginConfig.getMetadataFile(), "dump-retransform");
    } else {
      dumpDir = new File(debugDumpPath);
    }
    if (!dumpDir.exists()) {
      dumpDir.mkdirs();
    }
    return dumpDir;
  }

  private static void writeBytes(File file, byte[] bytes) throws IOException {
    try (FileOutputStream fout = new FileOutputStream(file)) {
      fout.write(bytes);
    }
  }

  private static void compareMembers(String className, byte[] originalBytes, byte[] adjustedBytes) {
    if (originalBytes == null || adjustedBytes == null) {
      return;
    }

    try {
      Set<String> oldMembers = collectMembers(originalBytes);
      Set<String> newMembers = collectMembers(adjustedBytes);

      if (!oldMembers.equals(newMembers)) {
        LOG.warn("Member mismatch for '{}'", className);
        LOG.info("old Members: {}", oldMembers);
        LOG.info("new Members: {}", newMembers);
      }
    } catch (Exception e) {
      LOG.error("Failed to compare members of '{}'", className, e);
    }
  }

  // Collects the field names and method signatures declared in the class bytes
  private static Set<String> collectMembers(byte[] classBytes) {
    // A TreeSet keeps the logged member lists sorted, so old and new can be read side by side.
    Set<String> members = new TreeSet<String>();
    new ClassReader(classBytes).accept(new MemberCollector(Opcodes.ASM9, members), 7);
    return members;
  }

  /**
   * Joins the class names of the descriptor's argument types with commas and no spaces; the return
   * type is not included.
   */
  private static String argTypes(String methodDesc) {
    TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(methodDesc);
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < argTypes.length; i++) {
      if (i > 0) {
        buf.append(',');
      }
      buf.append(argTypes[i].getClassName());
    }
    return buf.toString();
  }

  /**
   * Package-visible route to argTypes, used by MemberCollector.
   */
  static String describeArgs(String methodDesc) {
    return argTypes(methodDesc);
  }
}
