/*
 * Lets Eclipse JDT breakpoints and expression evaluation work in classes whose runtime form
 * differs from their source. When a line breakpoint is added to a type with a field starting with
 * "__JR_", createRequest is called through reflection for each nested type whose name contains
 * "$$M$". Installation into types named with "$$A$" is refused. On every breakpoint hit, the
 * frame's Java project is found, and a proxy evaluation engine is written into private JDT engine
 * maps. That proxy rewrites the expression, substitutes proxy frames and class types, and then
 * delegates to the original engine.
 */
package org.zeroturnaround.eclipse32.debug;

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
import org.eclipse.jdt.internal.debug.core.model.JDIClassType;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.core.model.JDIReferenceType;
import org.zeroturnaround.eclipse32.debug.types.IRebelClassType;
import org.zeroturnaround.eclipse32.debug.types.IRebelEvaluationEngine;
import org.zeroturnaround.eclipse32.debug.types.IRebelStackFrame;
import org.zeroturnaround.eclipse.debug.ExpressionUtils;

/**
 * Only addingBreakpoint, breakpointHit and installingBreakpoint do any work; the other listener
 * callbacks are empty.
 */
public class RebelBreakpointListener implements IJavaBreakpointListener {
	/**
	 * Marker substring for managed type names. It is matched with indexOf, and in
	 * getRebelFrameReferenceType the text before it is taken as the original class name.
	 */
	private static final String MANAGED_CLASS_MARKER = "$$M$";

	protected static final String TYPE_NAME = "org.eclipse.jdt.debug.core.typeName";

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#addingBreakpoint(org.eclipse.jdt.debug.core.IJavaDebugTarget, org.eclipse.jdt.debug.core.IJavaBreakpoint)
	 */
	public void addingBreakpoint(IJavaDebugTarget vm, IJavaBreakpoint breakpoint) {
		try {
			// The exact class name is compared, so subclasses of the JDT line breakpoint do not
			// match and are left alone.
			if (!"org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint".equals(breakpoint.getClass().getName())) {
				return;
			}
			String typeName = breakpoint.getTypeName();
			// An empty or null result means the type is not loaded in the VM yet, and nothing is
			// done. When several loaders hold the type, only the first match is examined.
			IJavaType[] types = vm.getJavaTypes(typeName);
			if (types == null || types.length == 0) {
				return;
			}
			IJavaType type = types[0];
			if (!isRebelType(type)) {
				return;
			}

			// Null when the JDT method cannot be found, in which case no extra requests are made.
			Method createMethod = getCreateRequestMethod();
			if (createMethod != null) {
				// Every nested type reported by JDI is scanned. For example, with type Foo, a
				// nested Foo$$M$1 contains the marker and gets a request from the same breakpoint.
				List classes = getUnderlyingReferenceType((IJavaReferenceType)type).nestedTypes();
				for (Iterator i = classes.iterator(); i.hasNext();) {
					ReferenceType t = (ReferenceType)i.next();
					if (t.name().indexOf(MANAGED_CLASS_MARKER) > -1) {
						try {
							// setAccessible lets the reflective call go through even when
							// createRequest is not public.
							createMethod.setAccessible(true);
							createMethod.invoke(breakpoint, vm, t);
						}
						catch (Exception e) {
							DebugPlugin.log(e);
						}
					}
				}
			}
		}
		catch (CoreException e) {
			DebugPlugin.log(e);
		}
	}

	/**
	 * These Class caches are null until first needed. Each is then set inline through the x !=
	 * null ? x : (x = classForName(...)) pattern and reused afterwards.
	 */
	static Class stringClass;

	static Class iJavaStackFrameClass;

	static Class iEvaluationListenerClass;

	static Class javaBreakpointClass;

	static Class jdiDebugTargetClass;

	static Class referenceTypeClass;

	static Class iJavaElementClass;

	static Class hashMapClass;

	static Class jdiDebugPluginClass;

	static Class iRebelEvaluationEngineClass;

	static Class iAstEvaluationEngineClass;

	static Class iRebelStackFrameClass;

	static Class iRebelClassTypeClass;

	static Class classTypeClass;

	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 */
	private static Class classForName(String name) {
		try {
			// Converting the checked exception into an Error lets each lookup sit inside an
			// expression without its own try block.
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * gets org.eclipse.jdt.internal.debug.core.breakpoints.JavaBreakpoint#createRequest(JDIDebugTarget, ReferenceType) method
	 * or returns null when failed.
	 */
	private static Method getCreateRequestMethod() {
		try {
			// getDeclaredMethod only sees methods declared on JavaBreakpoint itself, not inherited
			// ones. A missing method or a security refusal yields null, but a missing class raises
			// NoClassDefFoundError instead.
			Class breakpointClass = javaBreakpointClass;
			if (breakpointClass == null) {
				breakpointClass = classForName("org.eclipse.jdt.internal.debug.core.breakpoints.JavaBreakpoint");
				javaBreakpointClass = breakpointClass;
			}
			return breakpointClass.getDeclaredMethod("createRequest", new Class[] {

				jdiDebugTargetClass != null ? jdiDebugTargetClass
						: (jdiDebugTargetClass =

							classForName("org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget")),
				referenceTypeClass != null ? referenceTypeClass
						: (referenceTypeClass =

							classForName("com.sun.jdi.ReferenceType")) });
		}
		catch (SecurityException e) {
		}
		catch (NoSuchMethodException e) {
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#breakpointHasCompilationErrors(org.eclipse.jdt.debug.core.IJavaLineBreakpoint, org.eclipse.jdt.core.dom.Message[])
	 */
	public void breakpointHasCompilationErrors(IJavaLineBreakpoint breakpoint, Message[] errors) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#breakpointHasRuntimeException(org.eclipse.jdt.debug.core.IJavaLineBreakpoint, org.eclipse.debug.core.DebugException)
	 */
	public void breakpointHasRuntimeException(IJavaLineBreakpoint breakpoint, DebugException exception) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#breakpointHit(org.eclipse.jdt.debug.core.IJavaThread, org.eclipse.jdt.debug.core.IJavaBreakpoint)
	 */
	public int breakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint) {
		try {
			// The top frame decides which project's engine is prepared. This runs on every hit,
			// but prepareDebugTarget skips the wrapping once an engine is already a proxy.
			IJavaStackFrame frame = (IJavaStackFrame)thread.getTopStackFrame();
			IJavaProject project = computeJavaProject(frame);
			if (project != null) {
				IJavaDebugTarget target = (IJavaDebugTarget)thread.getDebugTarget();
				prepareDebugTarget(target, project);
			}
		}
		catch (DebugException e) {
			DebugPlugin.log(e);
		}
		// DONT_CARE leaves the decision to suspend to the breakpoint itself and to other
		// listeners.
		return IJavaBreakpointListener.DONT_CARE;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#breakpointInstalled(org.eclipse.jdt.debug.core.IJavaDebugTarget, org.eclipse.jdt.debug.core.IJavaBreakpoint)
	 */
	public void breakpointInstalled(IJavaDebugTarget vm, IJavaBreakpoint breakpoint) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#breakpointRemoved(org.eclipse.jdt.debug.core.IJavaDebugTarget, org.eclipse.jdt.debug.core.IJavaBreakpoint)
	 */
	public void breakpointRemoved(IJavaDebugTarget vm, IJavaBreakpoint breakpoint) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#installingBreakpoint(org.eclipse.jdt.debug.core.IJavaDebugTarget, org.eclipse.jdt.debug.core.IJavaBreakpoint, org.eclipse.jdt.debug.core.IJavaType)
	 */
	public int installingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint, IJavaType type) {
		try {
			// A type whose name contains $$A$ never receives this breakpoint. Every other type
			// gets the default decision, including when reading the name fails.
			if (type.getName().indexOf("$$A$") > -1) {
				return IJavaBreakpointListener.DONT_INSTALL;
			}
		}
		catch (DebugException e) {
			DebugPlugin.log(e);
		}
		return IJavaBreakpointListener.DONT_CARE;
	}

	/**
	 * Returns the Java project associated with the given stack frame or <code>null</code> if none.
	 * @param frame the frame to calculate the corresponding java project for
	 * @return the corresponding java project for the given frame or <code>null</code>
	 */
	private IJavaProject computeJavaProject(IJavaStackFrame frame) {
		ILaunch launch = frame.getLaunch();
		if (launch == null) {
			return null;
		}
		ISourceLocator locator = launch.getSourceLocator();
		if (locator == null) {
			return null;
		}

		Object srcElement = null;
		try {
			// Only a source lookup director can map a source path. Static frames skip this step
			// because they have no this object.
			if (locator instanceof ISourceLookupDirector && !frame.isStatic()) {
				// First check the actual frame type.
				IJavaType frameType = frame.getThis().getJavaType();
				if (frameType instanceof IJavaReferenceType) {
					// A null stratum asks for the default one. Only the first path is looked up,
					// for example org/foo/Bar.java.
					String[] srcPaths = ((IJavaReferenceType)frameType).getSourcePaths(null);
					if (srcPaths != null && srcPaths.length > 0) {
						srcElement = ((ISourceLookupDirector)locator).getSourceElement(srcPaths[0]);
					}
				}
			}
		}
		catch (DebugException e) {
			DebugPlugin.log(e);
		}
		// Falls back to the locator's own lookup for the frame when the runtime type gave no
		// source element.
		if (srcElement == null) {
			srcElement = locator.getSourceElement(frame);
		}
		// Elements that are only adaptable are asked for an IJavaElement adapter. A null adapter
		// leaves srcElement unchanged.
		if (!(srcElement instanceof IJavaElement) && srcElement instanceof IAdaptable) {
			IAdaptable element = (IAdaptable)srcElement;
			Object adaptable = element.getAdapter(iJavaElementClass != null ? iJavaElementClass
					: (iJavaElementClass =

						classForName("org.eclipse.jdt.core.IJavaElement")));
			if (adaptable != null) {
				srcElement = adaptable;
			}
		}
		if (srcElement instanceof IJavaElement) {
			return ((IJavaElement)srcElement).getJavaProject();
		}
		if (srcElement instanceof IResource) {
			// JavaCore.create returns a handle even for a non-Java project, which is why exists()
			// is checked before it is returned.
			IJavaProject jp = JavaCore.create(((IResource)srcElement).getProject());
			if (jp.exists()) {
				return jp;
			}
		}
		return null;
	}

	/**
	 * This method finds out existing evaluation engine using reflection and eventually replaces it with our own evaluation engine.
	 */
	private static void prepareDebugTarget(IJavaDebugTarget target, IJavaProject project) {
		// Takes the engine the target already holds for the project. If there is none, a new
		// engine is built so that there is something to wrap.
		IAstEvaluationEngine engine = getEvaluationEngine(target, project);
		if (engine == null) {
			engine = EvaluationManager.newAstEvaluationEngine(project, target);
		}
		// The proxy from createEvaluationEngine implements IRebelEvaluationEngine, so an engine
		// already wrapped is left as is. The plugin-level map is still handled below in either
		// case.
		if (!(engine instanceof IRebelEvaluationEngine)) {
			try {
				Field f = (jdiDebugTargetClass != null ? jdiDebugTargetClass
						: (jdiDebugTargetClass =

							classForName("org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget"))).getDeclaredField("fEngines");
				// The private fEngines field is only written when it can hold a HashMap. A null
				// field is replaced with a new map so the put below has a target.
				if (f.getType().isAssignableFrom(hashMapClass != null ? hashMapClass
						: (hashMapClass =

							classForName("java.util.HashMap")))) {
					f.setAccessible(true);
					Map m = (Map)f.get(target);
					if (m == null) {
						m = new HashMap();
						f.set(target, m);
					}
					// Replaces any existing entry for the project with a proxy around the engine
					// found above. Calls the proxy does not take over therefore still reach that
					// engine.
					m.put(project, createEvaluationEngine(engine));
				}
			}
			catch (IllegalAccessException | NoSuchFieldException e) {
				// Reflection access problems are only logged as debug messages, and other errors
				// are logged in full. Either way, prepareDebugTarget2 still runs afterwards.
				DebugPlugin.logDebugMessage("Failed to replace evaluation engine.");
			}
			catch (Exception e) {
				DebugPlugin.log(e);
			}
		}
		prepareDebugTarget2(target, project);
	}

	private static void prepareDebugTarget2(IJavaDebugTarget target, IJavaProject project) {
		// Same replacement as prepareDebugTarget, applied to the engine manager kept by
		// JDIDebugPlugin. Its fTargetMap maps each debug target to a map from project to engine.
		IAstEvaluationEngine engine = getEvaluationEngine2(target, project);
		if (engine == null) {
			engine = EvaluationManager.newAstEvaluationEngine(project, target);
		}
		if (!(engine instanceof IRebelEvaluationEngine)) {
			try {
				Field f;
				f = (jdiDebugPluginClass != null ? jdiDebugPluginClass : (jdiDebugPluginClass =

				classForName("org.eclipse.jdt.internal.debug.core.JDIDebugPlugin"))).getDeclaredField("fEvaluationEngineManager");
				f.setAccessible(true);
				Object evalEngineManager = f.get(JDIDebugPlugin.getDefault());
				// With no manager yet there is nothing to patch, so the method returns.
				if (evalEngineManager == null) {
					return;
				}
				f = evalEngineManager.getClass().getDeclaredField("fTargetMap");
				if (f.getType().isAssignableFrom(hashMapClass != null ? hashMapClass
						: (hashMapClass =

						classForName("java.util.HashMap")))) {
					f.setAccessible(true);
					Map targetMap = (Map)f.get(evalEngineManager);
					if (targetMap == null) {
						targetMap = new HashMap();
						f.set(evalEngineManager, targetMap);
					}
					// Creates this target's inner project map on first use.
					Map m = (Map)targetMap.get(target);
					if (m == null) {
						m = new HashMap();
						targetMap.put(target, m);
					}
					m.put(project, createEvaluationEngine(engine));
				}
			}
			catch (IllegalAccessException e) {
				// Here a missing field is ignored silently, while the access failure above is
				// logged as a debug message.
				DebugPlugin.logDebugMessage("Failed to replace evaluation engine.");
			}
			catch (NoSuchFieldException e) {
			}
			catch (Exception e) {
				DebugPlugin.log(e);
			}
		}
	}

	private static IAstEvaluationEngine getEvaluationEngine(IJavaDebugTarget vm, IJavaProject project) {
		// Both lookups cast to the JDT implementation JDIDebugTarget, so they require the target
		// to be of that type.
		return ((JDIDebugTarget)vm).getEvaluationEngine(project);
	}

	private static IAstEvaluationEngine getEvaluationEngine2(IJavaDebugTarget vm, IJavaProject project) {
		return JDIDebugPlugin.getDefault().getEvaluationEngine(project, (JDIDebugTarget)vm);
	}

	private static IAstEvaluationEngine createEvaluationEngine(IAstEvaluationEngine engine) {
		// Calls on the proxy go first to a RebelEvaluationEngine wrapping the original engine, and
		// otherwise to the original itself. The IRebelEvaluationEngine interface is what lets
		// prepareDebugTarget recognise an engine it has already wrapped.
		final Object target = new RebelEvaluationEngine(engine);
		final Object fallbackTarget = engine;

		InvocationHandler handler = new CustomInvocationHandler(target, fallbackTarget);

		// The loader of IRebelEvaluationEngine must see both listed interfaces, or the proxy class
		// cannot be defined.
		return (IAstEvaluationEngine)Proxy.newProxyInstance(

		(iRebelEvaluationEngineClass != null ? iRebelEvaluationEngineClass
				: (iRebelEvaluationEngineClass =

					classForName("org.zeroturnaround.eclipse32.debug.types.IRebelEvaluationEngine"))).getClassLoader(),
				new Class[] {

				(iAstEvaluationEngineClass != null ? iAstEvaluationEngineClass
						: (iAstEvaluationEngineClass =

							classForName("org.eclipse.jdt.debug.eval.IAstEvaluationEngine"))),
						(iRebelEvaluationEngineClass != null ? iRebelEvaluationEngineClass
								: (iRebelEvaluationEngineClass =

									classForName("org.zeroturnaround.eclipse32.debug.types.IRebelEvaluationEngine"))) }, handler);
	}

	/**
	 * This invocation handler makes all calls go to target first.
	 * If there is no such method in target or an exception happens,
	 * control is passed to fallbackTarget.
	 */
	private static class CustomInvocationHandler implements InvocationHandler {
		private Object target;

		private Object fallbackTarget;

		public CustomInvocationHandler(Object target, Object fallbackTarget) {
			this.target = target;
			this.fallbackTarget = fallbackTarget;
		}

		public Object invoke(Object proxy,
							 Method method,
							 Object[] args) throws Throwable {
			try {
				try {
					// Only methods declared directly on the target's class are found by name and
					// parameter types. For example, evaluate goes to RebelEvaluationEngine, while
					// getJavaProject(), not declared there, falls through to the original engine.
					Method m = target.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
					return m.invoke(target, args);
				}
				catch (NoSuchMethodException e) {
				}
				catch (InvocationTargetException e) {
					// A DebugException from the target is rethrown unchanged, without trying the
					// fallback. Any other failure is logged, and the same call with the same
					// arguments is then made on the fallback.
					if (e.getCause() instanceof DebugException) {
						// quietly refer the exception to caller.
						throw e.getCause();
					}

					DebugPlugin.log(e);
				}
				// Failed to handle via target object, fallback to other
				// implementation.
				return method.invoke(fallbackTarget, args);
			}
			catch (InvocationTargetException e) {
				// Unwraps exceptions thrown by the fallback, so callers see the original exception
				// type rather than the reflective wrapper.
				throw e.getCause();
			}
		}
	}

	/**
	 * This class takes care of replacing stack frame and class type
	 * of managed classes.
	 */
	private static class RebelEvaluationEngine implements IRebelEvaluationEngine {
		// IAstEvaluationEngine or something with the same method evaluate
		private IAstEvaluationEngine target;

		// evaluate method in target engine
		private Method evaluateMethod;

		// getCompiledExpression method in target engine
		private Method getCompiledExpressionMmethod;

		public RebelEvaluationEngine(IAstEvaluationEngine target) {
			this.target = target;
			try {
				// Both methods are looked up once, by public signature, on the wrapped engine's
				// class. A missing one is logged and left null.
				evaluateMethod = target.getClass().getMethod("evaluate",
						new Class[] {

								(stringClass != null ? stringClass : (stringClass =

									classForName("java.lang.String"))),
								(iJavaStackFrameClass != null ? iJavaStackFrameClass
										: (iJavaStackFrameClass =

											classForName("org.eclipse.jdt.debug.core.IJavaStackFrame"))),
								(iEvaluationListenerClass != null ? iEvaluationListenerClass
										: (iEvaluationListenerClass =

											classForName("org.eclipse.jdt.debug.eval.IEvaluationListener"))), Integer.TYPE, Boolean.TYPE });
			}
			catch (NoSuchMethodException e) {
				evaluateMethod = null;
				DebugPlugin.log(e);
			}
			try {
				getCompiledExpressionMmethod = target.getClass().getMethod("getCompiledExpression",
						new Class[] {

								(stringClass != null ? stringClass : (stringClass =

									classForName("java.lang.String"))),
								(iJavaStackFrameClass != null ? iJavaStackFrameClass
										: (iJavaStackFrameClass =

											classForName("org.eclipse.jdt.debug.core.IJavaStackFrame"))) });
			}
			catch (NoSuchMethodException e) {
				getCompiledExpressionMmethod = null;
				DebugPlugin.log(e);
			}
		}

		public void evaluate(String snippet,
							 IJavaStackFrame frame,
							 IEvaluationListener listener,
							 int evaluationDetail,
							 boolean hitBreakpoints) throws DebugException {
			// A static frame in a $$M$ type gets both its expression and its frame rewritten. A
			// frame in a type with __JR_ fields only gets its line locations repaired. Other
			// frames pass through unchanged.
			if (isRebelFrame(frame)) {
				// The snippet must be rewritten before the frame is replaced, because
				// fixExpression reads the original frame's variables and type.
				snippet = fixExpression(snippet, frame);
				frame = fixStackFrame(frame);
			}
			else if (isRebelType(frame.getReferenceType())) {
				frame = fixStackFrameFastboot(frame);
			}
			try {
				// The int and boolean are boxed by hand for the reflective call.
				evaluateMethod.invoke(target, new Object[] { snippet, frame, listener, new Integer(evaluationDetail),
						hitBreakpoints ? Boolean.TRUE : Boolean.FALSE });
			}
			catch (InvocationTargetException e) {
				// A DebugException reaches the caller unchanged. Other causes become a
				// RuntimeException, which the proxy handler logs before retrying evaluate on the
				// original engine with the unmodified snippet and frame.
				if (e.getCause() instanceof DebugException) {
					throw (DebugException)e.getCause();
				}
				throw new RuntimeException(e.getCause());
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
			else if (isRebelType(frame.getReferenceType())) {
				frame = fixStackFrameFastboot(frame);
			}
			try {
				// Same routing as evaluate. The wrapped engine compiles the rewritten expression
				// against the substituted frame.
				return (ICompiledExpression)getCompiledExpressionMmethod.invoke(target, new Object[] { expression, frame });
			}
			catch (InvocationTargetException e) {
				if (e.getCause() instanceof DebugException) {
					throw (DebugException)e.getCause();
				}
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns true if this stack frame is a managed frame.
	 * 
	 * @return true if managed, false otherwise
	 */
	private static boolean isRebelFrame(IJavaStackFrame frame) throws DebugException {
		// Only static frames are checked here. Instance state in such frames is reached through a
		// variable named that, as isRebelInstanceFrame shows.
		if (frame.isStatic()) {
			IJavaReferenceType type = frame.getReferenceType();
			if (type.getName().indexOf(MANAGED_CLASS_MARKER) > -1) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRebelType(IJavaType type) throws DebugException {
		if (type instanceof IJavaReferenceType) {
			// A single field whose name starts with __JR_ is enough to mark the type. Primitive
			// types never match.
			String[] fieldNames = ((IJavaReferenceType) type).getAllFieldNames();

			for (int j = 0; j < fieldNames.length; j++) {
				if (fieldNames[j].startsWith("__JR_")) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isRebelInstanceFrame(IJavaStackFrame frame) throws DebugException {
		if (frame.isStatic()) {
			// For example, a static frame in com.x.Foo$$M$1 with a variable that declared as
			// com.x.Foo matches, because the type name starts with com.x.Foo$$M$. Without a that
			// variable the frame counts as static.
			IVariable v = findThat(frame.getVariables());
			if (v == null) {
				return false; // there can be no instance, no instance frame
			}
			IJavaReferenceType type = frame.getReferenceType();
			if (type.getName().startsWith(v.getReferenceTypeName() + MANAGED_CLASS_MARKER)) {
				return true;
			}
		}
		return false;
	}

	private static IVariable findThat(IVariable[] allVariables) throws DebugException {
		for (int i = 0; i < allVariables.length; i++) {
			IVariable v = allVariables[i];
			// The first variable named exactly that is returned, or null when none exists.
			if ("that".equals(v.getName())) {
				return v;
			}
		}
		return null;
	}

	private static IJavaStackFrame fixStackFrame(IJavaStackFrame frame) throws DebugException {
		// The result is a proxy frame whose reference type is the class resolved by
		// getRebelFrameReferenceType. Its line locations come from the managed frame's own type.
		boolean isStatic = !isRebelInstanceFrame(frame);
		ReferenceType frameUnderlyingType = getUnderlyingReferenceType(frame.getReferenceType());
		ReferenceType underlyingType = getRebelFrameReferenceType(frame);
		List locations = null;
		try {
			locations = frameUnderlyingType.allLineLocations();
		}
		catch (AbsentInformationException e) {
		}
		// If the managed type has no line information, an empty list, or a first location numbered
		// 50001, only the locations of the frame's current line are used. A failure there leaves
		// the previous value, which may be null.
		if (locations == null || locations.isEmpty() || ((Location)locations.get(0)).lineNumber() == 50001) {
			try {
				locations = frameUnderlyingType.locationsOfLine(frame.getLineNumber());
			}
			catch (AbsentInformationException e) {
			}
		}
		ClassType ct = createClassType((ClassType)underlyingType, locations);
		// isStatic follows the presence of a that variable rather than the frame's own flag, so a
		// frame with that reports non-static.
		return createStackFrame(frame, new JDIClassType((JDIDebugTarget)frame.getDebugTarget(), ct), isStatic);
	}

	private static IJavaStackFrame fixStackFrameFastboot(IJavaStackFrame frame) throws DebugException {
		// Unlike fixStackFrame, the frame's own type is kept. A proxy is only built when line
		// information is missing, empty or starts at 50001; otherwise the same frame object is
		// returned.
		ReferenceType frameUnderlyingType = getUnderlyingReferenceType(frame.getReferenceType());
		List locations = null;
		try {
			locations = frameUnderlyingType.allLineLocations();
		}
		catch (AbsentInformationException e) {
		}
		if (locations == null || locations.isEmpty() || ((Location)locations.get(0)).lineNumber() == 50001) {
			try {
				locations = frameUnderlyingType.locationsOfLine(frame.getLineNumber());
			}
			catch (AbsentInformationException e) {
			}
			ClassType ct = createClassType((ClassType)frameUnderlyingType, locations);
			return createStackFrame(frame, new JDIClassType((JDIDebugTarget)frame.getDebugTarget(), ct), frame.isStatic());
		}
		else {
			return frame;
		}
	}

	private static ReferenceType getRebelFrameReferenceType(IJavaStackFrame frame) throws DebugException {
		// Static case: the name is cut at the first $$M$, so com.x.Foo$$M$1 becomes com.x.Foo, and
		// the first loaded type with that name is used. If none is loaded, the frame's own type is
		// kept. Instance case: the runtime class of the that object is used, which can be a
		// subclass of the declared type.
		boolean isStatic = !isRebelInstanceFrame(frame);
		ReferenceType frameUnderlyingType = getUnderlyingReferenceType(frame.getReferenceType());
		ReferenceType underlyingType = null;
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
			IJavaObject thatObject = (IJavaObject)that.getValue();
			underlyingType = getUnderlyingReferenceType((IJavaReferenceType)thatObject.getJavaType());
		}
		return underlyingType != null ? underlyingType : frameUnderlyingType;
	}

	private static ReferenceType getUnderlyingReferenceType(IJavaReferenceType type) {
		// Reaches the JDI type behind the JDT wrapper; the cast requires the JDT implementation
		// class.
		return (ReferenceType)((JDIReferenceType)type).getUnderlyingType();
	}

	private static IJavaStackFrame createStackFrame(final IJavaStackFrame frame, final IJavaReferenceType referenceType, boolean isStatic) {
		// Only getReferenceType and isStatic, the two methods RebelStackFrame declares, are
		// replaced. Every other frame call reaches the real frame. The proxy lists only
		// IJavaStackFrame, so it is not an IRebelStackFrame to instanceof checks.
		final Object myFrame = new RebelStackFrame(referenceType, isStatic);

		InvocationHandler handler = new CustomInvocationHandler(myFrame, frame);

		return (IJavaStackFrame)Proxy.newProxyInstance(

		(iRebelStackFrameClass != null ? iRebelStackFrameClass
				: (iRebelStackFrameClass =

					classForName("org.zeroturnaround.eclipse32.debug.types.IRebelStackFrame"))).getClassLoader(),
				new Class[] { (iJavaStackFrameClass != null ? iJavaStackFrameClass
						: (iJavaStackFrameClass =

							classForName("org.eclipse.jdt.debug.core.IJavaStackFrame"))) }, handler);
	}

	/**
	 * Holds the two values the proxy frame answers itself.
	 */
	private static class RebelStackFrame implements IRebelStackFrame {
		private IJavaReferenceType referenceType;

		private boolean isStatic;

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

	private static ClassType createClassType(final ClassType type, final List locations) {
		// Wraps a JDI ClassType so that allLineLocations returns the given list, while other JDI
		// calls reach the real type. A null list is returned as null instead of raising
		// AbsentInformationException.
		final Object myType = new RebelClassType(locations);

		InvocationHandler handler = new CustomInvocationHandler(myType, type);

		return (ClassType)Proxy.newProxyInstance(

		(iRebelClassTypeClass != null ? iRebelClassTypeClass
				: (iRebelClassTypeClass =

					classForName("org.zeroturnaround.eclipse32.debug.types.IRebelClassType"))).getClassLoader(),
				new Class[] { (classTypeClass != null ? classTypeClass
						: (classTypeClass =

							classForName("com.sun.jdi.ClassType"))) }, handler);
	}

	/**
	 * Supplies the substituted line locations for the proxy class type.
	 */
	private static class RebelClassType implements IRebelClassType {
		private List allLocations;

		public RebelClassType(List locations) {
			allLocations = locations;
		}

		public List allLineLocations() throws AbsentInformationException {
			return allLocations;
		}
	}

	/**
	 * Rewrites the expression so that it can be evaluated in a managed frame,
	 * using the frame's local variables and, for instance frames, the fields
	 * and methods of the instance.
	 */
	private static String fixExpression(String expression, IJavaStackFrame frame) throws DebugException {
		// Gathers what ExpressionUtils.fixExpression needs: the names of local variables and the
		// dotted superclass name. For instance frames it also gathers the non-static field and
		// method names of the that object's runtime class; static frames pass empty sets for
		// these.
		Set localNames = getLocalVariableNames(frame);
		Set fields = new HashSet();
		Set methods = new HashSet();
		String superTypeName = "java.lang.Object";
		boolean isStatic = !isRebelInstanceFrame(frame);
		if (isStatic) {
			IJavaClassType type = (IJavaClassType)frame.getReferenceType();
			IJavaClassType superType = type.getSuperclass();
			// In the static case this is the superclass of the managed type itself.
			superTypeName = getDotName(superType.getName());
		}
		else {
			IVariable that = findThat(frame.getVariables());
			IJavaObject o = (IJavaObject)that.getValue();
			IJavaClassType type = (IJavaClassType)o.getJavaType();
			IJavaClassType superType = type.getSuperclass();
			superTypeName = getDotName(superType.getName());

			ReferenceType rt = getUnderlyingReferenceType(type);
			fields = getFieldNames(rt);
			methods = getMethodNames(rt);
		}
		try {
			expression = ExpressionUtils.fixExpression(expression, localNames, fields, methods, superTypeName);
		}
		catch (IllegalArgumentException e) {
			// the expression could not be rewritten; the original is returned
			// so that evaluating it reports the error.
		}
		return expression;
	}

	private static Set getLocalVariableNames(IJavaStackFrame frame) throws DebugException {
		Set localNames = new HashSet();

		// Only locals are collected; a name appearing in more than one scope is kept once by the
		// set.
		IJavaVariable[] localVariables = frame.getLocalVariables();
		for (int i = 0; i < localVariables.length; i++) {
			IJavaVariable var = localVariables[i];
			localNames.add(var.getName());
		}
		return localNames;
	}

	private static Set getFieldNames(ReferenceType t) {
		Set names = new HashSet();
		// allFields includes inherited fields. Static ones are left out, so only members reachable
		// through the instance are listed.
		List l = t.allFields();
		for (int i = 0; i < l.size(); i++) {
			com.sun.jdi.Field f = (com.sun.jdi.Field)l.get(i);
			if (!f.isStatic()) {
				String name = f.name();
				names.add(name);
			}
		}
		return names;
	}

	private static Set getMethodNames(ReferenceType t) {
		Set names = new HashSet();
		// allMethods includes inherited methods. Overloads collapse to one name, and static
		// methods are skipped.
		List l = t.allMethods();
		for (int i = 0; i < l.size(); i++) {
			com.sun.jdi.Method m = (com.sun.jdi.Method)l.get(i);
			if (!m.isStatic()) {
				String name = m.name();
				names.add(name);
			}
		}
		return names;
	}

	private static String getDotName(String typeName) {
		// For example, com.x.Outer$Inner becomes com.x.Outer.Inner, and every $ in the name is
		// replaced.
		return typeName.replace('$', '.');
	}
}
