/*
 * Follows a debuggee thread through IDE step commands and, when a step stops in a generated frame,
 * issues further steps until it reaches ordinary code. Everything is driven from paused. A pause
 * with no step event, or with no stored snapshot, stores a StepInfo of the thread's stack. A later
 * step pause records the step depth once, then picks step into, step over or step out from the top
 * frame's kind. Each follow-up step is queued on the UI thread and scheduled on the debugger
 * manager thread, and its own pause re-enters this cycle, which ends when a snapshot is stored
 * again.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.DebugProcessListener;
import com.intellij.debugger.engine.RequestHint;
import com.intellij.debugger.engine.SuspendContext;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.engine.jdi.StackFrameProxy;
import com.intellij.debugger.engine.jdi.ThreadReferenceProxy;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RemoteConnection;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.openapi.application.ApplicationManager;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.StepRequest;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

public class RebelDebugContextListener implements DebugProcessListener {

  /**
   * Compared with the top frame's line number in handleStepIntoProxyFrame; the first continues
   * with step into, the second with step over.
   */
  public static final int LINE_STEP_INTO = 0xFFFB;
  public static final int LINE_STEP_OVER = 0xFFFC;

  public void connectorIsReady() {

  }

  /**
   * The first pause seen for a thread only stores a snapshot, so it is never redirected. An
   * EvaluateException from reading frames is printed and the pause is left as it is.
   */
  public void paused(SuspendContext context) {
    try {
      ThreadReferenceProxy source = context.getThread();
      if (source != null) {
        int depth = getStepDepth(context);
        if (depth > 0 && getStepInfo(source) != null) { // real step
          handleStepStart(source, depth);
          handleStepEnd(source, context);
        }
        else { // start debugger step cycle
          // Replacing the snapshot also resets detail to 0, so the next step's depth is recorded
          // afresh.
          setStepInfo(source);
        }
      }
    }
    catch (EvaluateException e) {
      e.printStackTrace();
    }
  }

  public void resumed(SuspendContext context) {
  }

  /**
   * Returns the depth of the first StepRequest in the pause's event set. JDI step depths are
   * positive, so 0 means no step event (for example a breakpoint) or no event set.
   */
  private int getStepDepth(SuspendContext context) {
    SuspendContextImpl mySuspendedContext = (SuspendContextImpl) context;
    EventSet eventSet = mySuspendedContext.getEventSet();
    if (eventSet != null) {
      EventIterator it = eventSet.eventIterator();
      while (it.hasNext()) {
        Event event = it.nextEvent();
        EventRequest eventRequest = event.request();
        if (eventRequest instanceof StepRequest) {
          StepRequest stepRequest = (StepRequest) eventRequest;
          return stepRequest.depth();
        }
      }
    }
    return 0;
  }

  public void processDetached(DebugProcess process, boolean closedByUser) {
    JRebelIdeaDebuggerPlugin.getInstance().processDetached(process);
  }


  public void processAttached(DebugProcess process) {
  }

  public void attachException(RunProfileState state, ExecutionException exception, RemoteConnection criteria) {
  }

  public void threadStarted(DebugProcess proc, final ThreadReference thread) {

  }

  public void threadStopped(DebugProcess proc, final ThreadReference thread) {
    threadSteps.remove(thread);

  }

  /**
   * Snapshot of one thread's stack, taken when a step cycle starts, plus the step depth that began
   * the cycle.
   */
  static class StepInfo {
    /**
     * Stays 0 until handleStepStart stores the first step depth, and is then kept through the
     * follow-up steps so handleStepping keeps choosing the same strategy.
     */
    int detail;
    private static final int FRAME_PLAIN = 0;
    private static final int FRAME_PROXY = 1;
    private static final int FRAME_ACCESSOR = 2;
    private static final int FRAME_MANAGED = 3;

    public StepInfo(@NotNull ThreadReferenceProxy source) throws EvaluateException {
      frames = new int[source.frameCount()];
      for (int i = 0; i < frames.length; i++) {
        frames[i] = getFrameType(source.frame(i));
      }
    }

    /**
     * Checks run in this order, so a class matching several tests is given the first matching
     * kind.
     */
    static int getFrameType(StackFrameProxy frame) throws EvaluateException {
      if (isProxyFrame(frame)) {
        return FRAME_PROXY;
      }
      if (isAccessorFrame(frame)) {
        return FRAME_ACCESSOR;
      }
      if (isManagedFrame(frame)) {
        return FRAME_MANAGED;
      }
      return FRAME_PLAIN;
    }

    /**
     * True only when the stack has shrunk since the snapshot and the popped frame that sat
     * directly above the current top was an accessor.
     */
    boolean isReturnedFromAccessor(ThreadReferenceProxy source) throws EvaluateException {
      int oldLength = frames.length;
      int newLength = source.frameCount();
      if (oldLength > newLength) {
        // Index 0 is the old top. With 5 recorded frames and 3 now, frames 0 and 1 were popped,
        // and index 5 - 3 - 1 = 1 is the one just above the current top.
        int frame = frames[oldLength - newLength - 1];
        if (frame == FRAME_ACCESSOR) {
          return true;
        }
      }
      return false;
    }

    final int[] frames;


  }

  /**
   * Keyed by the JDI thread. Weak keys let an entry go once its thread reference is no longer
   * held, and the synchronized wrapper guards each single get, put or remove.
   */
  private final Map<ThreadReference, StepInfo> threadSteps =
        Collections.synchronizedMap(new WeakHashMap<ThreadReference, StepInfo>());

  private void handleStepStart(ThreadReferenceProxy source, int depth) {
    RebelDebugContextListener.StepInfo step = getStepInfo(source);
    // Only the first step of a cycle sets the depth; the follow-up step commands have their own
    // depths, which would otherwise change the chosen strategy.
    if (step.detail == 0) {
      step.detail = depth;
    }
  }

  private StepInfo getStepInfo(ThreadReferenceProxy source) {
    return threadSteps.get(source.getThreadReference());
  }

  /**
   * The session is read by reflection from the process's declared field mySession. If that lookup
   * fails, the exception is printed and the pause stays a normal step end.
   */
  private synchronized void handleStepEnd(ThreadReferenceProxy source, SuspendContext context) throws EvaluateException {
    final DebuggerSession session;
    try {
      DebugProcessImpl debugProcess = (DebugProcessImpl) context.getDebugProcess();
      Field mySession = DebugProcessImpl.class.getDeclaredField("mySession");
      mySession.setAccessible(true);
      session = (DebuggerSession) mySession.get(debugProcess);
    }
    catch (Exception e) {
      e.printStackTrace();
      return; // Not supported
    }
    handleStepping(source, context, session);
  }

  private void handleStepping(ThreadReferenceProxy source, SuspendContext context, DebuggerSession session) throws EvaluateException {
    StackFrameProxy frame = source.frame(0);
    StepInfo step = getStepInfo(source);
    // detail holds a JDI step depth, so any other value leaves the pause alone; step over is
    // handled the same as step out.
    switch (step.detail) {
      case StepRequest.STEP_INTO:
        handleStepInto(source, context, session, frame);
        break;
      case StepRequest.STEP_OUT:
      case StepRequest.STEP_OVER:
        handleStepOut(source, context, session, frame, step);
        break;
      default:
        break;
    }
  }

  private void handleStepInto(ThreadReferenceProxy source, SuspendContext suspendContext, final DebuggerSession session, StackFrameProxy frame)
        throws EvaluateException {
    // Proxy and managed frames are decided by their line number; an accessor frame is stepped into
    // again so the step passes through it.
    if (isProxyFrame(frame) || isManagedFrame(frame)) {
      handleStepIntoProxyFrame(source, suspendContext, session, frame);
    }
    else if (isAccessorFrame(frame)) {
      stepInto(session, suspendContext);
    }
    else {
      // A "__jr_check__" frame anywhere on the stack, or a top frame from
      // com.talnolio.javarebel, means stepping out. Otherwise the step ends here.
      frame = findReturnFrame(source);
      // Only whether a frame was found matters here; the step out uses the session's own command,
      // queued on the UI thread.
      if (frame != null) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            session.stepOut();
          }
        });
      }
      else {
        setStepInfo(source);
      }
    }
  }

  private void handleStepOut(ThreadReferenceProxy source, SuspendContext context, DebuggerSession session, StackFrameProxy frame, StepInfo step)
        throws EvaluateException {
    if (isProxyFrame(frame)) {
      // A proxy frame reached by returning out of an accessor gets another step out; any other
      // proxy frame ends the cycle.
      if (step.isReturnedFromAccessor(source)) {
        stepOut(session, context);
      }
      else {
        setStepInfo(source);
      }
    }
    else if (isAccessorFrame(frame)) {
      stepOut(session, context);
    }
    else {
      setStepInfo(source);
    }
  }


  private void handleStepIntoProxyFrame(ThreadReferenceProxy source, SuspendContext suspendContext, DebuggerSession session, StackFrameProxy frame) throws EvaluateException {
    Location myLocation = frame.location();
    int lineNumber = myLocation.lineNumber();
    // Any other line number counts as ordinary code, so the step stops here and a new cycle
    // starts.
    switch (lineNumber) {
      case LINE_STEP_INTO:
        stepInto(session, suspendContext);
        break;
      case LINE_STEP_OVER:
        stepOver(session, suspendContext);
        break;
      default:
        setStepInfo(source);
        break;
    }
  }

  /**
   * Unlike stepInto and stepOver, this does not add the thread to the session's stepping-through
   * set.
   */
  private void stepOut(DebuggerSession session, SuspendContext context) {
    SuspendContextImpl suspendContext = (SuspendContextImpl) context;
    DebugProcessImpl debugProcess = ((DebugProcessImpl) suspendContext.getDebugProcess());
    DebugProcessImpl.ResumeCommand command = debugProcess.createStepOutCommand(suspendContext);
    proceed(session, debugProcess, command);
  }

  private void stepInto(DebuggerSession session, SuspendContext context) {
    SuspendContextImpl suspendContext = (SuspendContextImpl) context;
    final boolean ignoreFilters = true;
    final RequestHint.SmartStepFilter stepFilter = null;
    DebugProcessImpl debugProcess = suspendContext.getDebugProcess();
    registerSteppingThroughThread(session, suspendContext.getThread());
    DebugProcessImpl.ResumeCommand command = debugProcess.createStepIntoCommand(suspendContext, ignoreFilters, stepFilter);
    proceed(session, debugProcess, command);
  }

  private void stepOver(DebuggerSession session, SuspendContext context) {
    SuspendContextImpl suspendContext = (SuspendContextImpl) context;
    DebugProcessImpl debugProcess = suspendContext.getDebugProcess();
    registerSteppingThroughThread(session, suspendContext.getThread());
    DebugProcessImpl.ResumeCommand command = debugProcess.createStepOverCommand(suspendContext, false);
    proceed(session, debugProcess, command);
  }

  /**
   * Adds the thread to the session's mySteppingThroughThreads set by reflection. If the field is
   * missing or not a set, the error is printed and the step still goes ahead.
   */
  private void registerSteppingThroughThread(final DebuggerSession session, final ThreadReferenceProxyImpl thread) {
    try {
      Field steppingThreads = session.getClass().getDeclaredField("mySteppingThroughThreads");
      steppingThreads.setAccessible(true);
      @SuppressWarnings("unchecked") Set<ThreadReferenceProxyImpl> set = (Set<ThreadReferenceProxyImpl>) steppingThreads.get(session);
      set.add(thread);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs later on the UI thread. It first sets the session's context to one with no thread or
   * frame, then schedules the resume command on the debugger manager thread.
   */
  private void proceed(final DebuggerSession session, final DebugProcessImpl debugProcess, final DebugProcessImpl.ResumeCommand command) {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public synchronized void run() {
        session.getContextManager().setState(DebuggerContextImpl.createDebuggerContext(session, null, null, null), 5, 5, null);
        debugProcess.getManagerThread().schedule(command);
      }
    });
  }

  private void setStepInfo(@NotNull ThreadReferenceProxy source) throws EvaluateException {
    threadSteps.put(source.getThreadReference(), new StepInfo(source));
  }

  /**
   * Scans from the top for a method named "__jr_check__". Failing that, it takes the top frame if
   * its class is under com.talnolio.javarebel, and otherwise returns null.
   */
  private StackFrameProxy findReturnFrame(ThreadReferenceProxy source) throws EvaluateException {
    int frameCount = source.frameCount();
    for (int i = 0; i < frameCount; ++i) {
      StackFrameProxy frame = source.frame(i);
      if (frame.location().method().name().equals("__jr_check__")) {
        return frame;
      }
    }
    StackFrameProxy frame = source.frame(0);
    if (isRebelFrame(frame)) {
      return frame;
    }
    return null;
  }

  /**
   * JDI fields() lists only the fields the type itself declares, so an inherited __JR_FIELDS__
   * field does not make a frame count as a proxy.
   */
  static boolean isProxyFrame(StackFrameProxy frame) throws EvaluateException {
    ReferenceType referenceType = frame.location().declaringType();
    List<com.sun.jdi.Field> fields = referenceType.fields();
    for (com.sun.jdi.Field field : fields) {
      if (field.name().equals("__JR_FIELDS__")) {
        return true;
      }
    }
    return false;
  }

  static boolean isAccessorFrame(StackFrameProxy frame) throws EvaluateException {
    ReferenceType declaring = frame.location().declaringType();
    // A substring test, so the marker may appear anywhere in the class name, including in a nested
    // class's name.
    return declaring.name().contains("$$A$");
  }

  static boolean isManagedFrame(StackFrameProxy frame) throws EvaluateException {
    ReferenceType referenceType = frame.location().declaringType();
    return referenceType.name().contains("$$M$");
  }

  static boolean isRebelFrame(StackFrameProxy frame) throws EvaluateException {
    ReferenceType declaring = frame.location().declaringType();
    // A prefix test on the declaring type's name; findReturnFrame applies it to the top frame
    // only.
    return declaring.name().startsWith("com.talnolio.javarebel");
  }

}
