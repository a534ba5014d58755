/*
 * Method adapter for the forwarding method that rewriteForName adds for a registered native; it
 * keeps the creating rewriter in outer.
 */
package com.talnolio.javarebel;

class NativeRedirectAdapter extends BaseMethodAdapter {
    final InstrumentingClassRewriter outer;

    NativeRedirectAdapter(InstrumentingClassRewriter rewriter, int api, MethodVisitor emitter, int access, String name, String desc) {
      super(api, emitter, access, name, desc);
      this.outer = rewriter;
    }
  }
