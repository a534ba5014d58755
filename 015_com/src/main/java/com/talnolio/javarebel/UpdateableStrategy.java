/*
 * Builds the full chain for reloadable classes and tags it "updateable". Nearest the writer are
 * change-detection hooks and the base chain, then bridge generation, ClassReloadVisitor and stats.
 * Outside those come name remapping, interface and record handling, SafeGuardVisitor and an
 * optional error inserter. Class info is resolved from the reader's bytes on each wrap.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadSupport;
import com.talnolio.reload.ReloadModuleGroup;

class UpdateableStrategy extends BaseTransformStrategy {

  private final String className;
  private final ReloadModuleGroup resourceFinder;
  private final ClassFileReader classReader;
  private final ClassVersions reloadInfo;

  /**
   * Set by each wrap and read by isEnabled, so isEnabled must only be called after wrap and
   * reflects the most recent one.
   */
  private TransformingVisitor lastUpdateable = null;

  UpdateableStrategy(String className, String name, ReloadModuleGroup finder, TypeCache ctx, ClassFileReader cr) {
    super(name, ctx);
    this.className = className;
    this.resourceFinder = finder;
    this.classReader = cr;
    reloadInfo = ClassVersions.createFromName(finder, className);
  }

  @Override
  public ClassVisitor wrap(ClassVisitor writer) {
    ClassLoader loader = context.getLoader();
    // cd stays null without a resource finder, which also skips the interface and record visitors
    // below.
    ClassChange cd = resourceFinder == null ? null : ClassInfoBuilder.resolveClassInfo(className, classReader.getBytes(), resourceFinder);
    writer = ClassTransformPipeline.wrapWithInvocationHooks(writer, className, cd, reloadInfo);

    writer = wrapBase(writer);

    BridgeMethodGenerator bmp = new BridgeMethodGenerator(writer, cd);

    // reloadInfo reaches the visitor through context (TypeCache.getConfig).
    ClassReloadVisitor updateableWriteProcessor =
      new ClassReloadVisitor(
        bmp,
        context,
        name,
        className,
        cd);
    lastUpdateable = updateableWriteProcessor; // used in isEnabled check
    DelegatingClassVisitor cws = new TransformStatsVisitor(
      updateableWriteProcessor,
      name,
      lastUpdateable);

    if (ClassTransformPipeline.log.isTraceEnabled()) {
      // The trace visitor wraps stats, so it sees events only after they have passed through
      // remapping and the other visitors added below.
      cws = new TraceVisitor(cws);
    }

    writer = ClassTransformPipeline.wrapWithNameRemapper(cws, className, resourceFinder, loader);

    if (cd != null && AccessFlags.hasFlag(cd.getAccess(), 512)) {
      writer = new InterfaceVisitor(writer);
    }

    // A record is recognised here as a final class whose superclass is java/lang/Record.
    if (cd != null && AccessFlags.isFinal(cd.getAccess())
        && "java/lang/Record".equals(cd.getSuperClassName())) {
      writer = new RecordVisitor(writer);
    }

    DelegatingClassVisitor verificationSafeGuard = new SafeGuardVisitor(writer);

    // When a newer version is already loaded, ErrorInsertingVisitor adds the error message.
    ReloadModuleGroup group = ReloadSupport.forLoader(context.getLoader());
    // When no module group exists for the loader, this check is skipped.
    if (group != null && !ClassVersions.isUpToDate(className, group)) {
      verificationSafeGuard = new ErrorInsertingVisitor(verificationSafeGuard, "JRebel error, method execution should have been forwarded to the latest version of the class.");
    }

    return new TaggedTransformer(verificationSafeGuard, "updateable");
  }

  @Override
  public boolean isEnabled() {
    return lastUpdateable.hasTransformations();
  }
}
