/*
 * Transforms one class through a fixed pipeline. It checks the filters, runs the SDK processors
 * (bytecode processors for handled loaders, boot class processors for the bootstrap loader), and
 * then runs the visitor chain from ClassVisitorFactory. When the bytes changed, it finally
 * rewrites the source attribute to carry the BOOT_NAME marker, which isBootstrapped reads back.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.util.BootstrapClasses;

import java.util.Arrays;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class BytecodeTransformer {

  /**
   * The debug string that BootstrapMarkerStripper writes and BootstrapMarkerDetector matches.
   */
  public static final String BOOT_NAME = "RebelBoot";

  public static byte[] transform(ClassLoader loader, String className, byte[] bytecode) {
    return transformWithOptions(loader, className, bytecode, false);
  }

  /**
   * Returns the input unchanged for filtered names and for non-null loaders that are not handled.
   * On TransformSkipException, whatever was produced so far is returned.
   */
  public static byte[] transformWithOptions(ClassLoader loader, String className, byte[] bytecode, boolean copyAnnotations) {
    if (!BootstrapFilter.isAllowed(loader, className)) return bytecode;

    // The bootstrap loader (null) always continues, while a non-null loader continues only if
    // BootstrapClasses handles it.
    boolean isHandled = loader != null && BootstrapClasses.isHandled(loader);
    if (loader != null && !isHandled) return bytecode;
    byte[] orig = bytecode;

    try {
      if (loader != null) {
        bytecode = SDKIntegrationImpl.getInstance().runBytecodeProcessors(null, loader, className, bytecode, false);
      } else {
        bytecode = SDKIntegrationImpl.getInstance().runBootClassProcessors(null, className, bytecode);
      }
      bytecode = transformInternal(loader, className, bytecode, copyAnnotations);
      // The marker is added only when something changed, so an untouched class stays
      // byte-identical and BootClassWriter can skip writing it.
      if (!Arrays.equals(orig, bytecode)) {
        bytecode = rewriteMarker(bytecode);
      }
    } catch (TransformSkipException e) {
    }
    return bytecode;
  }

  private static byte[] transformInternal (ClassLoader loader, final String className, byte[] bytecode, boolean copyAnnotations) {
    if (className == null) return bytecode;
    if (BootstrapFilter.isJRebelInternal(className)) {
      return bytecode;
    }

    ClassDumper.getInstance().dumpClass(className, bytecode, ClassStage.ORIGINAL, loader);

    ClassFileReader crw = new ClassFileReader(bytecode);
    int dropFrames;
    int compatFlags;

    // class file version 50 is Java 6
    if (crw.getMajorVersion() >= Opcodes.V1_6) {
      dropFrames = ClassReader.EXPAND_FRAMES;
      compatFlags = ClassWriter.COMPUTE_FRAMES;
    } else {
      dropFrames = ClassReader.SKIP_FRAMES;
      compatFlags = ClassWriter.COMPUTE_MAXS;
    }
    ClassWriter v = ClassHierarchyWriter.create(null, loader, crw, compatFlags);
    ClassVisitor writer = v;

    // When the flag is set, the checking adapter sits between the visitor chain and the writer, so
    // it sees the final output.
    if (RebelFlags.isCheckBytecode()) writer = new CheckClassAdapter(writer, false);
    ClassVisitor cv = new DelegatingClassVisitor(writer);
    ClassVisitor tv = ClassVisitorFactory.createVisitor(new DelegatingClassVisitor(cv), loader, className, copyAnnotations);

    if (tv instanceof ExtendedClassVisitor) {
      tv = new AccessorClassVisitor(tv, className, (ExtendedClassVisitor)tv);
    }

    if (crw.getMajorVersion() < Opcodes.V1_7) {
      tv = new LegacyVersionVisitor(tv);
    }


    // A RuntimeException propagates to the caller. Any other Throwable is logged, and the
    // processors' output is kept as the result.
    try {
      crw.accept(tv, dropFrames);
      bytecode = v.toByteArray();

    } catch (RuntimeException e) {
      throw e;
    } catch (Throwable e) {
      LoggerFactory.getInstance().errorEcho("Failed to transform class " + className, e);
    }
    ClassDumper.getInstance().dumpClass(className, bytecode, ClassStage.INSTRUMENTED, loader);
    return bytecode;
  }

  /**
   * Flags 0 copy the class without recomputing frames or maxima, because only the source attribute
   * changes.
   */
  private static byte[] rewriteMarker(byte[] bytecode) {
    ClassFileReader crw = new ClassFileReader(bytecode);

    ClassWriter v = new ClassWriter(crw, 0);
    ClassVisitor writer = v;
    BootstrapMarkerStripper bstrapvs = new BootstrapMarkerStripper(writer);

    crw.accept(bstrapvs, 0);
    return v.toByteArray();
  }

  /**
   * Returns true if the class carries the bootstrap source marker.
   */
  public static boolean isBootstrapped(ClassFileReader crw) {
    StopWatch watch = PerfTimer.start("isBootstrapped");
    try {
      boolean[] result = new boolean[] {false};
      // Code is skipped because only the source attribute is needed. The null delegate means no
      // output is produced.
      crw.accept(new BootstrapMarkerDetector(null, result), ClassReader.SKIP_CODE);

      return result[0];
    } finally {
      watch.stop();
    }
  }
}
