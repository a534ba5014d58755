/*
 * Builds IntelliJ balloons by handing popup data to a handler chosen by the data's numeric type.
 * initComponent registers the factory with PopupManager, makes it the default factory and fills
 * the handler map. Until that has run, make returns null for every type. A type with no handler is
 * rewritten to 0 and tried again, and if type 0 has no handler either, make returns null.
 */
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
 * Balloon factory that makes balloons using the styled design.
 */
public class StyledBalloonFactory implements BalloonFactory {

    private static final Log log = Log.getInstance(StyledBalloonFactory.class);

    /**
     * Keyed by popup type. Only PROMOTIONAL_NOTIFICATION, id 1005, is registered, so type 0 has no
     * handler here.
     */
    private Map<Integer, JRebelPopupHandler> handlers = new HashMap<Integer, JRebelPopupHandler>();

    @Override
    public Balloon make(PopupData data) {
        JRebelPopupHandler handler = handlers.get(data.getType());
        if (handler != null) {
            log.debug(loggingStatement(data, handler));
            return handler.handle(data);
        } else if (data.getType() != 0) {
            // fall back to the default popup type
            data.setType(0);
            return make(data);
        }
        return null;
    }

    private String loggingStatement(PopupData data, JRebelPopupHandler handler) {
        StringBuilder sb = new StringBuilder();
        sb.append("Showing styled popup with handler ").append(handler.getClass());
        sb.append(" title: '").append(data.getTitle()).append("'");
        sb.append(" type: ").append(data.getType());
        return sb.toString();
    }


    @Override
    public void initComponent() {
        // Registration comes before the handlers are filled, so make called in between finds no
        // handler and returns null.
        PopupManager.registerFactory(this);
        PopupManager.setDefaultBalloonFactory(getClass());
        initHandlers();
    }

    private void initHandlers() {
        handlers.put(StyledHandlerId.PROMOTIONAL_NOTIFICATION, new PromotionalHandler());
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
