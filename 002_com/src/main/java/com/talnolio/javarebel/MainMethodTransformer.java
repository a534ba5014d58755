package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Rewrites classes that declare a supported {@code main} method so that the method first calls
 * {@code MainHook.main}.
 */
public class MainMethodTransformer {

  /**
   * Returns the input array as is when main has already started or no supported main exists;
   * otherwise returns rewritten bytes.
   */
  public static byte[] transform(byte[] bytecode) {
    if (!MainHook.mainStarted && hasMainMethod(bytecode)) {
      StopWatch time = PerfTimer.start("transform#main");
      try {
        ClassFileReader reader = new ClassFileReader(bytecode);
        ClassWriter writer = new ClassWriter(reader, 0);
        MainMethodVersionVisitor visitor = new MainMethodVersionVisitor(writer);
        // TryCatchDedupClassVisitor wraps the version visitor, so it sees each event first.
        reader.accept(new TryCatchDedupClassVisitor(visitor), 0);
        bytecode = writer.toByteArray();
      } finally {
        time.stop();
      }
    }
    return bytecode;
  }

  /**
   * Simple way to tell if {@code main(String[] args)} (or {@code main()} for class file version 65+) exists.
   *
   * @param classData bytecode.
   * @return {@code true} if one of the supported {@code main()} method forms exists in the given {@code classData}.
   */
  private static boolean hasMainMethod(byte[] classData) {
    StopWatch perf = PerfTimer.start("transform#hasMain");
    try {
      // quick check for the "main" constant pool entry
      if (!ArrayUtils.containsBytes(classData, new byte[] { 0, 4, 109, 97, 105, 110 })) {
        // A class lacking this byte run cannot declare main, so the full parse is skipped.
        return false;
      }

      try {
        // Very minimal scan just for main method.
        ClassFileReader reader = new ClassFileReader(classData);
        // Instance and no-argument main count only from major version 65, as in
        // MainMethodVersionVisitor.
        boolean allowInstanceMain = reader.getMajorVersion() >= Opcodes.V21;
        ClassWriter output = new ClassWriter(reader, 0);
        reader.accept(new MainMethodDetector(output, allowInstanceMain), 7);
        // The detector throws on the first match, so reaching here means no supported main was
        // seen.
        return false;
      } catch (MainMethodFoundException e) {
        // Fail-fast through stack exception.
        return true;
      }
    } finally {
      perf.stop();
    }
  }
}
