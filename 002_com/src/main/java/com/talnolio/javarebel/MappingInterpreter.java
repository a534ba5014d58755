/*
 * Adapts a ValueInterpreter over one value type into one over another. Every operation unwraps
 * incoming values with unwrapValue, calls the delegate, and wraps the delegate's result with
 * wrapValue. A null value passes through in either direction without reaching the abstract
 * methods. copyOperation and merge keep identity: when the delegate returns one of its own inputs,
 * the caller's original outer value is returned rather than a fresh wrapper. This way, a delegate
 * that signals "unchanged" by returning its input is seen the same way from outside.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience base class for {@link ValueInterpreter} wrappers.
 * 
 * @param <T> outgoing value type
 * @param <V> delegate value type
 */
public abstract class MappingInterpreter<T extends InterpreterValue, V extends InterpreterValue> extends ValueInterpreter<T> {

	/**
	 * The interpreter that does the real work on unwrapped values.
	 */
	private final ValueInterpreter<V> delegate;

	protected MappingInterpreter(int api, ValueInterpreter<V> delegate) {
		super(api);
		this.delegate = delegate;
	}

	/** Wrap the delegate value into a new object. */
	protected abstract T wrapValue(V value);

	/** Unwrap the value into the delegate value. */
	protected abstract V unwrapValue(T value);

	/**
	 * A null value stays null, so wrapValue never receives null.
	 */
	private T wrapNullable(V value) {
		return value == null ? null : wrapValue(value);
	}

	/**
	 * A null value stays null, so unwrapValue never receives null.
	 */
	private V unwrapNullable(T value) {
		return value == null ? null : unwrapValue(value);
	}

	/**
	 * Builds a new list in the same order, with null elements kept as null.
	 */
	private List<? extends V> unwrapList(List<? extends T>  values) {
		List<V> unwrapped = new ArrayList<>();
		for (T value : values) {
			unwrapped.add(unwrapNullable(value));
		}
		return unwrapped;
	}


	@Override
	public T newValue(TypeDescriptor type) {
		return wrapNullable(delegate.newValue(type));
	}

	@Override
	public T newOperation(Instruction insn) throws AnalysisException {
		return wrapNullable(delegate.newOperation(insn));
	}

	@Override
	public T copyOperation(Instruction insn, T value) throws AnalysisException {
		V unwrapped = unwrapNullable(value);
		V result = delegate.copyOperation(insn, unwrapped);
		// If the delegate returns the unwrapped input itself, the original wrapped value is
		// reused; for example, copy(insn, w) with unwrap(w) = v and a result of v returns w.
		return unwrapped == result ? value : wrapNullable(result);
	}

	@Override
	public T unaryOperation(Instruction insn, T value) throws AnalysisException {
		return wrapNullable(delegate.unaryOperation(insn, unwrapNullable(value)));
	}

	@Override
	public T binaryOperation(Instruction insn, T value1, T value2) throws AnalysisException {
		return wrapNullable(delegate.binaryOperation(insn, unwrapNullable(value1), unwrapNullable(value2)));
	}

	@Override
	public T ternaryOperation(Instruction insn, T value1, T value2, T value3) throws AnalysisException {
		return wrapNullable(delegate.ternaryOperation(insn, unwrapNullable(value1), unwrapNullable(value2), unwrapNullable(value3)));
	}

	@Override
	public T naryOperation(Instruction insn, List<? extends T> values) throws AnalysisException {
		return wrapNullable(delegate.naryOperation(insn, unwrapList(values)));
	}

	@Override
	public void returnOperation(Instruction insn, T expected, T actual) throws AnalysisException {
		// Unwraps both the expected and the actual value, and returns nothing to wrap.
		delegate.returnOperation(insn, unwrapNullable(expected), unwrapNullable(actual));
	}

	@Override
	public T merge(T value1, T value2) {
		// Example: when value1 and value2 unwrap to the same object v and the delegate returns v,
		// value1 is returned, because o1 is checked first.
		V o1 = unwrapNullable(value1);
		V o2 = unwrapNullable(value2);
		V o3 = delegate.merge(o1, o2);
		// If the delegate returned one of its inputs, return the matching original value without wrapping.
		if (o3 == o1)
			return value1;
		if (o3 == o2)
			return value2;
		else
			return wrapNullable(o3);
	}

}
