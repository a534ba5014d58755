/*
 * Builds the chain for proxy classes from change-detection hooks, the base chain, bridge
 * generation and ClassReloadVisitor, guarded by SafeGuardVisitor and tagged "dynamicProxy". Class
 * versions are looked up once in the constructor, while class info is resolved from the reader's
 * bytes on each wrap.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;

class DynamicProxyStrategy extends BaseTransformStrategy {

  private final String className;
  private final ReloadModuleGroup resourceFinder;
  private final ClassVersions reloadInfo;
  private final ClassFileReader classReader;

  DynamicProxyStrategy(String className, String name, ReloadModuleGroup resourceFinder, TypeCache context, ClassFileReader classReader) {
    super(name, context);

    this.className = className;
    this.resourceFinder = resourceFinder;
    this.classReader = classReader;
    reloadInfo = ClassVersions.createFromName(resourceFinder, className);
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cw) {
    // Read again on every wrap; cd is null when resourceFinder is null.
    ClassChange cd = resourceFinder == null ? null : ClassInfoBuilder.resolveClassInfo(className, classReader.getBytes(), resourceFinder);

    cw = ClassTransformPipeline.wrapWithInvocationHooks(cw, className, cd, reloadInfo);
    cw = wrapBase(cw);
    // cd goes to both the bridge generator and the reload visitor, so both work from the same
    // resolved class info.
    BridgeMethodGenerator bmw = new BridgeMethodGenerator(cw, cd);

    // reloadInfo reaches the visitor through context (TypeCache.getConfig).
    ClassReloadVisitor pcw = new ClassReloadVisitor(bmw, context, name, className, cd);
    SafeGuardVisitor frw = new SafeGuardVisitor(pcw);
    // Stats are read from pcw, the reload visitor, while events reach pcw through SafeGuardVisitor
    // first.
    TransformStatsVisitor cws = new TransformStatsVisitor(frw, name, pcw);
    return new TaggedTransformer(cws, "dynamicProxy");
  }
}
