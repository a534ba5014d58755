/*
 * Builds the visitor chain for one class transform and runs the reader through it. It also holds
 * factories for the strategy kinds and helpers that strategies use to add change detection and
 * name remapping. transform wraps the writer from the inside out: an optional CheckClassAdapter,
 * FrameAddingVisitor for some classes, the strategy's own chain, LegacyVersionVisitor,
 * TopLevelVisitor and an optional Java6CompatVisitor. The reader feeds the outermost visitor, so
 * events pass through these layers in reverse order of construction before they reach the writer.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadSupport;
import com.talnolio.reload.ReloadModuleGroup;
import org.zeroturnaround.javarebel.StopWatch;

public class ClassTransformPipeline {

  static final Logger2 log = Logger2.getLogger("Transform");

  /**
   * Runs the class through the strategy chain and returns the new bytes. The original bytes come
   * back instead when the transform throws TransformException or TransformSkipException, or when
   * a reloadable SystemTaggedTransformer asks for them.
   */
  public static byte[] transform(ClassFileReader classReader, ClassWriter classWriter, BaseTransformStrategy strategy, int readerFlags, boolean compatMode) {
    ClassVisitor clsw = classWriter;

    if (FeatureSettings.isCheckBytecode()) {
      clsw = new CheckClassAdapter(clsw, false);
    }
    // The strategy's chain is kept in strategyVisitor so that its tag, and for the system strategy
    // its reloadable answer, can be read after the run.
    ClassVisitor strategyVisitor = strategy.wrap(wrapUnlessSkipped(clsw, classReader));
    clsw = addVersionAdapter(strategyVisitor, classReader);
    ClassVisitor writeProcessor = new TopLevelVisitor(clsw);

    if (compatMode) {
      writeProcessor = wrapWithCompatAdapter(writeProcessor);
    }

    // Timings are grouped by tag; an UpdateableStrategy, for example, yields transform#updateable,
    // and a chain without a tag falls under transform#other.
    String tag = strategyVisitor instanceof TaggedTransformer ? ((TaggedTransformer) strategyVisitor).tag : "other";
    StopWatch sw = PerfTimer.start("transform#" + tag);

    try {
      classReader.accept(writeProcessor, readerFlags);
      // the system transformer can ask for the original bytes to be kept
      if (strategyVisitor instanceof SystemTaggedTransformer && ((SystemTaggedTransformer) strategyVisitor).isReloadable()) {
        return classReader.getBytes();
      } else {
        return classWriter.toByteArray();
      }
    } catch (TransformException | TransformSkipException e) {
      // Both exceptions leave the class as it was. Any other exception propagates, and the stop
      // watch is stopped in finally either way.
      return classReader.getBytes();
    } finally {
      sw.stop();
    }
  }

  private static ClassVisitor addVersionAdapter(ClassVisitor clsw, ClassFileReader classReader) {
    int version = classReader.getMajorVersion();
    if (version < Opcodes.V1_7) {
      return new LegacyVersionVisitor(clsw);
    }
    return clsw;
  }

  private static ClassVisitor wrapUnlessSkipped(ClassVisitor clsw, ClassFileReader classReader) {
    // FrameAddingVisitor is added when isJava6OrLater is false, and for major version V1_6 classes
    // whose name ends in _cfc$cf.
    if (classReader.isJava6OrLater() && !isCfcClass(classReader)) {
      return clsw;
    } else {
      return new FrameAddingVisitor(clsw);
    }
  }

  private static boolean isCfcClass(ClassFileReader classReader) {
    return classReader.getMajorVersion() == Opcodes.V1_6 && classReader.getClassName().endsWith("_cfc$cf");
  }
  
  private static ClassVisitor wrapWithCompatAdapter(ClassVisitor writeProcessor) {
    writeProcessor = new Java6CompatVisitor(writeProcessor);
    return writeProcessor;
  }

  /**
   * Each factory passes the class-path id string as the strategy name, which the strategies use
   * for stats and bridge settings.
   */
  public static BaseTransformStrategy createUpdateableStrategy(String className,
                                                               String cpIdStr,
                                                               ReloadModuleGroup resourceFinder,
                                                               TypeCache loaderContext,
                                                               ClassFileReader cr) {
    return new UpdateableStrategy(className, cpIdStr, resourceFinder, loaderContext, cr);
  }

  public static BaseTransformStrategy createDynamicProxyStrategy(String className,
                                                                 String cpIdStr,
                                                                 ReloadModuleGroup resourceFinder,
                                                                 TypeCache loaderContext,
                                                                 ClassFileReader cr) {
    return new DynamicProxyStrategy(className, cpIdStr, resourceFinder, loaderContext, cr);
  }

  public static BaseTransformStrategy createDynInvokeStrategy(String cpIdStr, TypeCache loaderContext) {
    return new DynInvokeStrategy(cpIdStr, loaderContext);
  }

  public static BaseTransformStrategy createSystemStrategy(String cpIdStr, TypeCache loaderContext) {
    return new SystemStrategy(cpIdStr, loaderContext);
  }

  public static BaseTransformStrategy createBootStrategy(String cpIdStr, TypeCache loaderContext) {
    return new BootStrategy(cpIdStr, loaderContext);
  }

  public static ClassVisitor wrapWithInvocationHooks(ClassVisitor clsw, String className, ClassChange cd, ClassVersions reloadInfo) {
    // Change detection needs class info with a reload module group and is skipped while
    // ReloadState.beforeReload() holds; otherwise clsw comes back unchanged.
    if (cd != null && cd.getReloadCache() != null && !ReloadState.beforeReload()) {
      // ConflictRemapper gets the class info and versions, and RewritingClassVisitor applies it to
      // the events on their way to clsw.
      ConflictRemapper detector = new ConflictRemapper(className, cd, reloadInfo);
      return new RewritingClassVisitor(clsw, detector, cd);
    } else {
      return clsw;
    }
  }

  static ClassVisitor wrapWithNameRemapper(ClassVisitor clsw, String className, ReloadModuleGroup resourceFinder, ClassLoader loader) {
    // No remapping before a reload, nor when the class has no ClassVersions.
    if (ReloadState.beforeReload()) {
      return clsw;
    }
    ClassVersions reloadInfo = ClassVersions.createFromName(resourceFinder, className);
    if (reloadInfo != null) {
      // The remapping adapter sits outside clsw, so every visitor inside clsw sees names after
      // remapping.
      ClassRemapper remapper = new ClassRemapper(className, resourceFinder, reloadInfo);
      clsw = new RemappingClassAdapter(clsw, remapper);
    }
    return clsw;
  }

}
