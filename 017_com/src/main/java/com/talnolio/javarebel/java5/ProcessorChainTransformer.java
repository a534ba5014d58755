/*
 * Class file transformer that, for boot-loader classes only, looks up the processors a
 * TransformerRegistry holds for the class name and runs them in turn. Each processor receives the
 * previous one's output, so with processors A then B the result is B applied to A's bytes.
 */
package com.talnolio.javarebel.java5;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

class ProcessorChainTransformer implements ClassFileTransformer {

	private final TransformerRegistry transformerRegistry;

	ProcessorChainTransformer(TransformerRegistry registry) {
		transformerRegistry = registry;
	}

	public byte[] transform(ClassLoader loader, String className, Class caller, ProtectionDomain pd, byte[] bytecode)
			throws IllegalClassFormatException
	{
		// A null return tells the instrumentation framework the class is unchanged.
		if (loader != null) {
			// only classes of the boot class loader are handled here
			return null;
		}
		// The index lock is held across lookup and iteration, so code synchronizing on the same
		// index cannot change it mid-chain.
		synchronized (TransformerRegistry.getProcessorIndex(transformerRegistry)) {
			Collection processors = TransformerRegistry.getProcessorIndex(transformerRegistry).getProcessors(className);
			// With no processors registered for the name, the bytes pass through as given.
			if (processors == null) {
				return bytecode;
			}
			for (Iterator it = processors.iterator(); it.hasNext();) {
				ClassBytecodeProcessor proc = (ClassBytecodeProcessor) it.next();
				bytecode = TransformerRegistry.applyProcessor(
						loader, className, bytecode, proc, true);
			}
		}
		return bytecode;
	}

}
