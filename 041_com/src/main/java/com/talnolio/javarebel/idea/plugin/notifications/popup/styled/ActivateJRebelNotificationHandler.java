/*
 * Builds the balloon popup that carries the JRebel activation form. Each call to handle swaps a
 * fresh form into this reused panel, wraps the panel in a dialog balloon titled from the popup
 * data that fades out after one minute, and then gives the balloon to the form.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;

import java.awt.Dimension;

import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;

public class ActivateJRebelNotificationHandler extends JPanel implements JRebelPopupHandler {

    /**
     * One minute converted to milliseconds, the unit the balloon builder's fade-out time takes.
     */
    private static final long FADE_OUT = TimeAmount.minutes(1).toMilliseconds(); //millis

    public ActivateJRebelNotificationHandler(){
        this.setPreferredSize(new Dimension(420, 100));
    }

    public Balloon handle(PopupData data) {

        // The same panel instance is reused for every popup, so the previous form is removed
        // first; otherwise each call would add another copy.
        this.removeAll();
        ActivateJRebelNotificationForm form = new ActivateJRebelNotificationForm();

        this.add(form.getRootComponent());

        JBPopupFactory factory = JBPopupFactory.getInstance();
        BalloonBuilder builder = factory.createDialogBalloonBuilder(this, data.getTitle());
        builder.setFadeoutTime(FADE_OUT);

        Balloon popup = builder.createBalloon();
        // The form receives the balloon only after it is created, so the form can refer to the
        // popup that contains it.
        form.setPopup(popup);

        return popup;
    }

}
