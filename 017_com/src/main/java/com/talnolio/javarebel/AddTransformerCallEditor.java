/*
 * Rewrites each call named addTransformer so the transformer argument is first registered with the
 * integration through ClassFileTransformerAdapter, then wrapped in DelegatingClassFileTransformer
 * before the original call proceeds with the wrapper.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

  class AddTransformerCallEditor extends ExprEditor {
    
    /**
     * Both Class fields are resolved on first use and cached for later edits; only their names go
     * into the generated source.
     */
    static Class wrapperClassAdapter;
    static Class adapterClass;
    
    final PremainProcessor processor;
    
    AddTransformerCallEditor(PremainProcessor processor) {
      this.processor = processor;
    }
    
    public void edit(MethodCall call) throws CannotCompileException {
      if ("addTransformer".equals(call.getMethodName())) {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append("  "); sb.append("IntegrationFactory.getInstance().addIntegrationProcessor(");
        // The adapter is built from $1 before the next statement reassigns it, so it wraps the
        // original transformer and not the wrapper.
        sb.append((adapterClass == null ? adapterClass = new ClassFileTransformerAdapter[0].getClass().getComponentType() : adapterClass).getName());
        sb.append(".make($1, \"bytemanTransformer\"), false);");
        
        sb.append("  "); sb.append("$1 = new "); sb.append((wrapperClassAdapter == null ? wrapperClassAdapter = new DelegatingClassFileTransformer[0].getClass().getComponentType() : wrapperClassAdapter).getName()); sb.append("($1);");
        
        sb.append("  "); sb.append("$_ = $proceed($$);");
        sb.append("}");
        call.replace(sb.toString());
      }
    }
  }
