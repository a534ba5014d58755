/*
 * Chooses a popup handler by the PopupData type and lets it build the balloon. initComponent
 * registers this factory with PopupManager as the default and fills the handler map. When no
 * handler matches, make retries once with type 0. Only 1004 and 1005 are mapped here, so that
 * retry returns null.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.ui.popup.Balloon;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.BalloonFactory;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class StyledBalloonFactory implements BalloonFactory {

  Log log = LoggerManager.getInstance().getLogger("Notifications");

  /**
   * Holds one handler instance per popup type, reused for every popup of that type.
   */
  private Map<Integer, JRebelPopupHandler> handlers = new HashMap<Integer, JRebelPopupHandler>();

  @Override
  public Balloon make(PopupData data) {
    JRebelPopupHandler handler = handlers.get(data.getType());
    Balloon ret = null;
    if (handler != null) {
      log.debug(loggingStatement(data, handler));
      ret = handler.handle(data);
    } else if (data.getType() != 0) {
      data.setType(0);
      ret = make(data);
    }
    return ret;
  }

  private String loggingStatement(PopupData data, JRebelPopupHandler handler) {
    return
      "Showing styled popup with handler " + handler.getClass() + " title: '" + data.getTitle() + "'" +
      " type: " + data.getType();
  }

  @Override
  public void initComponent() {
    PopupManager.registerFactory(this);
    PopupManager.setDefaultBalloonFactory(getClass());

    // Handlers are added after registration, so a make call arriving in between would find an
    // empty map and return null.
    initHandlers();
  }

  private void initHandlers() {
    handlers.put(1004, new RebelXmlMissingHandler());
    handlers.put(1005, new PromotionalHandler());
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return getClass().getSimpleName();
  }
}
