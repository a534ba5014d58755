/*
 * Wraps a ClassFileTransformer so it can run as a class bytecode processor; the code that
 * AddTransformerCallEditor inserts builds one around each transformer passed to addTransformer in
 * a patched premain.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.MainContainerIntegration;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ClassBytecodeProcessorTransformerAdapter2 implements ClassBytecodeProcessor {

	private ClassFileTransformer transformer;
	private String adapterId;
	
	private static final Logger log = LoggerFactory.getInstance();

	public ClassBytecodeProcessorTransformerAdapter2(ClassFileTransformer transformer) {
		this.transformer = transformer;
		// The id is used only in trace messages; "<null>" marks an adapter built without one.
		this.adapterId = "<null>";
	}

	public ClassBytecodeProcessorTransformerAdapter2(ClassFileTransformer transformer, String id) {
		this.transformer = transformer;
		this.adapterId = id;
	}
	
	public byte[] process(ClassLoader appLoader, String className, byte[] bytes) {
		try {
			// Nothing is transformed until MainContainerIntegration.mainCalled is set, and boot-loader
			// classes never are.
			if (appLoader == null ||
					!MainContainerIntegration.mainCalled) {
				return bytes;
			}
			// The class being redefined and the protection domain are passed as null; a null
			// result means no change, so the input bytes are returned and nothing is logged.
			byte[] transformed = transformer.transform(appLoader, className, null, null, bytes);
			if (transformed != null) {
				bytes = transformed;
				if (log.isTraceEnabled()) {
					log.trace("ClassBytecodeProcessorTransformerAdapter[id="+adapterId+"] : successfully patched class "+className);
				}
			}
		} catch (IllegalClassFormatException e) {
			// Wrapped because process cannot declare this checked exception.
			throw new RuntimeException(e);
		}
		return bytes;
	}

}
