package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * A method entry event of the IDE's method entry request, made from a hit of a breakpoint that
 * stands for that request at the first line of a method of a reloaded class.
 */
public class FakeMethodEntryEvent implements MethodEntryEvent {

  private final JRVirtualMachine vm;
  private final MethodEntryRequest request;
  private final BreakpointEvent breakpointEvent;

  public FakeMethodEntryEvent(JRVirtualMachine vm, MethodEntryRequest request, BreakpointEvent breakpointEvent) {
    this.vm = vm;
    this.request = request;
    this.breakpointEvent = breakpointEvent;
  }

  @Override
  public Method method() {
    return breakpointEvent.location().method();
  }

  @Override
  public Location location() {
    return breakpointEvent.location();
  }

  @Override
  public ThreadReference thread() {
    return breakpointEvent.thread();
  }

  @Override
  public EventRequest request() {
    return request;
  }

  @Override
  public VirtualMachine virtualMachine() {
    return vm.exposed();
  }

  @Override
  public String toString() {
    return "MethodEntryEvent in thread " + thread().name() + " at " + location();
  }
}
