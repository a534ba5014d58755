/*
 * Builds a notification balloon from popup data by wrapping it in an IdeaBalloon, setting a fixed
 * 32x32 icon, and returning the built Balloon.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.ui.popup.Balloon;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;

public class PromotionalHandler implements JRebelPopupHandler {
  /**
   * Each call creates a new IdeaBalloon, and the handler keeps no fields between calls.
   */
  public Balloon handle(PopupData data) {
    IdeaBalloon ideaBalloon = new IdeaBalloon(data);
    ideaBalloon.setIcon(JRebelIcons.ZT_32x32);

    return ideaBalloon.balloon();
  }
}
