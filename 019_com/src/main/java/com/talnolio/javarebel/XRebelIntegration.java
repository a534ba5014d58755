package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.ToolbarIntegration;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class XRebelIntegration implements ToolbarIntegration {

  public static final String NAME = "XRebel";

  static final Logger LOG = LoggerFactory.getLogger(NAME);

  // vvv Exception tracking
  private static ExceptionTracker exceptionTracker;
  /**
   * Null unless parameter capture is on. The pushFrame and popFrame hooks dereference it, so they
   * may only run in code instrumented by doInitialize, which only happens when capture is on.
   */
  private static ThreadLocal<CallFrame> callStacks;
  static {
    // Decided once when the class loads. Later property changes have no effect.
    if (isEnabled()) {
      exceptionTracker = new ExceptionTracker();
      if (isParameterCapture()) {
        callStacks = new ThreadLocal<CallFrame>();
      } else {
        callStacks = null;
      }
    } else {
      exceptionTracker = null;
      callStacks = null;
    }

  }
  // ^^^ Exception tracking

  @Override
  public void doInitialize() {

    // Without parameter capture no class gets call hooks.
    if (!isParameterCapture()) {
      return;
    }
    TransformerFactory tf = new ToolbarTransformerFactory(this);
    ToolbarBytecodeProcessor tbp = new ToolbarBytecodeProcessor(this, tf);
    IntegrationFactory.getInstance().addIntegrationProcessor(tbp, false);

  }

  public void addBoottimeInstrumenters(Map<Class<?>, ClassBytecodeProcessor> instrumenters) {
    if (!isEnabled()) {
      return;
    }
    try {
      ClassBytecodeProcessor cbp = instrumenters.get(Throwable.class);
      // Only a missing or Javassist processor is wrapped. Any other existing processor for
      // Throwable is left in place.
      if (cbp == null || cbp instanceof JavassistClassBytecodeProcessor) {
        instrumenters.put(Throwable.class, new StackTraceRecordingProcessor((JavassistClassBytecodeProcessor) cbp));
      }
    } catch (Exception e) {
      LOG.error("Adding CBP failed: " + e.getMessage(), e);
    }
  }

  private static boolean isEnabled() {
    return !AgentTitleCheck.isLrAgent()
            && PluginManager.isPluginEnabled("toolbar_plugin");
  }

  private static boolean isParameterCapture() {
    return isEnabled()
            && ConfigProperties.getSettings().getBoolean("rebel.toolbar_exception_parameters");
  }

  // Pushes a frame for a call on a named owner class
  public static void pushFrame(String owner, String method, Object[] args) {
    callStacks.set(new CallFrame(owner, method, args, callStacks.get()));
  }

  // Pushes a frame for a call without arguments on the given receiver
  public static void pushFrame(Object receiver, String method) {
    callStacks.set(new CallFrame(receiver, method, callStacks.get()));
  }

  // Pushes a frame for a call with arguments on the given receiver
  public static void pushFrame(Object receiver, String method, Object[] args) {
    callStacks.set(new CallFrame(receiver, method, args, callStacks.get()));
  }

  // Pops the current call frame
  public static void popFrame() {
    // Each popFrame must pair with an earlier pushFrame on the same thread. An unmatched popFrame
    // fails on a null frame.
    callStacks.set(callStacks.get().getParent());
  }

  public void record(Throwable ex) {
    // Exceptions of the agent's own classes are not recorded.
    if (ex.getClass().getName().startsWith("com.talnolio") || ex.getClass().getName().startsWith("org.zeroturnaround")) {
      return;
    }
    // With capture off, the exception is still recorded, just without frames.
    if (callStacks != null) {
      exceptionTracker.associateCallStack(ex, callStacks.get());
    } else {
      exceptionTracker.associateCallStack(ex, null);
    }
  }

  /**
   * record and register assume exceptionTracker exists, which requires isEnabled to have been true
   * at class load.
   */
  public void register(Throwable ex) {
    exceptionTracker.addException(ex);
  }

}
