/*
 * Wraps a JDI ThreadReference so that, when configured to hide them and the VM has Rebel present,
 * the frame list, count and per-index lookups all see the stack after StackFrameUtil.filter.
 * Otherwise every frame call passes straight to the underlying thread and only wraps results. The
 * filtered list is cached in cachedFrames and shared by frames(), frameCount(), frame(int) and
 * frames(int, int). Each call that can change thread state first calls invalidate(), which goes
 * through the VM's threadStateChanged. Objects passed in are unwrapped and objects returned are
 * wrapped by JRWrapper.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to conceal JavaRebel stack frames from debugger.
 */
public class JRThreadReference extends JRObjectReference implements ThreadReference, JRThreadStateListener {
  private static final Logger log = Logger.getLogger("tr");

  /**
   * Filtered frames for the current stack, or null when they must be rebuilt; volatile so a reset
   * from threadStateMayHaveChanged is seen by the next reader on any thread.
   */
  private volatile List<StackFrame> cachedFrames;
  
  public JRThreadReference(JRVirtualMachine virtualMachine, ThreadReference underlying) {
    super(virtualMachine, underlying);
    // Registers with the VM so it can call threadStateMayHaveChanged on this thread.
    virtualMachine.registerThreadStateListener(this);
  }

  /**
   * Drops the cached filtered stack frames.
   */
  @Override
  public void threadStateMayHaveChanged() {
    cachedFrames = null;
  }
  
  /**
   * Must be called before underlying call is effective.
   */
  private void invalidate() {
    jrVirtualMachine().threadStateChanged();
  }
  
  @Override
  protected ThreadReference underlying() {
    return (ThreadReference)super.underlying();
  }

  @Override
  public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().currentContendedMonitor());
  }

  @Override
  public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
    invalidate();
    underlying().forceEarlyReturn(JRWrapper.unwrap(value));
  }

  @Override
  public StackFrame frame(int index) throws IncompatibleThreadStateException {
    // The index is counted in the filtered stack, so it delegates to frames(index, 1) and inherits
    // its bounds checks.
    if (!Configuration.getInstance().hideRebelStackFrames() || !jrVirtualMachine().isRebelPresent()) {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().frame(index), index);
    }
    return frames(index, 1).get(0);
  }

  @Override
  public int frameCount() throws IncompatibleThreadStateException {
    if (!Configuration.getInstance().hideRebelStackFrames() || !jrVirtualMachine().isRebelPresent()) {
      return underlying().frameCount();
    }
    // If filtering throws InternalError, it falls back to the unfiltered count, which includes
    // hidden frames and so can be larger than frames().size().
    try {
      return frames().size();
    }
    catch (InternalError e) {
      log.log("failed to get stack frame count:");
      log.error(e);
      return underlying().frameCount();
    }
  }

  @Override
  public List<StackFrame> frames() throws IncompatibleThreadStateException {
    if (!Configuration.getInstance().hideRebelStackFrames() || !jrVirtualMachine().isRebelPresent()) {
      return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames());
    } else {
      return framesInternal();
    }
  }

  private List<StackFrame> framesInternal() throws IncompatibleThreadStateException {
    // The volatile field is read once into a local so a concurrent reset between the null check
    // and the return cannot yield null.
    List<StackFrame> result = cachedFrames;
    if (result == null) {
      final List<StackFrame> frames = underlying().frames();
      result = StackFrameUtil.filter(jrVirtualMachine(), frames);
      cachedFrames = result;
    }
    // Returns a copy so that callers who change the list do not change the cache.
    return new ArrayList<StackFrame>(result);
  }

  @Override
  public List<StackFrame> frames(int start, int length) throws IncompatibleThreadStateException {
    if (!Configuration.getInstance().hideRebelStackFrames() || !jrVirtualMachine().isRebelPresent()) {
      return JRWrapper.wrapFrames(jrVirtualMachine(), underlying().frames(start, length));
    }
    final List<StackFrame> allFrames = frames();
    // With an empty filtered stack any start throws, even with length 0. For example, with 5
    // frames and start 2, length -1 becomes 3 and the result holds frames 2 to 4, while length 4
    // gives end 6 > 5 and throws.
    if (start < 0 || start >= allFrames.size()) {
      throw new IndexOutOfBoundsException("Invalid index of stack frames given");
    }
    if (length < 0) { // whole
      length = allFrames.size() - start;
    }
    final int end = start + length;
    if (end > allFrames.size()) {
      throw new IndexOutOfBoundsException("Invalid index of stack frames given");
    }
    return new ArrayList<StackFrame>(allFrames.subList(start, end));
  }

  @Override
  public void interrupt() {
    underlying().interrupt();
  }

  @Override
  public boolean isAtBreakpoint() {
    // While the VM reports fakeRunningStatus, this and isSuspended answer false without asking the
    // underlying thread.
    if (jrVirtualMachine().fakeRunningStatus()) {
      return false;
    } 
    return underlying().isAtBreakpoint();
  }

  @Override
  public boolean isSuspended() {
    if (jrVirtualMachine().fakeRunningStatus()) {
      return false;
    }
    return underlying().isSuspended();
  }

  @Override
  public String name() {
    return underlying().name();
  }

  @Override
  public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying().ownedMonitors());
  }

  @Override
  public List<MonitorInfo> ownedMonitorsAndFrames() throws IncompatibleThreadStateException {
    return JRWrapper.wrapMonitorInfos(jrVirtualMachine(), underlying().ownedMonitorsAndFrames());
  }

  @Override
  public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {
    invalidate();
    StackFrame target = null;
    // When VmUtil.popToProxyFrame is on and the frame resolves through JRWrapperProxy.up to a
    // JRStackFrame, its target frame is popped. Otherwise the plain unwrapped frame is used.
    if (VmUtil.popToProxyFrame()) {
      StackFrame sf = JRWrapperProxy.up(frame);
      if (sf instanceof JRStackFrame) {
        target = ((JRStackFrame) sf).getTargetFrame();
      }
    }
    if (target == null) {
      target = JRWrapper.unwrap(frame);
    }
    underlying().popFrames(target);
  }

  @Override
  public void resume() {
    invalidate();
    if (log.isEnabled()) {
      // suspendCount() is read before the underlying resume, so the log shows the count as it was
      // before resuming.
      log.log("resume thread " + name() + " " + suspendCount());
    }
    underlying().resume();
  }

  @Override
  public int status() {
    return underlying().status();
  }

  @Override
  public void stop(ObjectReference throwable) throws InvalidTypeException {
    invalidate();
    underlying().stop(JRWrapper.unwrap(throwable));
  }

  @Override
  public void suspend() {
    invalidate();
    underlying().suspend();
  }

  @Override
  public int suspendCount() {
    return underlying().suspendCount();
  }

  @Override
  public ThreadGroupReference threadGroup() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().threadGroup());
  }
}
