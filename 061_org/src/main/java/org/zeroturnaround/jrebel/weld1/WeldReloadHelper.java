/*
 * Per-thread holder for changed class names: getChangedClasses sees only the set stored by
 * setChangedClasses on the same thread, otherwise null.
 */
package org.zeroturnaround.jrebel.weld1;

import java.util.Set;

public class WeldReloadHelper {

  private static final ThreadLocal<Set<String>> changedClasses = new ThreadLocal<Set<String>>();

  public static void setChangedClasses( Set<String> changedClassNames ) {
    changedClasses.set( changedClassNames );
  }

  public static Set<String> getChangedClasses() {
    return changedClasses.get();
  }

}
