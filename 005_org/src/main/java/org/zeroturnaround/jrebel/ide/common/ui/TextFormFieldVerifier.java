package org.zeroturnaround.jrebel.ide.common.ui;

/**
 * Checks the text of a form field: it must not be empty or only blanks. Subclasses add their own
 * rules on top.
 */
public class TextFormFieldVerifier {

  public boolean isValid(String text) {
    return text != null && text.trim().length() > 0;
  }
}
