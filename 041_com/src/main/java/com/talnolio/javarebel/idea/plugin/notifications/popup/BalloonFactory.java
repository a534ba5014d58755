package com.talnolio.javarebel.idea.plugin.notifications.popup;

import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.ui.popup.Balloon;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;

/**
 * Makes the balloon of a non-standard popup; an application component that registers itself with
 * PopupManager when initialised.
 */
public interface BalloonFactory extends ApplicationComponent {

  Balloon make(PopupData data);
}
