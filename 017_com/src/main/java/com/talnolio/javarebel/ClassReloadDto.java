/*
 * Carries a reloaded class's slash-separated name, its dotted form, the URL it was reloaded from
 * and the loaded Class object.
 */
package com.talnolio.javarebel;

import java.net.URL;

/**
 * Information about a reloaded class.
 */
public class ClassReloadDto {

  private String className;
  public String slashClassName;
  public URL reloadedFromUrl;
  public Class clazz;

  public String toString() {
    return StringReplacer.format("ClassReloadDto[slashClassName='%s'; reloadedFromUrl='%s'; class='%s']", new Object[]{getClassName(), reloadedFromUrl.toString(), clazz});
  }

  public String getClassName() {
    return className;
  }

  public static ClassReloadDto create(String slashClassName, URL reloadedFrom) {
    ClassReloadDto result = new ClassReloadDto();
    result.slashClassName = slashClassName;
    // The dotted name is derived once here, e.g. "a/b/C" becomes "a.b.C"; a null slash name leaves
    // className null.
    result.className = slashClassName == null ? null : slashClassName.replace('/', '.');
    result.reloadedFromUrl = reloadedFrom;
    return result;
  }
}
