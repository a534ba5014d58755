// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.classFilter.DebuggerClassFilterProvider (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui.classFilter;

import java.util.List;

public interface DebuggerClassFilterProvider {
  List<ClassFilter> getFilters();
}
