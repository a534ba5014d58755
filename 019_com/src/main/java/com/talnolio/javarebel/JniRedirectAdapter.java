/*
 * Method adapter for the Java wrapper that rewriteJniMethod builds around a native; it keeps the
 * creating rewriter in outer.
 */
package com.talnolio.javarebel;

class JniRedirectAdapter extends BaseMethodAdapter {
    final InstrumentingClassRewriter outer;

    JniRedirectAdapter(InstrumentingClassRewriter rewriter, int api, MethodVisitor emitter, int access, String name, String desc) {
      super(api, emitter, access, name, desc);
      this.outer = rewriter;
    }
  }
