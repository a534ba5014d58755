package com.talnolio.javarebel;

import java.util.List;

/**
 * Assigns the declared argument types, including the receiver of instance methods,
 * to the parameter values of the parsed method.
 */
final class ParameterNameAnnotator extends MethodTypeFactory<BasicValue> {

	public ParameterNameAnnotator(SignatureFactory<BasicValue> signatureFactory) {
		super(signatureFactory);
	}

	@Override
	@SuppressWarnings("unchecked")
	public MethodSignature<BasicValue>[] parseMethod(String thisType, ClassVisitor2 bytecode) throws ThrowsType {
		MethodSignature[] signature = super.parseMethod(thisType, bytecode);
		if (signature[0] != null) {
			List<TypeDescriptor> argumentTypes = new ArrayCollection<TypeDescriptor>(ArrayUtil.asList(TypeDescriptor.getArgumentTypes(bytecode.descriptor)));
			if (!AccessFlags.isStatic(bytecode.access)) {
				// The receiver goes first, matching local slot 0.
				argumentTypes.add(0, TypeDescriptor.getObjectType(thisType));
			}

			// Only as many parameters as both lists hold are annotated.
			int arguments = Math.min(argumentTypes.size(), signature[0].parameterCount());
			// i counts declared types while a advances by parameter size. For an instance (JI):
			// receiver 0, long 1, int 3. Only SourceValue parameters get a type.
			for (int i = 0, a = 0; i < arguments; i++, a += signature[0].getParameter(a).getType().getSize()) {
				BasicValue param = (BasicValue) signature[0].getParameter(a);
				if (param instanceof SourceValue) {
					((SourceValue) param).setDeclaredType(argumentTypes.get(i));
				}
			}
		}
		return signature;
	}

}
