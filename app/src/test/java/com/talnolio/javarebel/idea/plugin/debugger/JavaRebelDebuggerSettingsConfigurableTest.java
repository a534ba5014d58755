package com.talnolio.javarebel.idea.plugin.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intellij.openapi.options.Configurable;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;

import org.junit.Test;

/**
 * The debugger settings page of the plug-in: it shows the stored settings, and a box the user
 * clears is stored on apply.
 */
public class JavaRebelDebuggerSettingsConfigurableTest {

  @Test
  public void clearedBoxIsStoredOnApplyAndShownAgainOnReset() throws Exception {
    JavaRebelDebuggerSettings settings = new JavaRebelDebuggerSettings();
    Configurable page = settings.createConfigurable();
    assertEquals("JRebel", page.getDisplayName());
    JCheckBox breakpoints = box(page.createComponent(), "Keep breakpoints in reloaded classes");
    assertTrue(breakpoints.isSelected());

    breakpoints.doClick();
    assertTrue(page.isModified());
    page.apply();
    assertFalse(settings.DEBUG_ENABLE_BREAKPOINTS);
    assertTrue(settings.DEBUG_ENABLE_JAVAREBEL_EXPRESSIONS);
    assertFalse(page.isModified());

    settings.DEBUG_ENABLE_BREAKPOINTS = true;
    page.reset();
    assertTrue(breakpoints.isSelected());
  }

  private static JCheckBox box(Container panel, String text) {
    for (Component component : panel.getComponents()) {
      if (component instanceof JCheckBox && text.equals(((JCheckBox) component).getText())) {
        return (JCheckBox) component;
      }
    }
    throw new AssertionError("no box " + text);
  }
}
