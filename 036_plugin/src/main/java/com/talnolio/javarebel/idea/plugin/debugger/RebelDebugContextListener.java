/*
 * Watches IntelliJ debugger pauses and, when a step stops in a frame recognised as proxy, accessor
 * or managed (by class-name markers or a marker field), issues further step commands. On each
 * pause, paused either takes a snapshot of the thread's frame kinds into threadSteps, or
 * dispatches to the step-into or step-over/out handling. It does the latter only when a step
 * request caused the pause and a snapshot exists. The handlers inspect the top frame to decide
 * whether to step again or take a fresh snapshot. Follow-up steps are posted to the UI thread by
 * proceed, then scheduled on the debug process manager thread. Private session fields are reached
 * by reflection.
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
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

public class RebelDebugContextListener implements DebugProcessListener {
    /**
     * These are marker line numbers. When a step-into stops in a proxy or managed frame at
     * LINE_STEP_INTO, it steps into again. At LINE_STEP_OVER it steps over instead.
     */
    public static final int LINE_STEP_INTO = 0xfffb;
    public static final int LINE_STEP_OVER = 0xfffc;

    public RebelDebugContextListener() {
    }

    public void connectorIsReady() {
    }

    /**
     * A pause counts as the end of a step only when getStepDepth finds a step request and the
     * thread already has a snapshot. Any other pause just retakes the snapshot, so the next step
     * has a starting stack to compare against.
     */
    public void paused(SuspendContext suspendContext) {
        try {
            ThreadReferenceProxy source = suspendContext.getThread();
            if (source != null) {
                int stepDepth = getStepDepth(suspendContext);
                if (stepDepth > 0 && getStepInfo(source) != null) {
                    handleStepStart(source, stepDepth);
                    handleStepEnd(source, suspendContext);
                } else {
                    setStepInfo(source);
                }
            }
        } catch (EvaluateException e) {
            // Failures while reading frames are printed, and the pause is otherwise left alone.
            e.printStackTrace();
        }
    }

    public void resumed(SuspendContext suspendContext) {
    }

    /**
     * Returns the depth of the first step request in the pause's event set. It returns 0 when
     * there is no event set or no step request. The JDI depths STEP_INTO, STEP_OVER and STEP_OUT
     * are all positive, so 0 means the pause was not a step.
     */
    private int getStepDepth(SuspendContext context) {
        int stepDepth = 0;
        // Assumes the platform's SuspendContextImpl; any other implementation throws
        // ClassCastException here.
        SuspendContextImpl mySuspendedContext = (SuspendContextImpl) context;
        EventSet eventSet = mySuspendedContext.getEventSet();
        if (eventSet != null) {
            EventIterator it = eventSet.eventIterator();
            while (it.hasNext()) {
                Event event = it.next();
                EventRequest eventRequest = event.request();
                if (eventRequest instanceof StepRequest) {
                    StepRequest stepRequest = (StepRequest) eventRequest;
                    stepDepth = stepRequest.depth();
                    return stepDepth;
                }
            }
        }
        return stepDepth;
    }

    /**
     * Lets the plugin singleton handle the detached process; the closed flag is not used.
     */
    public void processDetached(DebugProcess debugProcess, boolean closed) {
        JRebelIdeaDebuggerPlugin.getInstance().processDetached(debugProcess);
    }

    public void processAttached(DebugProcess debugProcess) {
    }

    public void attachException(RunProfileState runProfileState, ExecutionException e, RemoteConnection remoteConnection) {
    }

    public void threadStarted(DebugProcess debugProcess, ThreadReference threadReference) {
    }

    public void threadStopped(DebugProcess debugProcess, ThreadReference threadReference) {
        // Drops the stopped thread's snapshot so it does not linger until the weak key is
        // collected.
        threadSteps.remove(threadReference);
    }

    /**
     * Stack snapshot of one thread: the kind of each frame, with index 0 as the top frame. It also
     * holds the step kind (detail), which stays 0 until handleStepStart sets it.
     */
    static class StepInfo {
        private static final int FRAME_PLAIN = 0;
        private static final int FRAME_PROXY = 1;
        private static final int FRAME_ACCESSOR = 2;
        private static final int FRAME_MANAGED = 3;

        final int[] frames;
        int detail;

        public StepInfo(@NotNull ThreadReferenceProxy source) throws EvaluateException {
            frames = new int[source.frameCount()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = getFrameType(source.frame(i));
            }
        }

        /**
         * Tests run in the order proxy, accessor, managed, so a frame matching several tests gets
         * the first kind that matches.
         */
        static int getFrameType(final StackFrameProxy frame) throws EvaluateException {
            if (RebelDebugContextListener.isProxyFrame(frame)) {
                return FRAME_PROXY;
            } else if (RebelDebugContextListener.isAccessorFrame(frame)) {
                return FRAME_ACCESSOR;
            } else if (RebelDebugContextListener.isManagedFrame(frame)) {
                return FRAME_MANAGED;
            } else {
                return FRAME_PLAIN;
            }
        }

        /**
         * True when the stack has shrunk and the deepest popped frame in the snapshot was an
         * accessor. Example: 5 frames before and 3 now means old indices 0 and 1 were popped.
         * Index 5 - 3 - 1 = 1 is the frame that returned into the current top frame. This assumes
         * the lower frames are unchanged since the snapshot.
         */
        boolean isReturnedFromAccessor(ThreadReferenceProxy source) throws EvaluateException {
            int oldLength = frames.length;
            int newLength = source.frameCount();
            if (oldLength > newLength) {
                int frame = frames[oldLength - newLength - 1];
                if (frame == StepInfo.FRAME_ACCESSOR) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Snapshot per thread. Weak keys let entries go once a thread reference is collected, and the
     * synchronized wrapper serialises access from the listener callbacks.
     */
    private final Map<ThreadReference, StepInfo> threadSteps = Collections.synchronizedMap(new WeakHashMap<ThreadReference, StepInfo>());


    /**
     * Records the step kind only while it is still 0, so the follow-up steps this class issues
     * keep the kind of the first step. setStepInfo replaces the snapshot and so resets it.
     */
    private void handleStepStart(ThreadReferenceProxy source, int detail) {
        StepInfo step = getStepInfo(source);
        if (step.detail == 0) {
            step.detail = detail;
        }
    }

    private StepInfo getStepInfo(ThreadReferenceProxy source) {
        return threadSteps.get(source.getThreadReference());
    }

    /**
     * Reads DebugProcessImpl's private mySession field by reflection. If that fails, the error is
     * printed and no further step is taken, leaving the current snapshot in place.
     */
    private synchronized void handleStepEnd(ThreadReferenceProxy source, SuspendContext suspendContext) throws EvaluateException {
        DebuggerSession session;
        try {
            DebugProcessImpl debugProcess = (DebugProcessImpl) suspendContext.getDebugProcess();
            Field mySession = DebugProcessImpl.class.getDeclaredField("mySession");
            mySession.setAccessible(true);
            session = (DebuggerSession) mySession.get(debugProcess);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        handleStepping(source, suspendContext, session);
    }

    /**
     * Step over and step out share handling; a detail of 0 or any other value does nothing.
     */
    private void handleStepping(final ThreadReferenceProxy source, SuspendContext context, DebuggerSession session) throws EvaluateException {
        StackFrameProxy frame = source.frame(0);
        StepInfo step = getStepInfo(source);
        switch (step.detail) {
            case StepRequest.STEP_INTO:
                handleStepInto(source, context, session, frame);
                break;
            case StepRequest.STEP_OVER:
            case StepRequest.STEP_OUT:
                handleStepOut(source, context, session, frame, step);
                break;
        }
    }

    /**
     * A proxy or managed top frame is resolved by its marker line, and an accessor frame is
     * stepped into again. Otherwise, if findReturnFrame finds a frame, the session steps out on
     * the UI thread. If it finds none, the step is finished and a new snapshot is taken.
     */
    private void handleStepInto(final ThreadReferenceProxy source, SuspendContext suspendContext, final DebuggerSession session, StackFrameProxy frame) throws EvaluateException {
        if (isProxyFrame(frame) || isManagedFrame(frame)) {
            handleStepIntoProxyFrame(source, suspendContext, session, frame);
        } else if (isAccessorFrame(frame)) {
            stepInto(session, suspendContext);
        } else {
            frame = findReturnFrame(source);
            if (frame != null) {
                ApplicationManager.getApplication().invokeLater(new Runnable() {
                    public void run() {
                        session.stepOut();
                    }
                });
            } else {
                setStepInfo(source);
            }
        }
    }

    /**
     * For step over or out, two cases trigger another step out: landing in a proxy frame just
     * returned to from an accessor, or landing in an accessor frame. Any other stop ends the step
     * with a new snapshot.
     */
    private void handleStepOut(ThreadReferenceProxy source, SuspendContext context, DebuggerSession session, StackFrameProxy frame, StepInfo step) throws EvaluateException {
        if (isProxyFrame(frame)) {
            if (step.isReturnedFromAccessor(source)) {
                stepOut(session, context);
            } else {
                setStepInfo(source);
            }
        } else if (isAccessorFrame(frame)) {
            stepOut(session, context);
        } else {
            setStepInfo(source);
        }
    }

    /**
     * The location's line number works as a marker: the two marker lines ask for a further step
     * into or step over, and any other line ends the step.
     */
    private void handleStepIntoProxyFrame(ThreadReferenceProxy source, SuspendContext suspendContext, DebuggerSession session, StackFrameProxy frame) throws EvaluateException {
        Location location = frame.location();
        switch (location.lineNumber()) {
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
     * Unlike stepInto and stepOver, this does not register the thread as stepping through before
     * building the command.
     */
    private void stepOut(DebuggerSession session, SuspendContext context) {
        SuspendContextImpl suspendContext = (SuspendContextImpl) context;
        DebugProcessImpl debugProcess = suspendContext.getDebugProcess();
        DebugProcessImpl.ResumeCommand command = debugProcess.createStepOutCommand(suspendContext);
        proceed(session, debugProcess, command);
    }

    private void stepInto(DebuggerSession session, SuspendContext context) {
        SuspendContextImpl suspendContext = (SuspendContextImpl) context;

        boolean ignoreFilters = true;
        RequestHint.SmartStepFilter stepFilter = null;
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
     * Adds the thread to the session's private mySteppingThroughThreads set by reflection. The raw
     * cast assumes the field holds a Set, and any failure is only printed, so the step command is
     * still issued.
     */
    private void registerSteppingThroughThread(DebuggerSession session, ThreadReferenceProxyImpl thread) {
        try {
            Field steppingThreads = session.getClass().getDeclaredField("mySteppingThroughThreads");
            steppingThreads.setAccessible(true);
            ((Set) steppingThreads.get(session)).add(thread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs later on the UI thread. It first sets the session state with a debugger context built
     * from the session alone, then schedules the resume command on the manager thread, so the
     * state change always comes before the resume.
     */
    private void proceed(final DebuggerSession session, final DebugProcessImpl debugProcess, final DebugProcessImpl.ResumeCommand command) {
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            public synchronized void run() {
                DebuggerContextImpl debuggerContext = DebuggerContextImpl.createDebuggerContext(session, null, null, null);

                // session state and event codes as used by DebuggerSession
                session.getContextManager().setState(
                        debuggerContext,
                        5, 5, null);

                debugProcess.getManagerThread().schedule(command);
            }
        });
    }


    /**
     * Replaces any earlier snapshot for the thread, which also resets its step kind to 0.
     */
    private void setStepInfo(@NotNull ThreadReferenceProxy source) throws EvaluateException {
        threadSteps.put(source.getThreadReference(), new StepInfo(source));
    }

    /**
     * Searches from the top frame down for the first method named __jr_check__. Failing that, it
     * returns the top frame if its class is in the com.talnolio.javarebel package, else null.
     */
    private StackFrameProxy findReturnFrame(ThreadReferenceProxy source) throws EvaluateException {
        int frameCount = source.frameCount();
        for (int i = 0; i < frameCount; i++) {
            StackFrameProxy frame = source.frame(i);
            if (frame.location().method().name().equals("__jr_check__")) {
                return frame;
            }
        }
        StackFrameProxy frame = source.frame(0);
        if (RebelDebugContextListener.isRebelFrame(frame)) {
            return frame;
        }
        return null;
    }

    /**
     * JDI's fields() lists only the fields the type itself declares, so an inherited __JR_FIELDS__
     * does not count.
     */
    static boolean isProxyFrame(StackFrameProxy frame) throws EvaluateException {
        ReferenceType referenceType = frame.location().declaringType();
        for (final com.sun.jdi.Field field : referenceType.fields()) {
            if (field.name().equals("__JR_FIELDS__")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accessor and managed frames are told apart only by the $$A$ and $$M$ markers in the
     * declaring class name.
     */
    static boolean isAccessorFrame(StackFrameProxy frame) throws EvaluateException {
        return frame.location().declaringType().name().contains("$$A$");
    }

    static boolean isManagedFrame(StackFrameProxy frame) throws EvaluateException {
        return frame.location().declaringType().name().contains("$$M$");
    }

    static boolean isRebelFrame(StackFrameProxy frame) throws EvaluateException {
        return frame.location().declaringType().name().startsWith("com.talnolio.javarebel");
    }

}
