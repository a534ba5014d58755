package org.zeroturnaround.jrebel.ide.common.ui;

public class EmailFormFieldVerifier extends TextFormFieldVerifier {

  @Override
  public boolean isValid(String text) {
    if (!super.isValid(text))
      return false;

    return text.contains("@") && text.charAt(0) != '@' && text.contains(".") && !text.endsWith(".");
  }

}
