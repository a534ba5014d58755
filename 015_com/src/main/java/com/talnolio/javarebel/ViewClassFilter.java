package com.talnolio.javarebel;

/** 
 * <p>
 * Class filter for generated view classes whose names contain <code>$$$view</code>.
 * </p>
 * 
 */
public class ViewClassFilter extends AbstractClassFilter {

  @Override
  public boolean matches2(ClassLoader loader, String name) {
    return name.lastIndexOf("$$$view") > -1;
  }

  @Override
  public boolean matchesName(String name) {
    // A name currently present in ThreadLocalStringSet doesn't match.
    return !ThreadLocalStringSet.isPresent(name);
  }

}
