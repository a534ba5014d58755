/*
 * Shows a generic message balloon whose icon depends on the message type. handle wraps the popup
 * data in an IdeaBalloon, sets the icon chosen by getIcon and returns that object's balloon. The
 * icons are loaded once, when the class is loaded.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.util.IconLoader;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;

import javax.swing.Icon;

public class MessageHandler implements JRebelPopupHandler {

    private Log log = LoggerManager.getInstance().getLogger("Notifications").personalize("MessageHandler");

  /**
   * Loaded from the IDE's bundled icon resources; info instead uses the plugin's own 32x32 icon.
   */
  private static final Icon error = IconLoader.findIcon("/general/errorDialog.png");
  public static final Icon warning = IconLoader.findIcon("/general/warningDialog.png");
  public static final Icon info = JRebelIcons.ZT_32x32;

    public Balloon handle(PopupData data){
        IdeaBalloon ideaBalloon = new IdeaBalloon(data);
        ideaBalloon.setIcon(getIcon(data));
        return ideaBalloon.balloon();
    }

    private Icon getIcon(PopupData data){
        Icon icon;
        // Type 1 maps to the warning icon and 2 to the error icon. Every other value, including 0
        // or an unknown code, falls through to the info icon.
        switch (data.getType()){
            case 1: // warning
                icon = warning;
                break;
            case 2: // error
                icon = error;
                break;
            default:
                icon = info;
                break;
        }
        return icon;
    }

}
