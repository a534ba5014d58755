package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;

import java.util.List;
import java.util.Map;

/**
 * Wrapper for {@link ObjectReference}: arguments are unwrapped before they reach the underlying
 * object and results are wrapped on the way back.
 */
public class JRObjectReference extends JRMirror implements ObjectReference {

  public JRObjectReference(JRVirtualMachine vm, ObjectReference underlying) {
    super(vm, underlying);
  }

  @Override
  protected ObjectReference underlying() {
    return (ObjectReference) super.underlying();
  }

  @Override
  public Type type() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }

  @Override
  public ReferenceType referenceType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().referenceType());
  }

  @Override
  public Value getValue(Field sig) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(JRWrapper.unwrap(sig)));
  }

  @Override
  public Map<Field, Value> getValues(List<? extends Field> fields) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().getValues(JRWrapper.unwrap(fields)));
  }

  @Override
  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    underlying().setValue(JRWrapper.unwrap(field), JRWrapper.unwrap(value));
  }

  /**
   * The thread runs while the method is invoked, so cached thread state is dropped first.
   */
  @Override
  public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> arguments, int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    jrVirtualMachine().threadStateChanged();
    return JRWrapper.wrap(jrVirtualMachine(), underlying().invokeMethod(JRWrapper.unwrap(thread),
        JRWrapper.unwrap(method), JRWrapper.unwrap(arguments), options));
  }

  @Override
  public void disableCollection() {
    underlying().disableCollection();
  }

  @Override
  public void enableCollection() {
    underlying().enableCollection();
  }

  @Override
  public boolean isCollected() {
    return underlying().isCollected();
  }

  @Override
  public long uniqueID() {
    return underlying().uniqueID();
  }

  @Override
  public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().waitingThreads());
  }

  @Override
  public ThreadReference owningThread() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().owningThread());
  }

  @Override
  public int entryCount() throws IncompatibleThreadStateException {
    return underlying().entryCount();
  }

  @Override
  public List<ObjectReference> referringObjects(long maxReferrers) {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().referringObjects(maxReferrers));
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
