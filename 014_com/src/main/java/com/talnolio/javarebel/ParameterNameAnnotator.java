/*
 * After the superclass analysis, only the entry frame at index 0 is changed, and only when that
 * frame was computed.
 */
package com.talnolio.javarebel;

import java.util.List;

/**
 * Assigns the declared argument types, including the receiver of instance methods,
 * to the parameter values of the parsed method.
 */
final class ParameterNameAnnotator extends Analyzer<BasicValue> {

	public ParameterNameAnnotator(ValueInterpreter<BasicValue> signatureFactory) {
		super(signatureFactory);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Frame<BasicValue>[] analyze(String thisType, CodeBlock bytecode) throws AnalysisException {
		Frame<BasicValue>[] signature = super.analyze(thisType, bytecode);
		if (signature[0] != null) {
			List<TypeDescriptor> argumentTypes = new ArrayCollection<TypeDescriptor>(java.util.Arrays.asList(TypeDescriptor.getArgumentTypes(bytecode.desc)));
			if (!AccessFlags.isStatic(bytecode.access)) {
				argumentTypes.add(0, TypeDescriptor.getObjectType(thisType));
			}

			// Pairs the i-th declared type with the local at slot a; a advances by each value's
			// size, so a long or double skips a slot. The count is capped at the frame's locals.
			// E.g. instance (JI): this at 0, long at 1, int at 3.
			int arguments = Math.min(argumentTypes.size(), signature[0].getLocals());
			for (int i = 0, a = 0; i < arguments; i++, a += signature[0].getLocal(a).getType().getSize()) {
				BasicValue param = (BasicValue) signature[0].getLocal(a);
				// Values that are not SourceValue instances are left without a declared type.
				if (param instanceof SourceValue) {
					((SourceValue) param).setDeclaredType(argumentTypes.get(i));
				}
			}
		}
		return signature;
	}

}
