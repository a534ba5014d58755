/*
 * Class rewriter for skipped classes: it always requests rewriting, marks skip-init, takes its
 * reload flag from stripped and reports isSkipped as true.
 */
package com.talnolio.javarebel;

public class SkippedClassRewriter extends ReloadableClassRewriter {

  public SkippedClassRewriter(ClassVisitor cw, String name, String owner, ClassLoader loader, byte[] data, boolean stripped) {
    super(cw, name, owner, loader, data, false);
    markNeedsRewrite();
    markSkipInit();
    setReloadFlag(stripped);
  }

  @Override
  public boolean isSkipped() {
    return true;
  }

}
