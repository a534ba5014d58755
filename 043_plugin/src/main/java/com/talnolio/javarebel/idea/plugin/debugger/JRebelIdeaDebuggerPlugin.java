/*
 * At IDE startup, installs the IntelliJ JDI configuration and then replaces the JDK's static
 * VirtualMachineManager instance with one returned by the wrapper, so later debugger sessions use
 * the wrapped manager.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.openapi.components.ApplicationComponent;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelIdeaDebuggerPlugin implements ApplicationComponent {

	private static final Log log = Log.getInstance(JRebelIdeaDebuggerPlugin.class);

	public void initComponent() {
		Configuration.setInstance(new IdeaDebuggerIntegrationConfiguration());
		try {
			// replace the JDI VirtualMachineManager singleton with a wrapped one
			Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
			Method m = c.getDeclaredMethod("virtualMachineManager");
			// The static accessor is invoked with a null target and returns the current manager
			// instance, which is what gets wrapped.
			Object vmm = m.invoke(null);
			Field f = c.getDeclaredField("vmm");
			// Access checks are lifted so a non-public static field can be written.
			f.setAccessible(true);
			f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
		} catch (Exception e) {
			// Any reflection failure only logs; the configuration set above stays installed and
			// the original manager is kept.
			log.error("Problem while initiating debugger component", e);
		}
	}

	public void disposeComponent() {}

	@NonNls
	@NotNull
	public String getComponentName() {
		return "JRebelIdeaDebuggerPlugin";
	}
}
