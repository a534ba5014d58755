/*
 * Builds the "license expired" balloon. Each call rebuilds this reused panel with a centred
 * message and a row of two links, one to the purchase page and one bound to
 * ActivateAction.activate(). It then wraps the panel in a dialog balloon that fades out after one
 * minute. There is no do-not-show check, so a balloon is returned on every call.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class LicenseExpiredHandler extends JPanel implements JRebelPopupHandler {

    private static final long FADE_OUT = TimeAmount.minutes(1).toMilliseconds(); //millis

    private JLabel label;

    private String title = HtmlUtils.fullJRebelHtml("", " License expired!");

    public LicenseExpiredHandler(){
        // A single column stacks the message row above the link row.
        this.setLayout(new GridLayout(0,1));
        this.setPreferredSize(new Dimension(350, 130));
    }

    public Balloon handle(PopupData data) {
        initUI(data);

        JBPopupFactory factory = JBPopupFactory.getInstance();
        BalloonBuilder builder = factory.createDialogBalloonBuilder(this, title);
        builder.setFadeoutTime(FADE_OUT);

        return builder.createBalloon();
    }

    private void initUI(PopupData data) {
        // The panel is reused across calls, so the old label and link row are cleared before the
        // new ones are added.
        this.removeAll();
        label = new JLabel(HtmlUtils.html(HtmlUtils.largeText("Your JRebel license has expired!")));
        label.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel panel = new JPanel(new FlowLayout());
        this.add(label);

        panel.add(new JHyperLabel("Renew license", "http://www.vendor.example/buy/"));
        // A label holding only a tab acts as a spacer between the two links in the flow row.
        panel.add(new JLabel("\t"));
        panel.add(new JHyperLabel("Open activation dialog", ActivateAction.activate()));

        this.add(panel);
        // The children were replaced on a panel that may already be shown, so the layout is
        // recomputed and the panel repainted.
        this.revalidate();
        this.repaint();
    }

}
