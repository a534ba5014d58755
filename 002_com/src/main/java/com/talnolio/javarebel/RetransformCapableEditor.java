/*
 * Javassist expression editor that keeps every setHasRetransformableTransformers call it meets and
 * follows it with a call of setRetransformCapable(this, true) on the named helper class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RetransformCapableEditor extends ExprEditor {
        final String helperClassName;
        final AgentBootstrapProcessor processor;

        RetransformCapableEditor(AgentBootstrapProcessor processor, String helperClassName) {
            this.processor = processor;
            this.helperClassName = helperClassName;
        }

        @Override
        public void edit(MethodCall mc) throws CannotCompileException {
            if ("setHasRetransformableTransformers".equals(mc.getMethodName())) {
              // $proceed($$) runs the original call with its own arguments. The appended statement
              // refers to this, so it compiles only in code where an instance is present.
              mc.replace("$proceed($$);" + this.helperClassName + ".setRetransformCapable(this, true);");
            }
        }
    }
