/*
 * Supplies debugger class filters for the two package patterns, building them once and returning
 * them as a list on each call.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.ui.classFilter.ClassFilter;
import com.intellij.ui.classFilter.DebuggerClassFilterProvider;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NonNls;

/**
 * Supplies debugger class filters for every class under the org.zeroturnaround and
 * com.talnolio packages.
 */
public class JRebelDebuggerClassFilterProvider implements DebuggerClassFilterProvider {
  @NonNls private static final String[] PROHIBITED_CLASS_PATTERNS = new String[]{"org.zeroturnaround.*", "com.talnolio.*"};
  /**
   * Each pattern becomes one ClassFilter; the empty array only fixes the result's array type.
   */
  private static final ClassFilter[] FILTERS = ContainerUtil.map(PROHIBITED_CLASS_PATTERNS, new Function<String, ClassFilter>() {
    public ClassFilter fun(String s) {
      return new ClassFilter(s);
    }
  }, new ClassFilter[0]);


  /**
   * The list is backed by the static array, so every call returns the same filter objects.
   */
  public List<ClassFilter> getFilters() {
    return Arrays.asList(FILTERS);
  }
}
