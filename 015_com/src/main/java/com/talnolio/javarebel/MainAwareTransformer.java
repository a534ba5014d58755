package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.StopWatch;

public class MainAwareTransformer {

  /**
   * Returns the input array unchanged once main has started or when no public static
   * main(String[]) exists. The timer is stopped even if rewriting throws.
   */
  public static byte[] transform(byte[] bytecode) {
    if (!MainHook.mainStarted && hasMainMethod(bytecode)) {
      StopWatch timer = PerfTimer.start("transform#main");
      try {
        ClassFileReader classFileReader = new ClassFileReader(bytecode);
        ClassWriter classFileWriter = new ClassWriter(classFileReader, 0);
        MainMethodRewriter methodRewriter = new MainMethodRewriter(classFileWriter);
        ReaderAdapter readerAdapter = new ReaderAdapter(methodRewriter);
        classFileReader.accept(readerAdapter, 0);
        bytecode = classFileWriter.toByteArray();
      }
      finally {
        timer.stop();
      }
    }

    return bytecode;
  }

  private static boolean hasMainMethod(byte[] bytecode) {
    StopWatch checkTimer = PerfTimer.start("transform#hasMain");
    try {
      // quick scan for the bytes of "main" before parsing the class
      if (!ArrayUtil.contains(bytecode, new byte[] {109, 97, 105, 110})) {
        return false;
      }
      // The byte scan also matches names like "domain", so parsing confirms the match. The
      // detector throws on a hit, so finishing normally means no main was found.
      try {
        ClassFileReader classFileReader = new ClassFileReader(bytecode);
        ClassWriter classFileWriter = new ClassWriter(classFileReader, 0);
        MainMethodDetector methodDetector = new MainMethodDetector(classFileWriter);
        classFileReader.accept(methodDetector, 7);
        return false;
      }
      catch (MainFoundException e) {

        return true;
      }

    }
    finally {
      checkTimer.stop();
    }

  }

}
