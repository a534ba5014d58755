/*
 * Path filter for Oc4jEarDir copies. A relative name is dropped (mapped to null) when its first
 * path segment is an excluded module name, and is otherwise passed through unchanged; for example,
 * with web excluded, web/index.jsp gives null and lib/a.jar stays.
 */
package com.talnolio.javarebel;

import java.util.Set;

class ModuleNameFilter implements NameMapper {
  private final Set excludedNames;
  private final Oc4jEarDir owner;

  ModuleNameFilter(Oc4jEarDir owner, Set excludedNames) {
    super();
    this.owner = owner;
    this.excludedNames = excludedNames;
  }

  public String map(String name) {
    String n = StringUtils.substringBefore(name, "/");
    if (excludedNames.contains(n)) {
      return null;
    }
    return name;
  }
}
