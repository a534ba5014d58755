package com.talnolio.javarebel;

public class ViewClassFilter extends AbstractClassFilter {

  @Override
  public boolean matchesName(String name) {
    return name.contains("$$$view");
  }

  @Override
  public boolean isExcluded(String classname) {
    // A matching class counts as excluded unless ReentryGuard2 reports it active.
    return !ReentryGuard2.isActive(classname);
  }
}
