package org.zeroturnaround.eclipse.debug;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;

/**
 * Listens to debug events of Java threads and, when a step or breakpoint stops inside
 * JRebel-generated or JRebel frames, issues a further step on its own. Per thread it keeps a
 * snapshot of the stack and the kind of step the user started.
 */
public class RebelDebugEventListener implements IDebugEventSetListener {
  /** 
   * A dummy line number signalling that a step into the current invocation
   * has to be forced.
   */
  public static final int LINE_STEP_INTO = 0xFFFB;
  
  /**
   * A dummy line number signalling that a step over has to be forced.
   */
  public static final int LINE_STEP_OVER = 0xFFFC;

  /**
   * A dummy line number signalling that the current frame has to be stepped out of.
   */
  public static final int LINE_STEP_OUT = 0xFFFD;

  /**
   * Snapshot taken at a suspend: one frame type per stack frame, index 0 being the top frame.
   * detail is the kind of step recorded after the snapshot; 0 means none recorded yet.
   */
  static class StepInfo {
    private static final int FRAME_PLAIN = 0;

    private static final int FRAME_PROXY = 1;

    private static final int FRAME_ACCESSOR = 2;

    private static final int FRAME_MANAGED = 3;

    final int[] frames;

    int detail;

    boolean syntheticWorkaround;

    StepInfo(IJavaThread source) throws DebugException {
      IStackFrame[] frames = source.getStackFrames();
      this.frames = new int[frames.length];

      for (int i = 0; i < frames.length; i++) {
        this.frames[i] = getFrameType((IJavaStackFrame) frames[i]);
      }
    }

    int getFrameType(IJavaStackFrame frame) throws DebugException {
      if (isProxyFrame(frame))
        return FRAME_PROXY;
      if (isAccessorFrame(frame))
        return FRAME_ACCESSOR;
      if (isManagedFrame(frame))
        return FRAME_MANAGED;
      return FRAME_PLAIN;
    }

    /**
     * Compares the recorded stack with the current one of the thread and tells
     * whether the frame that was returned from into the current top-of-stack
     * was an accessor frame.
     */
    boolean isReturnedFromAccessor(IJavaThread source) throws DebugException {
      int oldLength = frames.length;
      int newLength = source.getStackFrames().length;
      if (oldLength > newLength) {
        // The old frame just above the one now on top is the frame that returned. For example, old
        // depth 5 and new depth 3 gives index 1. A stack that did not shrink never counts as a
        // return.
        int frame = frames[oldLength - newLength - 1];
        if (frame == FRAME_ACCESSOR)
          return true;
      }
      return false;
    }

    /**
     * Synthetic filtering is turned off only if it is on and stepping through filters is off. The
     * flag makes endSyntheticWorkaround restore only what this instance changed.
     */
    void startSyntheticWorkaround(IJavaThread source) {
      JDIDebugTarget target = (JDIDebugTarget) source.getDebugTarget();
      if (target.isFilterSynthetics() && !target.isStepThruFilters()) {
        target.setFilterSynthetics(false);
        syntheticWorkaround = true;
      }
    }

    void endSyntheticWorkaround(IJavaThread source) {
      if (syntheticWorkaround) {
        JDIDebugTarget target = (JDIDebugTarget) source.getDebugTarget();
        target.setFilterSynthetics(true);
        syntheticWorkaround = false;
      }
    }
  }

  /**
   * Weak keys let thread entries go away with their threads even without a TERMINATE event.
   */
  private final Map threadSteps = Collections.synchronizedMap(new WeakHashMap());

  public RebelDebugEventListener() {
  }

  /**
   * Stops at the first event that started a follow-up step, so the remaining events of the set are
   * not handled.
   */
  public void handleDebugEvents(DebugEvent[] events) {
    for (int i = 0; i < events.length; i++) {
      if (handleDebugEvent(events[i]))
        return;
    }
  }

  public boolean handleDebugEvent(DebugEvent event) {
    Object source = event.getSource();
    if (source instanceof IJavaThread) {
      return handleJavaThreadEvent(event, (IJavaThread) source);
    }
    return false;
  }

  private boolean handleJavaThreadEvent(DebugEvent event, IJavaThread source) {
    switch (event.getKind()) {
      case DebugEvent.RESUME:
        return handleThreadResume(event, source);

      case DebugEvent.SUSPEND:
        return handleThreadSuspend(event, source);

      case DebugEvent.TERMINATE:
        threadSteps.remove(source);
        break;

      default:
        break;
    }
    return false;
  }

  /**
   * If resume is a step start, we need to find out which type of step operation
   * was requested in order to accurately determine whether to continue resuming
   * the step operation or stop it.
   */
  private boolean handleThreadResume(DebugEvent event, IJavaThread source) {
    if (event.isStepStart()) {
      return handleStepStart(event, source);
    } else {
      // Any resume that is not a step start drops the record, so the next suspend starts fresh.
      threadSteps.remove(source);
    }
    return false;
  }

  /**
   * If the thread is suspended because of a step end or a breakpoint, we need to
   * analyze the stack in case the execution should continue due to JRebel hidden
   * frames. Otherwise we'll initialize the step info for the next potential step
   * event.
   */
  private boolean handleThreadSuspend(DebugEvent event, IJavaThread source) {
    try {
      int detail = event.getDetail();
      if (detail == DebugEvent.STEP_END && getStepInfo(source) != null) {
        return handleStepEnd(event, source);
      } else {
        // Every suspend other than a step end records a fresh snapshot before any further
        // handling.
        setStepInfo(source);
        if (detail == DebugEvent.BREAKPOINT) {
          return handleBreakpoint(event, source);
        }
      }
    } catch (DebugException ex) {
      // Ignore
    }
    return false;
  }

  private boolean handleStepStart(DebugEvent event, IJavaThread source) {
    int detail = event.getDetail();
    StepInfo step = getStepInfo(source);
    // Follow-up steps issued by this listener also raise step-start events. They must not
    // overwrite the user's step kind, which drives handling through the whole chain.
    if (step != null && step.detail == 0) {
      // Only the first step start is recorded
      step.detail = detail;
    }
    return false;
  }

  /**
   * Returns true only when a new step has been issued. A step kind other than into, over or return
   * falls through with false.
   */
  private boolean handleStepEnd(DebugEvent event, IJavaThread source) throws DebugException {
    IJavaStackFrame frame = (IJavaStackFrame) source.getTopStackFrame();
    StepInfo step = getStepInfo(source);
    switch (step.detail) {
      case DebugEvent.STEP_INTO:
        if (isProxyFrame(frame) || isManagedFrame(frame)) {
          // Dummy line numbers in proxy and managed frames tell how to continue the step
          switch (frame.getLineNumber()) {
            case LINE_STEP_INTO:
              // Synthetic filtering is lifted so the step can enter the synthetic accessor. It is
              // restored once an accessor frame is reached.
              step.startSyntheticWorkaround(source);
              source.stepInto();
              return true;
            case LINE_STEP_OVER:
              source.stepOver();
              return true;
            default:
              setStepInfo(source);
              break;
          }
        } else if (isAccessorFrame(frame)) {
          // Continue stepping through the accessor into the actual method
          step.endSyntheticWorkaround(source);
          source.stepInto();
          return true;
        } else if ((frame = findReturnFrame(source)) != null) {
          // Stepping ended up in JRebel code, step out of it
          frame.stepReturn();
          return true;
        } else {
          // Record the current stack for the next step
          setStepInfo(source);
        }
        break;

      case DebugEvent.STEP_RETURN:
      case DebugEvent.STEP_OVER:
        if (isProxyFrame(frame)) {
          // Landing in a proxy right after leaving an accessor steps out once more.
          if (step.isReturnedFromAccessor(source)) {
            source.stepReturn();
            return true;
          } else {
            // Record the current stack for the next step
            setStepInfo(source);
          }
        } else if (isAccessorFrame(frame)) {
          source.stepReturn();
          return true;
        } else {
          // Record the current stack for the next step
          setStepInfo(source);
        }
        break;
    }
    return false;
  }

  private boolean handleBreakpoint(DebugEvent event, IJavaThread source) throws DebugException {
    StepInfo step = getStepInfo(source);
    // A breakpoint hit is handled as the end of a step into, so a hit in a proxy, managed or
    // accessor frame continues the same way.
    step.detail = DebugEvent.STEP_INTO;
    return handleStepEnd(event, source);
  }

  private StepInfo getStepInfo(IJavaThread source) {
    return (StepInfo) threadSteps.get(source);
  }

  private void setStepInfo(IJavaThread source) throws DebugException {
    threadSteps.put(source, new StepInfo(source));
  }

  /**
   * Returns the topmost frame of a method named __jr_check__. Failing that, it returns the top
   * frame if its type is in the com.talnolio.javarebel package, else null.
   */
  private IJavaStackFrame findReturnFrame(IJavaThread source) throws DebugException {
    IStackFrame[] frames = source.getStackFrames();
    IJavaStackFrame frame;
    for (int i = 0; i < frames.length; i++) {
      frame = (IJavaStackFrame) frames[i];
      if (frame.getMethodName().equals("__jr_check__")) {
        return frame;
      }
    }
    
    frame = (IJavaStackFrame) frames[0];
    if (isRebelFrame(frame))
      return frame;
    return null;
  }

  static boolean isProxyFrame(IJavaStackFrame frame) throws DebugException {
    // A proxy frame's type declares the __JR_FIELDS__ field
    IJavaReferenceType referenceType = frame.getReferenceType();
    String[] fieldNames = referenceType.getDeclaredFieldNames();
    for (int i = 0; i < fieldNames.length; i++) {
      if (fieldNames[i].equals("__JR_FIELDS__")) {
        return true;
      }
    }
    return false;
  }

  static boolean isAccessorFrame(IJavaStackFrame frame) throws DebugException {
    return frame.getDeclaringTypeName().contains("$$A$");
  }

  static boolean isManagedFrame(IJavaStackFrame frame) throws DebugException {
    return frame.getDeclaringTypeName().contains("$$M$");
  }

  static boolean isRebelFrame(IJavaStackFrame frame) throws DebugException {
    return frame.getDeclaringTypeName().startsWith("com.talnolio.javarebel");
  }
}
