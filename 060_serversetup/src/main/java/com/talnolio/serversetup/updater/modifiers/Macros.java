package com.talnolio.serversetup.updater.modifiers;

/**
 * A placeholder of a script template, written ${NAME}, and the text that replaces it.
 */
public class Macros {

  private final String name;
  private final String value;

  public Macros(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String replaceIn(String text) {
    return text.replace("${" + name + "}", value);
  }
}
