package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.ui.popup.Balloon;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.notifications.popup.BalloonFactory;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Picks a popup handler by the popup's numeric type and acts as the default balloon factory for
 * PopupManager.
 */
public class StyledBalloonFactory implements BalloonFactory {

  private static final Log log = Log.getInstance(StyledBalloonFactory.class);

  private Map<Integer, JRebelPopupHandler> handlers = new HashMap<Integer, JRebelPopupHandler>();

  @Override
  public Balloon make(PopupData data) {
    JRebelPopupHandler handler = handlers.get(data.getType());
    if (handler != null) {
      log.debug(loggingStatement(data, handler));
      return handler.handle(data);
    }
    // Types without a registered handler are rewritten to type 0 on the passed data itself, then
    // looked up again.
    if (data.getType() == 0) {
      return null;
    }
    data.setType(0);
    return make(data);
  }

  private String loggingStatement(PopupData data, JRebelPopupHandler handler) {
    return "Showing styled popup with handler " + handler.getClass() + " title: '" + data.getTitle() + "' type: " + data.getType();
  }

  @Override
  public void initComponent() {
    // Registration and default selection happen before the handlers are filled, so the handler map
    // is still empty at that point.
    PopupManager.registerFactory(this);
    PopupManager.setDefaultBalloonFactory(getClass());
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
  @Override
  public String getComponentName() {
    return getClass().getSimpleName();
  }

}
