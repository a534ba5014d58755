package com.talnolio.javarebel.idea.plugin.notifications.popup;

import com.intellij.openapi.ui.popup.Balloon;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.MessageHandler;

import org.jetbrains.annotations.NotNull;

/**
 * The default balloon factory of PopupManager: every popup becomes a plain message balloon.
 */
public class RegularBalloonFactory implements BalloonFactory {

  private final JRebelPopupHandler handler = new MessageHandler();

  @Override
  public Balloon make(PopupData data) {
    return handler.handle(data);
  }

  @Override
  public void initComponent() {
    PopupManager.registerFactory(this);
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return getClass().getSimpleName();
  }
}
