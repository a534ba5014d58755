/*
 * Wraps another Javassist processor and, after the delegate has run, appends code to the class
 * being processed. Constructors that call a superclass constructor get a call that records the new
 * instance. Methods named printStackTrace or getStackTrace get a call that registers it. Each
 * inserted call sits behind a condition string, fetched from the plugin integration each time a
 * class is processed.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StackTraceRecordingProcessor extends JavassistClassBytecodeProcessor {

    private final JavassistClassBytecodeProcessor delegate;

    public StackTraceRecordingProcessor(JavassistClassBytecodeProcessor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void process(ClassPool cp, ClassLoader c, CtClass ctClass) throws Exception {
        // Lets the inserted source refer to InternalFactory without its package name.
        cp.importPackage("com.talnolio.javarebel.internalsdk");

        // The delegate's changes are made first, so the code added here comes after them.
        if (this.delegate != null) {
            this.delegate.process(cp, c, ctClass);
        }

        for (CtConstructor m2 : ctClass.getDeclaredConstructors()) {
            // Constructors that delegate through this(...) are skipped; the constructor they reach
            // does the recording, so each object is recorded once.
            if (m2.callsSuper()) {
                final StringBuilder body = new StringBuilder();
                // The condition is spliced in as source text, and $0 is Javassist's name for this.
                body.append("if (")
                    .append(InternalFactory.getInstance().getPluginIntegration().startupDoneCheck())
                    .append(")").append("  InternalFactory.getInstance().getToolbarIntegration().record($0);")
                    .append("");
                // insertAfter without the finally flag runs the code only on normal return, not
                // when the constructor throws.
                m2.insertAfter(body.toString());
            }
        }

        // Methods are matched by name alone, so every overload of these names is changed.
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            if (m.getName().equals("printStackTrace")) {
                final StringBuilder body = new StringBuilder();
                body.append("if (")
                    .append(InternalFactory.getInstance().getPluginIntegration().startupDoneCheck())
                    .append(")").append("  InternalFactory.getInstance().getToolbarIntegration().register($0);")
                    .append("");
                m.insertAfter(body.toString());

            }
            if (m.getName().equals("getStackTrace")) {
                final StringBuilder body = new StringBuilder();
                body.append("if (")
                    .append(InternalFactory.getInstance().getPluginIntegration().startupDoneCheck())
                    .append(")").append("  InternalFactory.getInstance().getToolbarIntegration().register($0);")
                    .append("");
                m.insertAfter(body.toString());
            }
        }
    }

}
