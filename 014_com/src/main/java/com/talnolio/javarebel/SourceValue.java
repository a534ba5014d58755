/*
 * Analysis value that remembers where it came from. Each instance keeps the instructions that
 * produced and consumed it as ValueUse records, the values it was merged from at joins, an
 * optional local-variable value, an optional declared type and a primitiveOk flag. recordInsn and
 * setLocalVariable fill these in, and merge joins two values. resolveType then picks the array
 * type to use by combining declared, local-variable, producer, consumer and common super types.
 * isResolved decides whether the array loads that produced a value are settled.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

final class SourceValue extends BasicValue {

	/**
	 * The sets are created lazily, so null means nothing has been recorded yet, and every reader
	 * checks for null first.
	 */
	private HashSetBase<ValueUse> producers = null;
	private HashSetBase<ValueUse> consumers = null;
	private HashSetBase<SourceValue> mergedFrom = null;
	private BasicValue localVariable;
	/**
	 * Starts true and is cleared by recordProducer, isResolved or checkConsumers; once cleared it
	 * only becomes true again through setPrimitiveOk.
	 */
	private boolean primitiveOk = true;
	/**
	 * Subset of producers whose instruction has opcode 50; checkConsumers walks it.
	 */
	private HashSetBase<ValueUse> arrayLoads = null;
	private TypeDescriptor declaredType = null;

	void setPrimitiveOk(boolean yep) {
		primitiveOk = yep;
	}

	private void recordProducer(ValueUse use) {
		if (producers == null) {
			producers = new HashSetBase<ValueUse>();
		}
		producers.add(use);
		int btype = use.insn.getType();
		int atype = use.insn.getOpcode();
		// Instruction types 4, 5 and 6, and the synthetic opcode 0 producer that setDeclaredType
		// records, clear primitiveOk. For example, a value produced by a type 5 instruction (which
		// the code casts to MethodInsn) is no longer primitive-ok.
		if (primitiveOk && (
			btype == 4 ||
			btype == 5 ||
			btype == 6 ||
			atype == 0)) {
			
			primitiveOk = false;
		}
		if (atype == 50) {
			if (arrayLoads == null) {
				arrayLoads = new HashSetBase<ValueUse>();
			}
			arrayLoads.add(use);
		}
	}

	private void recordConsumer(ValueUse use) {
		if (consumers == null) {
			consumers = new HashSetBase<ValueUse>();
		}
		consumers.add(use);
	}

	public SourceValue(TypeDescriptor type) {
		super(type);
	}

	@Override
	public TypeDescriptor getType() {
		// A type set through setDeclaredType hides the type given at construction.
		return declaredType != null ? declaredType : super.getType();
	}

	public TypeDescriptor getLocalVariableType() {
		return localVariable != null ? localVariable.getType() : null;
	}

	private boolean checkArrayMismatch(boolean warnAll, TypeDescriptor inType, TypeDescriptor outType, ArrayAccessRewriter scanner) {
		// Returns true only when warnAll is on and both types are non-null and differ, after
		// logging this value. Callers then return the earlier type instead of the new one.
		if ( !warnAll ) {
			return false;
		}
		if (inType == null || outType == null) {
			return false;
		}
		if ( !inType.equals(outType)) {
			LoggerFactory.getInstance().errorEcho("Array type mistmatch in " + scanner.internalName + "." + scanner.className + ":" + scanner.currentLineIndex + ", expected: " + outType + " got: " + inType + "\n" + this);
			return true;
		}
		return false;
	}

	public TypeDescriptor resolveType(FrameInsn frame, Instruction instr, ArrayAccessRewriter scanner) {
		// Unless testArr is set, the declared type is tried first and then the local-variable
		// type. With warnAll off, the first non-null one is returned. With warnAll on, they only
		// feed the mismatch check, and the result still comes from the array-load branch or
		// getType.
		boolean warnAll = FeatureSettings.isHotSwapDisabled();
		boolean testArr = FeatureSettings.isTestArray();
		TypeDescriptor inType = null;
		TypeDescriptor outType = null;
		if ( !testArr ) {

			outType = declaredType;
			// Example: with warnAll off, no declared type and a local-variable type of
			// "[Ljava/lang/String;", the check after the local lookup returns that local type.
			if ( !warnAll && outType != null) {
				return outType;
			}

			inType = outType;
			if (localVariable != null) {
				outType = localVariable.getType();
			}
			if ( !warnAll && outType != null) {
				return outType;
			}

			// A disagreement between the local-variable type and the declared type is logged, and
			// the declared type is returned.
			if (checkArrayMismatch(warnAll, outType, inType, scanner)) {
				return inType;
			}
		}

		// Only an opcode 50 instruction takes this branch; in testArr mode inType and outType
		// arrive here still null.
		if (isArrayLoad(instr)) {

			inType = outType;
			outType = findCommonType(instr, scanner);
			// The "[I" marker that collectTypesInto can force is returned at once, skipping the
			// fallback and the mismatch check.
			if (outType != null && "[I".equals(outType.getInternalName())) {
				return outType;
			}
			// A null result falls back to getType, and a warnAll mismatch with the earlier type
			// returns the earlier type.
			outType = (outType != null) ? outType : getType();
			if (checkArrayMismatch(warnAll, outType, inType, scanner)) {
				return inType;
			}
			return outType;
		}

		return getType();
	}

	private static boolean isArrayLoad(Instruction instr) {
		return instr != null && instr.getOpcode() == 50;
	}

	private TypeDescriptor findCommonType(Instruction instr, ArrayAccessRewriter scanner) {
		// An unmerged value skips every step and uses getType. Otherwise the steps run in order
		// until one gives an answer: a single type produced by this value or a merged one, then a
		// single array type implied by the calls consuming the loaded element, then the first
		// common super type of the merged values' types.
		if (mergedFrom == null) {
			return getType();
		}
		Set<TypeDescriptor> inputTypes = collectTypes(scanner);
		if (inputTypes.size() == 1) {
			return inputTypes.iterator().next();
		}
		Set<TypeDescriptor> consumerTypes = collectConsumerTypes(instr);
		if (consumerTypes.size() == 1) {
			return consumerTypes.iterator().next();
		}
		Set<TypeDescriptor> bothTypes = new HashSetBase<TypeDescriptor>();
		for (SourceValue src : mergedFrom) {
			bothTypes.add(src.getType());
		}
		Set<TypeDescriptor> commonTypes = scanner.getClassMeta().commonSuperTypes(bothTypes);
		if ( !commonTypes.isEmpty()) {
			return commonTypes.iterator().next();
		}
		return getType();
	}

	private Set<TypeDescriptor> collectTypes(ArrayAccessRewriter scanner) {
		Set<TypeDescriptor> inputTypes = new HashSetBase<TypeDescriptor>();
		// A forced "[I" from this value's own producers ends collection. Otherwise merged sources
		// other than this value are scanned, stopping at the first one that forces the marker.
		if (collectTypesInto(inputTypes, scanner))
			return inputTypes;
		if (mergedFrom != null) {
			for (SourceValue src : mergedFrom) {
				if (src == this) {
					continue;
				}
				if (src.collectTypesInto(inputTypes, scanner)) {
					break;
				}
			}
		}
		return inputTypes;
	}

	// Returns true when an unresolved array load forces the "[I" marker type
	private boolean collectTypesInto(Set<TypeDescriptor> result, ArrayAccessRewriter scanner) {
		// Without producers nothing is added and false is returned.
		if (producers == null) {
			return false;
		}

		for (ValueUse use : producers) {
			Instruction klass = use.insn;
			if (klass.getOpcode() == 189) {
				// Example: opcode 189 with desc "java/lang/String" adds "[Ljava/lang/String;", one
				// array level above the operand.
				result.add(TypeDescriptor.getType('[' + TypeDescriptor.getObjectType(((TypeInsn)klass).desc).getDescriptor()));
			}
			else if (klass.getOpcode() == 197) {
				result.add(TypeDescriptor.getType(((MultiANewArrayInsn)klass).desc));
			}
			else if (klass.getType() == 5) {
				// Type 5 producers are method calls, and their return type is the produced value's
				// type.
				TypeDescriptor retType = TypeDescriptor.getReturnType(((MethodInsn)klass).desc);
				result.add(retType);
			}
			else if (klass.getOpcode() == 180 || klass.getOpcode() == 178) {
				result.add(TypeDescriptor.getType(((FieldInsn)klass).desc));
			}
			else if (klass.getOpcode() == 192) {
				result.add(TypeDescriptor.getObjectType(((TypeInsn)klass).desc));
			}
			else if (klass.getOpcode() == 18) {
				// A type constant adds Class and a string constant adds String; any other constant
				// adds nothing.
				Object ldcValue = ((LdcInsn)klass).cst;
				if (ldcValue instanceof TypeDescriptor) {
					result.add(TypeDescriptor.getType(Class.class));
				} else if (ldcValue instanceof String) {
					result.add(TypeDescriptor.getType(String.class));
				}
			}
			else if (klass.getOpcode() == 50) {
				// A value loaded from another array uses that load's analysis result, and a load
				// with no result yet is skipped. Its type is added only while the type is non-null
				// and the loaded value is not resolved. Otherwise the set is replaced by the "[I"
				// marker and collection stops with true.
				AnalysisResult other = scanner.getResult(klass);
				if (other != null) {
					if (other.type != null && !other.value.isResolved(scanner)) {
						result.add(other.type);
					} else {
						result.clear();
						result.add(TypeDescriptor.getType("[I"));
						return true;
					}
				}
			}
			else if (klass.getOpcode() == 0) {
				// The synthetic producer from setDeclaredType discards the types gathered so far
				// and adds the declared one; producers visited after it can still add more.
				result.clear();
				result.add(TypeDescriptor.getType(((TypeInsn)klass).desc));
			}
		}
		return false;
	}

	private Set<TypeDescriptor> collectConsumerTypes(Instruction opcode) {
		// Follows the value produced by the given instruction to the method calls that consume it,
		// and turns each matching parameter type into an array type. For example, an element
		// passed as a "Ljava/lang/String;" parameter adds "[Ljava/lang/String;". The result is
		// empty if the instruction is null, is not a recorded consumer of this value, or has no
		// SourceValue result with consumers.
		if (opcode == null || consumers == null) {
			return CollectionUtil.emptySet();
		}
		ValueUse selfUse = null;
		for (ValueUse use : consumers) {
			if (use.insn == opcode) {
				selfUse = use;
				break;
			}
		}
		if (selfUse == null || selfUse.value == null || !(selfUse.value instanceof SourceValue)) {
			return CollectionUtil.emptySet();
		}
		SourceValue selfVal = (SourceValue)selfUse.value;
		if (selfVal.consumers == null) {
			return CollectionUtil.emptySet();
		}
		Set<TypeDescriptor> inputTypes = new HashSetBase<TypeDescriptor>();
		for (ValueUse consumerUse : selfVal.consumers) {
			if (consumerUse.insn.getType() != 5) {
				continue;
			}
			MethodInsn callInsn = (MethodInsn)consumerUse.insn;
			int paramIndex = -1;
			for (int i = 0; i < consumerUse.inputs.length; i++) {
				if (consumerUse.inputs[i] == selfVal) {
					paramIndex = i;
					break;
				}
			}
			if (paramIndex == -1) {
				continue;
			}
			// With opcode 184 the inputs line up with the parameters. Otherwise input 0 is the
			// receiver, typed as the call's owner, and input i maps to parameter i - 1. For
			// "(ILjava/lang/String;)V" with the value at input 1, opcode 184 gives String and any
			// other opcode gives int, which becomes "[I".
			int onSelf = callInsn.getOpcode() == 184 ? 1 : 0;
			TypeDescriptor inputType;
			if (paramIndex == 0 && onSelf == 0) {
				inputType = TypeDescriptor.getObjectType(callInsn.owner);
			} else {
				TypeDescriptor[] paramTypes = TypeDescriptor.getArgumentTypes(callInsn.desc);
				inputType = onSelf != 0 ? paramTypes[paramIndex] : paramTypes[paramIndex - 1];
			}
			// A parameter of exact type Object says nothing about the element, so it is skipped.
			if (inputType.getDescriptor().equals(ClassNameConstants.objectDescriptor)) {
				continue;
			}
			TypeDescriptor arrType = TypeDescriptor.getType("[" + inputType.getDescriptor());
			inputTypes.add(arrType);
		}
		return inputTypes;
	}

	/**
	 * Sets an explicitly declared type, recorded as a synthetic producer.
	 */
	public void setDeclaredType(TypeDescriptor decl) {
		// Recording comes first so that recordProducer sees opcode 0 and clears primitiveOk;
		// collectTypesInto later recognises this producer as the declared type.
		recordProducer(new ValueUse(new TypeInsn(0, decl.getDescriptor()), null, null));
		declaredType = decl;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (localVariable != null) {
			sb.append(String.format("LocalVariable: %s\n", localVariable.getType().toString()));
		}
		sb.append(String.format("Type: %s\n", getType()));
		sb.append(String.format("Merged: %s\n", describeMerged(mergedFrom)));
		sb.append(String.format("Consumed by: %s\n", describeInsns(consumers)));
		sb.append(String.format("Produced by: %s\n", describeInsns(producers)));
		return sb.toString();
	}

	/**
	 * True when right is one of left's merged sources; a left that was never merged contains
	 * nothing.
	 */
	private static boolean isMergedWith(SourceValue left, SourceValue right) {
		if (left.mergedFrom == null) {
			return false;
		}
		if (right.mergedFrom != null) {
			left.mergedFrom.containsAll(right.mergedFrom);
		}
		return left.mergedFrom.contains(right);
	}

	@Override
	public boolean equals(Object src) {
		if ( !(src instanceof SourceValue)) {
			return false;
		}
		if (this == src) {
			return true;
		}
		
		SourceValue other = (SourceValue)src;
		if ( !super.equals(other)) {
			return false;
		}
		if (declaredType != other.declaredType) {
			return false;
		}
		if (primitiveOk != other.primitiveOk) {
			return false;
		}
		boolean isEqual = (localVariable == other.localVariable);
		if ( !isEqual) {
			return false;
		}
		if (mergedFrom == null) {
			isEqual = (mergedFrom == other.mergedFrom);
			if ( !isEqual) {
				return false;
			}
		}
		return (mergedFrom != null) ? mergedFrom.equals(other.mergedFrom) : isEqual;
	}

	// Merges two values into one that remembers every source it came from
	public static BasicValue merge(BasicValue v, BasicValue w) {
		// Non-SourceValue inputs and equal values return v unchanged; a null type on either side
		// yields a fresh value with no type and no history.
		if (v.equals(w) || !(v instanceof SourceValue) || !(w instanceof SourceValue)) {
			return v;
		}

		TypeDescriptor vType = v.getType();
		TypeDescriptor wType = w.getType();
		if (vType == null || wType == null) {
			return new SourceValue(null);
		}
		// A "Lnull;" descriptor on one side returns the other side with its own type and history.
		if ("Lnull;".equals(vType.getDescriptor())) {
			return w;
		} else if ("Lnull;".equals(wType.getDescriptor())) {
			return v;
		}
		// Reuse a value that already contains the other one
		SourceValue svi = (SourceValue) v;
		SourceValue svw = (SourceValue) w;
		if (isMergedWith(svi, svw)) {
			return svi;
		}
		if (isMergedWith(svw, svi)) {
			return svw;
		}

		// The result copies v's fields but not its producers or consumers, and its source set
		// stays flat. Merging A with B gives {A, B}, and merging that with C gives {A, B, C}, not
		// a nested set.
		SourceValue rez = copyOf(svi);
		rez.mergedFrom = new HashSetBase<SourceValue>();
		if (svi.mergedFrom != null) {
			rez.mergedFrom.addAll(svi.mergedFrom);
		} else {
			rez.mergedFrom.add(svi);
		}
		if (svw.mergedFrom != null) {
			rez.mergedFrom.addAll(svw.mergedFrom);
		} else {
			rez.mergedFrom.add(svw);
		}

		return rez;
	}

	private static SourceValue copyOf(SourceValue src) {
		// Uses the constructor type rather than getType, so the declared type is copied separately
		// instead of becoming the base type.
		SourceValue copy = new SourceValue(src.getRawType());
		copy.declaredType = src.declaredType;
		copy.primitiveOk = src.primitiveOk;
		copy.localVariable = src.localVariable;
		return copy;
	}

	private TypeDescriptor getRawType() {
		return super.getType();
	}

	public boolean isResolved(ArrayAccessRewriter scanner) {
		// A value is resolved when checkConsumers passes for it and for every value it was merged
		// from. A failure among the merged sources clears this value's primitiveOk, so later calls
		// fail at once.
		if ( !checkConsumers(scanner)) {
			return false;
		}
		if (mergedFrom != null) {
			for (SourceValue src : mergedFrom) {
				if (src == this) {
					continue;
				}
				if ( !src.checkConsumers(scanner)) {
					primitiveOk = false;
					return false;
				}
			}
		}
		return true;
	}

	private boolean checkConsumers(ArrayAccessRewriter scanner) {
		// Despite the name, walks the array-load producers. Each load that already has an analysis
		// result must itself be resolved, except loads whose value is one of this value's merged
		// sources. Loads without a result are skipped.
		if ( !primitiveOk) {
			return false;
		}
		if (arrayLoads != null) {
			for (ValueUse arrLoad : arrayLoads) {
				if (scanner.getResult(arrLoad.insn) == null) {
					continue;
				}
				SourceValue arrUse = scanner.getResult(arrLoad.insn).value;
				if (mergedFrom != null && mergedFrom.contains(arrUse)) {
					continue;
				}
				if ( !arrUse.isResolved(scanner)) {
					primitiveOk = false;
					return false;
				}
			}
		}
		return true;
	}

	public static void setLocalVariable(BasicValue value, BasicValue toLocal) {
		// Values that are not SourceValue are left untouched.
		if (value instanceof SourceValue) {
			((SourceValue)value).localVariable = toLocal;
		}
	}

	// Records the instruction as producer of out and as consumer of each input
	public static void recordInsn(Instruction klass, BasicValue out, BasicValue... inputs) {
		// One ValueUse is shared by the producer side and every consumer side and holds the inputs
		// array itself; collectConsumerTypes finds a value by its position in that array.
		ValueUse use = new ValueUse(klass, out, inputs);
		if (out instanceof SourceValue) {
			((SourceValue)out).recordProducer(use);
		}
		for (BasicValue input : inputs) {
			if (input instanceof SourceValue) {
				((SourceValue)input).recordConsumer(use);
			}
		}
	}

	private static String describeMerged(Set<SourceValue> mergedFrom) {
		if (mergedFrom == null) {
			return "(null)";
		}
		StringBuilder sb = new StringBuilder();
		for (SourceValue sv : mergedFrom) {
			sb.append(sv.getType()).append(", ");
		}
		return sb.toString();
	}

	private static String describeInsns(Collection<ValueUse> opcodes) {
		if (opcodes == null) {
			return "(null)";
		}
		StringBuilder sb = new StringBuilder();
		for (ValueUse src : opcodes) {
			Instruction klass = src.insn;
			// Opcode -1 has no entry in Printer.OPCODES, so the instruction's class name is
			// printed instead.
			if (klass.getOpcode() == -1) {
				sb.append("(").append(klass.getClass().getName());
			} else if (klass instanceof IntInsn) {
				sb.append(String.format("%s[%d]", org.objectweb.asm.util.Printer.OPCODES[klass.getOpcode()], ((IntInsn)klass).operand));
			} else if (klass instanceof TypeInsn) {
				sb.append(String.format("%s[%s]", org.objectweb.asm.util.Printer.OPCODES[klass.getOpcode()], ((TypeInsn)klass).desc));
			} else {
				sb.append(org.objectweb.asm.util.Printer.OPCODES[klass.getOpcode()]);
			}
			sb.append(", ");
		}
		sb.append(")");
		return sb.toString();
	}
}
