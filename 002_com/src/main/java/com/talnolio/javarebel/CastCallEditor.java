/*
 * Javassist editor that rewrites the first two cast calls in a method instrumented by
 * ReloadTypeCheckProcessor. The first cast is replaced so that the array, mapped through
 * ArrayForwarder.arrayOriginal, is stored in the local jrArray. The second cast, once a reload has
 * happened and jrArray is set, converts its argument to that array's current component type before
 * casting.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ValueConverter;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class CastCallEditor extends ExprEditor {

  int castCount = 0;
  final boolean indexed;
  final ReloadTypeCheckProcessor processor;

  CastCallEditor(ReloadTypeCheckProcessor processor, boolean indexed) {
    this.processor = processor;
    this.indexed = indexed;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // castCount keeps the order, so casts after the second are left unchanged. Both snippets use
    // the jrArray local, and in the indexed case jrIndex, which ReloadTypeCheckProcessor adds
    // before calling this editor.
    if ("cast".equals(m.getMethodName()) && castCount == 0) {
      m.replace("jrArray = "+ArrayForwarder.class.getName()+".arrayOriginal((Object[])$1);" +
                "$proceed(jrArray);" +
                "$_ = jrArray;");
      castCount++;
    } else if ("cast".equals(m.getMethodName()) && castCount == 1) {
      // In the indexed form, when IdentityFacade.ifAcmp returns false for the element stored at
      // jrIndex and the argument, the argument is replaced by that element instead of being
      // converted.
      if (indexed) {
        m.replace("if ("+ReloadState.class.getName()+".beforeReload() || jrArray == null) { " +
                  " $_ = $proceed($$);" +
                  "} else { " +
                  " Class jrCurrentType = jrArray.getClass().getComponentType(); " +
                  " Object old = jrArray[jrIndex]; " +
                  " if (!" + IdentityFacade.class.getName() + ".ifAcmp(old, $1)) { " +
                  "   $1 = old;" +
                  "  } else {" +
                  "    $1 = "+ValueConverter.class.getName()+".convertArgument($1, jrCurrentType);" +
                  "  } " +
                  " $_ = jrCurrentType.cast($1);" +
                  "}");
      } else {
        m.replace("if ("+ReloadState.class.getName()+".beforeReload() || jrArray == null) { " +
                  " $_ = $proceed($$);" +
                  "} else { " +
                  " Class jrCurrentType = jrArray.getClass().getComponentType();" +
                  "  $1 = "+ValueConverter.class.getName()+".convertArgument($1, jrCurrentType);" +
                  "  $_ = jrCurrentType.cast($1);" +
                  "}");
      }
      castCount++;
    }
  }
}
