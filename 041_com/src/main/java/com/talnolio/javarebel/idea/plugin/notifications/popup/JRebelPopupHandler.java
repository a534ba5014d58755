package com.talnolio.javarebel.idea.plugin.notifications.popup;

import com.intellij.openapi.ui.popup.Balloon;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;

/**
 * Builds the balloon for one popup type of a balloon factory.
 */
public interface JRebelPopupHandler {

  Balloon handle(PopupData data);
}
