/*
 * Rewrites isMemberAccessible calls so that, for reloadable classes, the access check runs against
 * the current versions of the classes involved rather than the ones the caller passed.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.facade.ReloadState;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class MemberAccessEditor extends ExprEditor {

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (m.getMethodName().equals("isMemberAccessible")) {
      // This applies only when no reload is pending and the second argument is a reloadable class.
      // Arguments one, two and four are then replaced by VersionFacade.getCurrentClass before
      // $proceed runs. In every other case, the original call gets its arguments untouched.
      m.replace("if (!" + ReloadState.class.getName() + ".beforeReload() && ReloaderFactory.getInstance().isReloadableClass($2)) {" +
                        "  $1 = " + VersionFacade.class.getName() + ".getCurrentClass($1);" +
                        "  $2 = " + VersionFacade.class.getName() + ".getCurrentClass($2);" +
                        "  $4 = " + VersionFacade.class.getName() + ".getCurrentClass($4);" +
                        "}" +
                        "$_ = $proceed($$);");
    }
  }
}
