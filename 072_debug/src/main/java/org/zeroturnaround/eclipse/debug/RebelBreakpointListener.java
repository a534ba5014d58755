/*
 * Makes JDT line breakpoints and expression evaluation work in classes whose loaded form differs
 * from their source: generated nested types, extra synthetic fields and static frames that stand
 * in for instance methods. When a line breakpoint is added for a type carrying fields prefixed
 * "__JR_", requests are also created, reflectively, on its nested types whose names contain the
 * marker, and types named with "$$A$" are refused installation. On each hit, the evaluation engine
 * cached for the frame's project is replaced, in private maps of the debug target and the debug
 * plugin, by a dynamic proxy. That proxy rewrites the snippet and swaps in a proxy frame with a
 * different declaring type, static flag and line locations before calling the real engine.
 */
package org.zeroturnaround.eclipse.debug;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.debug.eval.EvaluationManager;
import org.eclipse.jdt.debug.eval.IAstEvaluationEngine;
import org.eclipse.jdt.debug.eval.ICompiledExpression;
import org.eclipse.jdt.debug.eval.IEvaluationListener;
import org.eclipse.jdt.internal.debug.core.JDIDebugPlugin;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaBreakpoint;
import org.eclipse.jdt.internal.debug.core.model.JDIClassType;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIReferenceType;
import org.zeroturnaround.eclipse.debug.types.IRebelClassType;
import org.zeroturnaround.eclipse.debug.types.IRebelEvaluationEngine;
import org.zeroturnaround.eclipse.debug.types.IRebelStackFrame;

/**
 * Holds no instance state (its only fields are constants), so all shared state lives in the JDT
 * objects it patches through reflection; failures are logged, not thrown.
 */
public class RebelBreakpointListener implements IJavaBreakpointListener {

  /**
   * Substring searched in type names: nested types containing it get extra requests, static frames
   * whose type contains it are rewritten, and it marks where the owning type's name ends.
   */
  private static final String MANAGED_CLASS_MARKER = "$$M$";
  
  /**
   * Typename installation attribute
   */
  protected static final String TYPE_NAME = "org.eclipse.jdt.debug.core.typeName"; //$NON-NLS-1$  

  public RebelBreakpointListener() {
  }

  /**
   * Works only once the breakpoint's type is loaded in the target; if no type is found yet,
   * nothing happens here.
   */
  public void addingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
    try {
      // An exact class-name comparison rather than instanceof, so subclasses of the line
      // breakpoint class are skipped as well.
      if (!"org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint".equals(breakpoint.getClass().getName())) {
        return;
      }
      String typeName = breakpoint.getTypeName();
      IJavaType[] types = target.getJavaTypes(typeName);
      if (types == null || types.length == 0) {
        return;
      }
      // When several loaded types share the name, for example under different class loaders, only
      // the first is examined.
      IJavaType type = types[0];
      if (!isRebelType(type)) {
        return;
      }
      Method createMethod = getCreateRequestMethod();
      if (createMethod != null) {
        createMethod.setAccessible(true);
        // The cast holds because isRebelType returned true, which it does only for
        // IJavaReferenceType; the JDI type is needed to list nested types.
        List<ReferenceType> classes = getUnderlyingReferenceType((IJavaReferenceType) type).nestedTypes();
        for (Iterator<ReferenceType> i = classes.iterator(); i.hasNext();) {
          ReferenceType t = i.next();
          if (t.name().indexOf(MANAGED_CLASS_MARKER) > -1) {
            try {
              // A failure for one nested type is logged and the loop goes on with the rest.
              createMethod.invoke(breakpoint, new Object[] {target, t});
            }
            catch (Exception e) {
              DebugPlugin.log(e);
            }
          }
        }
        try {
          // Runs only when createRequest was found; a missing field or refused access is logged
          // and the field keeps its value.
          Field f = JavaBreakpoint.class.getDeclaredField("fInstalledTypeName");
          f.setAccessible(true);
          f.set(breakpoint, null);
        }
        catch (Exception e) {
          DebugPlugin.log(e);
        }
      }
    }
    catch (CoreException e) {
      DebugPlugin.log(e);
    }
  }

  /**
   * Returns null when the private method is absent or access is denied; addingBreakpoint then
   * skips both the extra requests and the field reset.
   */
  private static Method getCreateRequestMethod() {
    Method createMethod = null;
    try {
      createMethod = JavaBreakpoint.class.getDeclaredMethod("createRequest", new Class[] { JDIDebugTarget.class, ReferenceType.class });
    }
    catch (SecurityException e) {
    }
    catch (NoSuchMethodException e) {
    }
    return createMethod;
  }

  public void breakpointHasCompilationErrors(IJavaLineBreakpoint breakpoint, Message[] errors) {
  }

  public void breakpointHasRuntimeException(IJavaLineBreakpoint breakpoint, DebugException exception) {
  }

  /**
   * The only work done on a hit is installing wrapped engines for the frame's project; once
   * installed, later lookups return the proxy, which already implements IRebelEvaluationEngine, so
   * it is not wrapped again.
   */
  public int breakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint) {
    try {
      IJavaStackFrame frame = (IJavaStackFrame) thread.getTopStackFrame();
      IJavaProject project = computeJavaProject(frame);
      if (project != null) {
        IJavaDebugTarget target = (IJavaDebugTarget) thread.getDebugTarget();
        prepareDebugTarget(target, project);
      }
    }
    catch (DebugException e) {
      DebugPlugin.log(e);
    }
    // 4 is DONT_CARE in IJavaBreakpointListener, so this listener never votes on whether the
    // thread suspends.
    return 4;
  }

  public void breakpointInstalled(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
  }

  public void breakpointRemoved(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
  }
  
  public int installingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint, IJavaType type) {
    try {
      // 2 is DONT_INSTALL: types whose name contains "$$A$" never receive the breakpoint; every
      // other case, including a failure to read the name, answers DONT_CARE.
      if (type.getName().indexOf("$$A$") > -1) {
        return 2;
      }
      return 4;
    }
    catch (DebugException e) {
      DebugPlugin.log(e);
      return 4;
    }
  }

  /**
   * Computes the java project this stack frame is contained in.
   * 
   * @param stackFrame stack frame for which to compute the java project
   * @return java project
   */
  private IJavaProject computeJavaProject(IJavaStackFrame stackFrame) {
    // Tries, in order, the source of the runtime type of `this`, the locator's element for the
    // frame, and an IJavaElement adapter, then maps the result to a Java project; null means
    // breakpointHit skips engine preparation.
    ILaunch launch = stackFrame.getLaunch();
    if (launch == null) {
      return null;
    }
    ISourceLocator locator = launch.getSourceLocator();
    if (locator == null)
      return null;

    Object sourceElement = null;
    try {
      // Static frames have no `this`, so they go straight to the locator's frame-based lookup.
      if (locator instanceof ISourceLookupDirector && !stackFrame.isStatic()) {
        IJavaObject thisObject = stackFrame.getThis();
        if (thisObject != null) {
          ISourceLookupDirector sourceLookupDirector = (ISourceLookupDirector) locator;
          IJavaType thisType = thisObject.getJavaType();
          if (thisType instanceof IJavaReferenceType) {
            IJavaReferenceType referenceType = (IJavaReferenceType) thisType;
            String[] sourcePaths = referenceType.getSourcePaths(null);
            if (sourcePaths != null && sourcePaths.length > 0) {
              // Only the first source path is tried; a null result falls through to the
              // frame-based lookup.
              sourceElement = sourceLookupDirector.getSourceElement(sourcePaths[0]);
            }
          }
        }
      }
    }
    catch (DebugException e) {
      DebugPlugin.log(e);
    }

    if (sourceElement == null) {
      sourceElement = locator.getSourceElement(stackFrame);
    }

    if (!(sourceElement instanceof IJavaElement)) {
      if (sourceElement instanceof IAdaptable) {
        Object element = ((IAdaptable) sourceElement).getAdapter(IJavaElement.class);
        if (element != null) {
          sourceElement = element;
        }
      }
    }

    if (sourceElement instanceof IJavaElement) {
      return ((IJavaElement) sourceElement).getJavaProject();
    }
    if (sourceElement instanceof IResource) {
      // JavaCore.create wraps any project, and exists() is false for a project that is not an open
      // Java project, so such resources yield null.
      IJavaProject project = JavaCore.create(((IResource) sourceElement).getProject());
      if (project.exists()) {
        return project;
      }
    }

    return null;
  }
  
  /**
   * Uses the target's cached engine for the project, or a new one, and stores a proxy around it in
   * the target's private fEngines map keyed by project.
   */
  private static void prepareDebugTarget(IJavaDebugTarget target, IJavaProject project) {

    IAstEvaluationEngine engine = getEvaluationEngine(target, project);
    if (engine == null) {
      engine = EvaluationManager.newAstEvaluationEngine(project, target);
    }

    if (!(engine instanceof IRebelEvaluationEngine)) {
      // try to replace entry in _JDIDebugTarget_.fEngines with a 
      // REBEL engine wrapper around the engine instance
      try {
	
        Field f = JDIDebugTarget.class.getDeclaredField("fEngines");
        // Needed so a fresh HashMap can be stored into the field and its value cast to Map.
        if (f.getType().isAssignableFrom(HashMap.class)) {
	  
          f.setAccessible(true);
          Map m = (Map) f.get(target);
          if (m == null) {
            m = new HashMap();
            f.set(target, m);
          }
          // Overwrites any earlier entry for this project, so later evaluations on this target get
          // the proxy.
          m.put(project, createEvaluationEngine(engine));
        }
      }
      catch (IllegalAccessException e) {
        DebugPlugin.logDebugMessage("Failed to replace evaluation engine.");
      }
      catch (NoSuchFieldException e) {
        DebugPlugin.logDebugMessage("Failed to replace evaluation engine.");
      }
      catch (Exception e) {
        DebugPlugin.log(e);
      }
    }
    
    // do the same thing in the plugin's evaluation engine manager
    
    prepareDebugTarget2(target, project);
  }
  
  /**
   * Same replacement in the plugin's engine manager, whose fTargetMap maps each target to a map
   * from project to engine; unlike the first method, a missing field returns silently without a
   * log.
   */
  private static void prepareDebugTarget2(IJavaDebugTarget target, IJavaProject project) {

    IAstEvaluationEngine engine = getEvaluationEngine2(target, project);
    if (engine == null) {
      engine = EvaluationManager.newAstEvaluationEngine(project, target);
    }

    if (!(engine instanceof IRebelEvaluationEngine)) {
      // try to replace entry in _JDIDebugPlugin_.fEvaluationEngineManager.fTargetMap with a 
      // REBEL engine wrapper around the engine instance
      try {
  
        Field f = JDIDebugPlugin.class.getDeclaredField("fEvaluationEngineManager");
        f.setAccessible(true);
        Object evalEngineManager = f.get(JDIDebugPlugin.getDefault());
        if (evalEngineManager != null) {
          f = evalEngineManager.getClass().getDeclaredField("fTargetMap");
          
          if (f.getType().isAssignableFrom(HashMap.class)) {
            f.setAccessible(true);
            Map targetMap = (Map)f.get(evalEngineManager);
            if (targetMap == null) {
              targetMap = new HashMap();
              f.set(evalEngineManager, targetMap);
            }
            // The per-target inner map is created on demand, so a target with no cached engines
            // yet still gets an entry.
            Map m = (Map) targetMap.get(target);
            if (m == null) {
              m = new HashMap();
              targetMap.put(target, m);
            }
  
            m.put(project, createEvaluationEngine(engine));
          }
        }
      }
      catch (IllegalAccessException e) {
        DebugPlugin.logDebugMessage("Failed to replace evaluation engine.");
        }
        catch (NoSuchFieldException e) {
          return;
        }
        catch (Exception e) {
        DebugPlugin.log(e);
      }
    }
    
  }
  
  private static IAstEvaluationEngine getEvaluationEngine(IJavaDebugTarget vm, IJavaProject project) {
    // Assumes the target is the JDI implementation; another implementation would fail the cast.
    return ((JDIDebugTarget) vm).getEvaluationEngine(project);
  }
  
  private static IAstEvaluationEngine getEvaluationEngine2(IJavaDebugTarget vm, IJavaProject project) {
    return JDIDebugPlugin.getDefault().getEvaluationEngine(project, vm);
  }

  private static IAstEvaluationEngine createEvaluationEngine(IAstEvaluationEngine engine) {
    // The proxy implements both interfaces, so the instanceof checks above see it as already
    // wrapped, while calls RebelEvaluationEngine does not declare reach the original engine.
    IRebelEvaluationEngine myEngine = new RebelEvaluationEngine(engine);
    InvocationHandler handler = new CustomInvocationHandler(myEngine, engine);
    return (IAstEvaluationEngine) Proxy.newProxyInstance(IRebelEvaluationEngine.class.getClassLoader(), new Class[] {IAstEvaluationEngine.class, IRebelEvaluationEngine.class}, handler);
  }

  /**
   * Routes each proxy call to the override object when that object's own class declares a method
   * with the same name and parameter types, otherwise to the fallback.
   */
  public static class CustomInvocationHandler implements InvocationHandler {

    private final Object target;
    private final Object fallbackTarget;

    public CustomInvocationHandler(Object target, Object fallbackTarget) {
      this.target = target;
      this.fallbackTarget = fallbackTarget;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        try {
          // getDeclaredMethod sees only methods declared in that exact class, not inherited ones;
          // for a RebelStackFrame, getReferenceType() and isStatic() match, while getLineNumber()
          // goes to the real frame.
          Method m = target.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
          return m.invoke(target, args);
        }
        catch (NoSuchMethodException e) {
          // do nothing -- this is ok
        }
        catch (InvocationTargetException e) {
          // Only a DebugException from the override propagates; any other failure is logged and
          // the same call is retried on the fallback.
          if (e.getCause() instanceof DebugException) {
            throw e.getCause();
          } else {
            DebugPlugin.log(e);
          }
        }
        // Invokes the interface method itself on the fallback; its InvocationTargetException is
        // unwrapped below so callers see the original exception.
        return method.invoke(fallbackTarget, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }

  }

  /**
   * Overrides evaluate and getCompiledExpression only; both look up the wrapped engine's public
   * methods once, in the constructor, and call them reflectively after adjusting the snippet and
   * frame.
   */
  private static class RebelEvaluationEngine implements IRebelEvaluationEngine {

    private final IAstEvaluationEngine target;
    private Method evaluateMethod;
    private Method getCompiledExpressionMmethod;

    public RebelEvaluationEngine(IAstEvaluationEngine target) {
      this.target = target;
      
      // look up the target methods reflectively
      try {
        // A lookup failure is logged and leaves the field null.
        evaluateMethod = target.getClass().getMethod("evaluate", new Class[] {String.class, IJavaStackFrame.class, IEvaluationListener.class, int.class, boolean.class});
      }
      catch (NoSuchMethodException e) {
        evaluateMethod = null;
        DebugPlugin.log(e);
      }
      
      try {
        getCompiledExpressionMmethod = target.getClass().getMethod("getCompiledExpression", new Class[] {String.class, IJavaStackFrame.class});
      }
      catch (NoSuchMethodException e) {
        getCompiledExpressionMmethod = null;
        DebugPlugin.log(e);
      }
    }

    public void evaluate(String snippet, IJavaStackFrame frame, IEvaluationListener listener, int evaluationDetail, boolean hitBreakpoints) throws DebugException {
      // fixExpression must run before fixStackFrame: it inspects the original frame's static flag
      // and `that` variable, and the replacement frame can report non-static, which would make
      // isRebelInstanceFrame answer false.
      if (isRebelFrame(frame)) {
        snippet = fixExpression(snippet, frame);
        frame = fixStackFrame(frame);
      }
      else {
        // Frames that fail isRebelFrame but whose declaring type carries "__JR_" fields get only
        // their line locations adjusted; the snippet is left as typed.
        IJavaType frameReferenceType = frame.getReferenceType();
        if (isRebelType(frameReferenceType)) {
          frame = fixStackFrameFastboot(frame);
        }
      }
      try {
        evaluateMethod.invoke(target, new Object[] {snippet, frame, listener, new Integer(evaluationDetail), hitBreakpoints});
      }
      catch (InvocationTargetException e) {
        if (e.getCause() instanceof DebugException) {
          throw (DebugException) e.getCause();
        }
        else {
          // Non-debug causes are rethrown as unchecked exceptions wrapping the cause alone.
          throw new RuntimeException(e.getCause());
        }
      }
      catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }

    public ICompiledExpression getCompiledExpression(String expression, IJavaStackFrame frame) throws DebugException {
      if (isRebelFrame(frame)) {
        expression = fixExpression(expression, frame);
        frame = fixStackFrame(frame);
      }
      else {
        IJavaType frameReferenceType = frame.getReferenceType();
        if (isRebelType(frameReferenceType)) {
          frame = fixStackFrameFastboot(frame);
        }
      }

      try {
        return (ICompiledExpression) getCompiledExpressionMmethod.invoke(target, new Object[] {expression, frame});
      }
      catch (InvocationTargetException e) {
        if (e.getCause() instanceof DebugException) {
          throw (DebugException) e.getCause();
        }
        else {
          // Here the whole InvocationTargetException is wrapped rather than its cause.
          throw new RuntimeException(e);
        }
      }
      catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }

  }

  /**
   * True only for a static frame whose declaring type name contains the marker; the same type in
   * an instance method gives false.
   */
  private static boolean isRebelFrame(IJavaStackFrame frame) throws DebugException {
    if (!frame.isStatic()) {
      return false;
    }
    IJavaReferenceType type = frame.getReferenceType();
    if (type.getName().indexOf(MANAGED_CLASS_MARKER) == -1) {
      return false;
    }
    return true;
  }
  
  /**
   * Any field name from getAllFieldNames starting with "__JR_" is enough; a type that is not a
   * reference type never qualifies.
   */
  private static boolean isRebelType(IJavaType type) throws DebugException {
    if (type instanceof IJavaReferenceType) {
      String[] names = ((IJavaReferenceType)type).getAllFieldNames();
      for (int i = 0; i < names.length; i++) {
        String s = names[i];
        if (s.startsWith("__JR_")) { // we think that this class is changed by JRebel
          return true;
        }
      }
      return false;
    }
    else {
      return false;
    }
  }

  /**
   * True when a static frame has a variable named "that" and the frame's type name begins with
   * that variable's type name plus the marker: for "p.Foo" and "p.Foo$$M$x" true, for "p.Bar$$M$x"
   * false.
   */
  private static boolean isRebelInstanceFrame(IJavaStackFrame frame) throws DebugException {
    if (!frame.isStatic()) {
      return false;
    }
    IVariable that = findThat(frame.getVariables());
    if (that == null) {
      return false;
    }
    IJavaReferenceType type = frame.getReferenceType();
    if (!type.getName().startsWith(that.getReferenceTypeName() + MANAGED_CLASS_MARKER)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the first variable named "that", or null when none exists.
   */
  private static IVariable findThat(IVariable[] variables) throws DebugException {
    for (int i = 0; i < variables.length; i++) {
      IVariable v = variables[i];
      if ("that".equals(v.getName())) {
        return v;
      }
    }
    return null;
  }

  /**
   * The replacement frame's type is the owning class chosen by getRebelFrameReferenceType, but its
   * line locations come from the frame's own declaring type, and it reports non-static whenever a
   * matching `that` exists.
   */
  private static IJavaStackFrame fixStackFrame(IJavaStackFrame frame) throws DebugException {
    boolean isStatic = !isRebelInstanceFrame(frame);
    ReferenceType frameUnderlyingType = getUnderlyingReferenceType(frame.getReferenceType());
    ReferenceType underlyingType = getRebelFrameReferenceType(frame);
    List locations = null;
    try {
      // Missing debug information leaves locations null and sends control to the fallback below.
      locations = frameUnderlyingType.allLineLocations();
    }
    catch (AbsentInformationException e) {
    }
    if (locations == null || locations.isEmpty() || ((Location) locations.get(0)).lineNumber() == 50001) {
      try {
        locations = frameUnderlyingType.locationsOfLine(frame.getLineNumber());
      }
      catch (AbsentInformationException e) {
      }
    }
    // The cast assumes the chosen owning type is a class, not an interface.
    ClassType classType = createClassType((ClassType) underlyingType, locations);
    return createStackFrame(frame, new JDIClassType((JDIDebugTarget) frame.getDebugTarget(), classType), isStatic);
  }
  
  /**
   * Keeps the declaring type and static flag and only replaces line locations, and only under the
   * same fallback condition as fixStackFrame; otherwise the original frame is returned unchanged.
   */
  private static IJavaStackFrame fixStackFrameFastboot(IJavaStackFrame frame) throws DebugException {
    ReferenceType frameUnderlyingType = getUnderlyingReferenceType(frame.getReferenceType());
    List locations = null;
    try {
      locations = frameUnderlyingType.allLineLocations();
    }
    catch (AbsentInformationException e) {
    }
    if (locations == null || locations.isEmpty() || ((Location) locations.get(0)).lineNumber() == 50001) {
      try {
        locations = frameUnderlyingType.locationsOfLine(frame.getLineNumber());
      }
      catch (AbsentInformationException e) {
      }
      ClassType classType = createClassType((ClassType) frameUnderlyingType, locations);
      return createStackFrame(frame, new JDIClassType((JDIDebugTarget) frame.getDebugTarget(), classType), frame.isStatic());
    }
    return frame;
  }

  private static ReferenceType getRebelFrameReferenceType(IJavaStackFrame frame) throws DebugException {
    boolean isStatic = !isRebelInstanceFrame(frame);
    ReferenceType frameUnderlyingType = getUnderlyingReferenceType(frame.getReferenceType());
    ReferenceType underlyingType = null;
    
    // Callers reach this only after isRebelFrame, so the marker is present and the cut is valid:
    // "p.Foo$$M$x" becomes "p.Foo", and if that type is not loaded, the frame's own type is used.
    if (isStatic) {
      String s = frameUnderlyingType.name();
      int i = s.indexOf(MANAGED_CLASS_MARKER);
      s = s.substring(0, i);
      IJavaType[] types = ((IJavaDebugTarget)frame.getDebugTarget()).getJavaTypes(s);
      if (types == null || types.length < 1) {
      	underlyingType = frameUnderlyingType;
      }
      else {
        underlyingType = getUnderlyingReferenceType((IJavaReferenceType)types[0]);
      }
    }
    else {
      IVariable that = findThat(frame.getVariables());
      // In instance scope the runtime class of the `that` value is used, which may be a subclass
      // of the static owner.
      IJavaObject thatObject = (IJavaObject) that.getValue();
      underlyingType = getUnderlyingReferenceType((IJavaReferenceType) thatObject.getJavaType());
    }
    return (underlyingType != null ? underlyingType : frameUnderlyingType);
  }
  
  private static ReferenceType getUnderlyingReferenceType(IJavaReferenceType type) {
    // Assumes the JDI implementation; the JDI type is needed for nested types, fields, methods and
    // line locations.
    return (ReferenceType) ((JDIReferenceType) type).getUnderlyingType();
  }
  
  private static IJavaStackFrame createStackFrame(IJavaStackFrame frame, IJavaReferenceType referenceType, boolean isStatic) {
    IRebelStackFrame myFrame = new RebelStackFrame(referenceType, isStatic);
    InvocationHandler handler = new CustomInvocationHandler(myFrame, frame);
    // The proxy implements only IJavaStackFrame, so only getReferenceType and isStatic change;
    // variables, line number and `this` still come from the real frame.
    return (IJavaStackFrame) Proxy.newProxyInstance(IRebelStackFrame.class.getClassLoader(), new Class[] {IJavaStackFrame.class}, handler);
  }
  
  private static ClassType createClassType(ClassType type, List locations) {
    IRebelClassType myType = new RebelClassType(locations);
    InvocationHandler handler = new CustomInvocationHandler(myType, type);
    // Only allLineLocations is overridden; name, fields and methods still come from the real
    // ClassType, and the list given may be null.
    return (ClassType) Proxy.newProxyInstance(IRebelClassType.class.getClassLoader(), new Class[] {ClassType.class}, handler);
  }
  
  /**
   * Supplies the two frame answers that differ from the real frame; it is reached only through a
   * proxy.
   */
  private static class RebelStackFrame implements IRebelStackFrame {
    
    private final IJavaReferenceType referenceType;
    private final boolean isStatic;

    public RebelStackFrame(IJavaReferenceType referenceType, boolean isStatic) {
      this.referenceType = referenceType;
      this.isStatic = isStatic;
    }
    
    public IJavaReferenceType getReferenceType() throws DebugException {
      return referenceType;
    }

    public boolean isStatic() throws DebugException {
      return isStatic;
    }

  }

  /**
   * Holds the chosen location list returned instead of the real type's allLineLocations.
   */
  private static class RebelClassType implements IRebelClassType {
    
    private final List allLocations;

    public RebelClassType(List locations) {
      allLocations = locations;
    }

    public List allLineLocations() throws AbsentInformationException {
      return allLocations;
    }
    
    
  }

  /**
   * Gathers names visible in the frame and hands them, with the superclass name, to
   * ExpressionUtils.fixExpression; an IllegalArgumentException from it leaves the snippet as
   * typed.
   */
  private static String fixExpression(String expression, IJavaStackFrame frame) throws DebugException {
    Set localNames = getLocalVariableNames(frame);
    Set fields = new HashSet();
    Set methods = new HashSet();
    // The default is always replaced, since both branches assign the superclass name.
    String superTypeName = "java.lang.Object";
    boolean isStatic = !isRebelInstanceFrame(frame);
    if (isStatic) {
      // static scope
      IJavaClassType superType = ((IJavaClassType) frame.getReferenceType()).getSuperclass();
      superTypeName = getDotName(superType.getName());
    }
    else {
      // instance scope
      IVariable that = findThat(frame.getVariables());
      IJavaObject o = (IJavaObject) that.getValue();
      IJavaClassType type = (IJavaClassType) o.getJavaType();
      IJavaClassType superType = type.getSuperclass();
      superTypeName = getDotName(superType.getName());

      // Instance field and method names come from the runtime class of `that`, not from the
      // frame's declaring type.
      ReferenceType referenceType = getUnderlyingReferenceType(type);
      fields = getFieldNames(referenceType);
      methods = getMethodNames(referenceType);
    }
    try {
      String out = ExpressionUtils.fixExpression(expression, localNames, fields, methods, superTypeName);
      expression = out;
    }
    catch (IllegalArgumentException e) {
    }
    return expression;
  }

  private static Set getLocalVariableNames(IJavaStackFrame frame) throws DebugException {
    // Names only; a set collapses locals that share a name.
    Set localNames = new HashSet();
    IJavaVariable[] localVariables = frame.getLocalVariables();
    for (int i = 0; i < localVariables.length; i++) {
      IJavaVariable v = localVariables[i];
      localNames.add(v.getName());
    }
    return localNames;
  }

  private static Set getFieldNames(ReferenceType type) {
    Set names = new HashSet();
    // allFields also returns inherited fields; static ones are excluded, so only names reachable
    // through an instance are kept.
    List l = type.allFields();
    for (int i = 0; i < l.size(); i++) {
      com.sun.jdi.Field f = (com.sun.jdi.Field) l.get(i);
      if (!f.isStatic()) {
        String name = f.name();
        names.add(name);
      }
    }
    return names;
  }

  private static Set getMethodNames(ReferenceType type) {
    Set names = new HashSet();
    // allMethods includes inherited methods; overloads collapse to one name, and static methods
    // are excluded.
    List l = type.allMethods();
    for (int i = 0; i < l.size(); i++) {
      com.sun.jdi.Method m = (com.sun.jdi.Method) l.get(i);
      if (!m.isStatic()) {
        String name = m.name();
        names.add(name);
      }
    }
    return names;
  }

  private static String getDotName(String typeName) {
    // Turns a binary nested name into source form: "p.Outer$Inner" becomes "p.Outer.Inner".
    return typeName.replace('$', '.');
  }
}
