/*
 * Hooks the IDE debugger through reflection. activate installs a JDeveloper-specific Configuration
 * and replaces the JDI virtual machine manager singleton with a JRWrapper-wrapped one. The
 * configuration's removeCacedData callback empties the class caches held by the VM of the active
 * debugging process. Any exception in either path is logged and swallowed rather than thrown to
 * the caller.
 */
package com.talnolio.jrebel.debugger;

import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DebuggerSupport {

	private static final Log log = Log.getInstance(DebuggerSupport.class);

	public static void activate() {
		// The configuration is set outside the try, so it stays installed even if the reflective
		// steps below fail.
		Configuration.setInstance(new JDeveloperDebuggerCongiguration());
		try {
			// Going through the public JDI Bootstrap first makes sure the manager exists before
			// its implementation class is touched directly.
			Class<?> bootstrap = Class.forName("com.sun.jdi.Bootstrap");
			Method bm = bootstrap.getDeclaredMethod("virtualMachineManager");
			bm.invoke(null);

			Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");

			Method m = c.getDeclaredMethod("virtualMachineManager");
			Object vmm = m.invoke(null);

			// Overwrites the private static vmm field, so later lookups of the manager return the
			// wrapped object.
			Field f = c.getDeclaredField("vmm");
			f.setAccessible(true);
			f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Walks from JDebugger.getInstance to the active debugging process and then to its VM, and
	 * empties three class lookup collections on that VM. If any step returns null, the next
	 * reflective call throws, and the error is logged.
	 */
	private static void __removeCacedData() {
		try {
			Class<?> jdebuggerClass = Class.forName("oracle.jdevimpl.runner.debug.JDebugger");
			Object debugger = invoke(jdebuggerClass, "getInstance", null);
			Object debuggingProcess = invoke(debugger.getClass(), "getActiveDebuggingProcess", debugger);
			Object vm = invoke(debuggingProcess.getClass(), "getVM", debuggingProcess);

			{
				Field classesByReferenceTypeField = vm.getClass().getDeclaredField("classesByReferenceType");
				classesByReferenceTypeField.setAccessible(true);
				Map classesByReferenceType = (Map) classesByReferenceTypeField.get(vm);
				classesByReferenceType.clear();
			}
			{
				Field classesField = vm.getClass().getDeclaredField("classes");
				classesField.setAccessible(true);
				List classes = (List) classesField.get(vm);
				classes.clear();
			}
			{
				Field classesByNameField = vm.getClass().getDeclaredField("classesByName");
				classesByNameField.setAccessible(true);
				Map classesByName = (Map) classesByNameField.get(vm);
				classesByName.clear();
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Calls a declared no-argument method after making it accessible. Pass null as the target for
	 * static methods, as the getInstance call does.
	 */
	private static Object invoke(Class c, String name, Object o) throws Exception {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	private static class JDeveloperDebuggerCongiguration extends Configuration {

		public JDeveloperDebuggerCongiguration() {
		}

		@Override
		public String ideIdentification() {
			return "JDeveloper 11.1.2.0 or newer";
		}

		public boolean mustResumeDebuggerThread() {
			return true;
		}

		@Override
		public boolean pumpEvents() {
			return true;
		}

		@Override
		public boolean hideRebelClasses() {
			return false;
		}

		@Override
		public void removeCacedData() {
			__removeCacedData();
		}

		@Override
		public File getUserHomeDir() {
			return JRebelCommon.getUserHomeDir();
		}

		@Override
		public boolean preventSteppingToRebelCode() {
			// Stepping into rebel code is prevented unless rebel.ide.step_into_rebel_code is set
			// to true. With the default of false, prevention is on.
			return !JRebelConfiguration.getDefault().getBoolean("rebel.ide.step_into_rebel_code", false);
		}
	}

}
