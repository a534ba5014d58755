package com.talnolio.javarebel;

public class IdentityHelper {

  /**
   * Cuts the part between "$$M$" and a following "$$Lambda" out of the name and registers the result as an alias.
   */
  public static String fixLambdaName(Class<?> clazz, String name) {
    int start = name.indexOf("$$M$");
    if (start == -1) {
      return name;
    }

    int markPos = name.indexOf("$$Lambda");
    // Only the first "$$Lambda" counts; if it comes before the marker, the name is returned
    // unchanged and no alias is added.
    if (markPos == -1 || markPos < start) {
      return name;
    }
    // For example, "Foo$$M$bar$$Lambda$3" becomes "Foo$$Lambda$3".
    String newName = name.substring(0, start) + name.substring(markPos);

    ReloadFacade.addClassAlias(clazz, newName);
    return newName;
  }

  public static int hash(Object obj) {
    return System.identityHashCode(obj);
  }

  /**
   * Reference identity, consistent with hash above.
   */
  public static boolean eq(Object a, Object b) {
    return a == b;
  }

  public static boolean arrayEq(Object[] a1, Object[] a2) {
    if (a1 == a2) return true;
    if (a1 == null || a2 == null || a1.length != a2.length) {
      return false;
    }

    for (int i = 0; i < a1.length; i++) {
      // Elements are compared by reference, not equals.
      if (a1[i] != a2[i]) {
        return false;
      }
    }
    return true;
  }
}
