package org.zeroturnaround.jrebel.ide.common.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

/**
 * The text field that shows a hint while empty.
 */
public class WatermarkTextFieldTest {

  @Test
  public void typedTextStaysWhenStyleChanges() {
    WatermarkTextField field = new WatermarkTextField();
    field.setHint("hint");
    field.setText("abc");
    field.setForeground(Color.blue);
    assertEquals("abc", field.getText());
  }
}
