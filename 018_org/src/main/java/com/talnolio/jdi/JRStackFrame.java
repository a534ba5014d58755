package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.util.List;
import java.util.Map;

/**
 * Wrapper for {@link StackFrame}. It remembers the frame's index in the unfiltered stack and, for
 * frames of filtered stacks, the frame that popping this one must pop to (see
 * {@link JRThreadReference#popFrames(StackFrame)}).
 */
public class JRStackFrame extends JRMirror implements StackFrame {

  private final int index;
  private final StackFrame targetFrame;

  /**
   * @param index position of the frame in the unfiltered stack, top frame 0
   * @param targetFrame unwrapped frame to pop to when this one is popped, or null to pop this one
   */
  public JRStackFrame(JRVirtualMachine vm, StackFrame underlying, int index, StackFrame targetFrame) {
    super(vm, underlying);
    this.index = index;
    this.targetFrame = targetFrame == null ? null : JRWrapper.unwrap(targetFrame);
  }

  @Override
  protected StackFrame underlying() {
    return (StackFrame) super.underlying();
  }

  public StackFrame getTargetFrame() {
    return targetFrame;
  }

  @Override
  public Location location() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
  }

  @Override
  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }

  @Override
  public ObjectReference thisObject() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thisObject());
  }

  @Override
  public List<LocalVariable> visibleVariables() throws AbsentInformationException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().visibleVariables());
  }

  @Override
  public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().visibleVariableByName(name));
  }

  @Override
  public Value getValue(LocalVariable variable) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(variable)));
  }

  @Override
  public Map<LocalVariable, Value> getValues(List<? extends LocalVariable> variables) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValues(JRWrapper.unwrap(variables)));
  }

  @Override
  public void setValue(LocalVariable variable, Value value) throws InvalidTypeException, ClassNotLoadedException {
    underlying().setValue(JRWrapper.unwrap(variable), JRWrapper.unwrap(value));
  }

  @Override
  public List<Value> getArgumentValues() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getArgumentValues());
  }

  @Override
  public String toString() {
    return super.toString() + " [" + index + "]";
  }
}
