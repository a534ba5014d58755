/*
 * Maps a class name to the name ReloadSupport.stripMarker returns for it, or to null when none.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.NameRemapper;

public class NameMapper extends NameRemapper {

  public static final NameRemapper instance = new NameMapper();

  @Override
  public String map(String origClassName) {
    String marker = ReloadSupport.stripMarker(origClassName);
    if (marker != null) {
      return marker;
    }
    return null;
  }
}
