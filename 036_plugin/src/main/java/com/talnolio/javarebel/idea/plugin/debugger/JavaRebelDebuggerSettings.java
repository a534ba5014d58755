/*
 * Keeps three Boolean debugger flags at application level in javarebel.xml and offers them as a
 * debugger settings page. getState hands back this instance so that its public fields are saved,
 * and loadState copies a loaded bean's values into it. Readers in the other classes get the shared
 * instance through getInstance.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.Configurable;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.xdebugger.settings.XDebuggerSettings;

import org.jetbrains.annotations.NotNull;

@State(
		name = "JavaRebelDebuggerSettings",
		storages = {
		@Storage(
				id = "javarebel_debugger",
				file = "$APP_CONFIG$/javarebel.xml")})
public class JavaRebelDebuggerSettings extends XDebuggerSettings<JavaRebelDebuggerSettings> {

	// Every flag starts as true, so a missing entry in the stored file leaves the feature on.
	public Boolean DEBUG_DISABLE_SPECIFIC_JAVAREBEL_METHODS = true;

	public Boolean DEBUG_ENABLE_JAVAREBEL_EXPRESSIONS = true;

	public Boolean DEBUG_ENABLE_BREAKPOINTS = true;

	public JavaRebelDebuggerSettings() {
		super("javarebel_debugger");
	}

	@NotNull
	public Configurable createConfigurable() {
		return new JavaRebelDebuggerSettingsConfigurable(this);
	}

	@Override
	public JavaRebelDebuggerSettings getState() {
		return this;
	}

	// Copies values into the existing instance instead of replacing it, so code holding the
	// instance sees the loaded flags.
	public void loadState(JavaRebelDebuggerSettings state) {
		XmlSerializerUtil.copyBean(state, this);
	}

	public static JavaRebelDebuggerSettings getInstance() {
		return getInstance(JavaRebelDebuggerSettings.class);
	}
}
