/*
 * Adapts a java.lang.instrument ClassFileTransformer to the ClassBytecodeProcessor interface. Each
 * process call passes the class bytes to the wrapped transformer, but only after main has been
 * called and when the loader is not the bootstrap one. A null result from the transformer keeps
 * the original bytes.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.MainContainerIntegration;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ClassBytecodeProcessorTransformerAdapter implements ClassBytecodeProcessor {

    private ClassFileTransformer transformer;
    /**
     * Used only in trace messages.
     */
    private String id;
    private static final Logger LOG = LoggerFactory.getInstance();

    public ClassBytecodeProcessorTransformerAdapter(ClassFileTransformer transformer) {
        this.transformer = transformer;
        id = "<null>";
    }

    public ClassBytecodeProcessorTransformerAdapter(ClassFileTransformer transformer, String id) {
        this.transformer = transformer;
        this.id = id;
    }

    /**
     * @see org.zeroturnaround.javarebel.ClassBytecodeProcessor#process(ClassLoader,String,byte[])
     */
    public byte[] process(ClassLoader cl, String className, byte[] b) {
        try {
            if (cl == null || !MainContainerIntegration.mainCalled) {
                // leave the bytecode untouched for the bootstrap loader or before main has been called
                return b;
            }

            // Passes null for the class being redefined and for the protection domain, so the
            // transformer sees every class as newly loaded.
            byte[] r = transformer.transform(cl, className, null, null, b);
            if (r != null) {
                b = r;
                if (LOG.isTraceEnabled()) {
                    LOG.trace("ClassBytecodeProcessorTransformerAdapter[id=" + id + "] : successfully patched class " + className);
                }
            }

            return b;
        } catch (IllegalClassFormatException e) {
            // Wrapped because process declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
