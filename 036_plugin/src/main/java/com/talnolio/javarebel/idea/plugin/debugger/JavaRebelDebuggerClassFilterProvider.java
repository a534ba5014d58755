/*
 * Supplies debugger class filters for two package patterns. They are returned unless the settings
 * flag is explicitly false.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.ui.classFilter.ClassFilter;
import com.intellij.ui.classFilter.DebuggerClassFilterProvider;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;

public class JavaRebelDebuggerClassFilterProvider implements DebuggerClassFilterProvider {

	@NonNls
	private static final String[] PROHIBITED_CLASS_PATTERNS = new String[]{"org.zeroturnaround.*", "com.talnolio.*"};

	/**
	 * The filter objects are built once from the patterns and shared by every call.
	 */
	private static final ClassFilter[] FITERS = ContainerUtil.map(PROHIBITED_CLASS_PATTERNS, new Function<String, ClassFilter>() {

		public ClassFilter fun(String pattern) {
			return new ClassFilter(pattern);
		}
	}, new ClassFilter[0]);

	/**
	 * Returns a new list on each call. Missing settings or a null flag count as enabled, so the
	 * filters are returned. An explicit false gives an empty list.
	 */
	public List<ClassFilter> getFilters() {
		JavaRebelDebuggerSettings settings = JavaRebelDebuggerSettings.getInstance();
		Boolean enabled = settings == null ? null : settings.DEBUG_DISABLE_SPECIFIC_JAVAREBEL_METHODS;
		ArrayList<ClassFilter> result = new ArrayList<ClassFilter>();
		if (enabled != null && !enabled) {
			return result;
		}

		result.addAll(Arrays.asList(FITERS));
		return result;
	}

}
