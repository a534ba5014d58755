/*
 * Shows a "license about to expire" balloon with the remaining day count, a "Do not show again"
 * checkbox and a renew link. handle first asks the persistent settings whether this class is
 * disabled, and if so returns null with no popup. Otherwise it rebuilds this panel's contents and
 * wraps the panel in a one-minute fading dialog balloon. The checkbox's listener writes back to
 * the same persistent setting, keyed by this class, that handle checks on later calls.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.PersistentSettingsManager;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class LicenseAboutToExpireHandler extends JPanel implements JRebelPopupHandler {

    private static Log log = LoggerManager.getInstance().getLogger("Notifications");

    public static final String DAYS_KEY = "license.expire.days";

    private static final long FADE_OUT = TimeAmount.minutes(1).toMilliseconds(); //millis

    private JLabel label;
    private JCheckBox box;

    private String title = HtmlUtils.fullJRebelHtml("", " Licensing reminder");

    public LicenseAboutToExpireHandler(){
        // One column with as many rows as are added, so the message label sits above the row
        // holding the checkbox and link.
        this.setLayout(new GridLayout(0,1));
        this.setPreferredSize(new Dimension(350, 130));
    }

    public Balloon handle(PopupData data) {

        // When the setting is disabled the caller gets null rather than a balloon and must handle
        // that case.
        if (PersistentSettingsManager.getInstance().getState().isDisabled(LicenseAboutToExpireHandler.class)) {
            return null;
        }

        initUI(data);

        JBPopupFactory factory = JBPopupFactory.getInstance();
        BalloonBuilder builder = factory.createDialogBalloonBuilder(this, title);
        builder.setFadeoutTime(FADE_OUT);

        return builder.createBalloon();
    }

    private void initUI(PopupData data) {

        // The panel instance is reused, so earlier labels and controls are removed before the new
        // ones are added.
        this.removeAll();

        box = new JCheckBox("Do not show again");
        box.setForeground(Color.GRAY);

        // The count stays 0 if the property is missing or not an integer, because the parse error
        // is only logged; the popup then reads "expires today".
        int days = 0;
        try {
            days = Integer.parseInt(data.getCustomPropertyString(DAYS_KEY));
        } catch (Exception e) {
            log.error(e);
        }

        // The plural is chosen on days > 1: 5 gives "5 days!", while 1 or any negative value gives
        // "day!". A value of 0 is replaced just below.
        String message = "Your JRebel license will expire in " + HtmlUtils.fat(HtmlUtils.color(Integer.toString(days), "#339933")) + (days > 1 ? " days!" : " day!");

        if(days == 0){
            message = "Your JRebel license expires today!";
        }

        label = new JLabel(HtmlUtils.html(HtmlUtils.largeText(message)));
        label.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel panel = new JPanel(new FlowLayout());
        this.add(label);

        box.addChangeListener(getBoxActionListener());
        panel.add(box);
        panel.add(new JSeparator(JSeparator.VERTICAL));
        panel.add(new JHyperLabel("Renew license", "http://www.vendor.example/"));

        this.add(panel);
    }

    /**
     * A ChangeListener fires on any change to the button model, not only on selection, so the
     * setting is rewritten each time with the current checkbox state.
     */
    public ChangeListener getBoxActionListener(){
        return new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The value stored is the inverse of the checkbox: ticking "Do not show again"
                    // stores false for this class.
                    PersistentSettingsManager.getInstance().getState().set(LicenseAboutToExpireHandler.class, !box.isSelected());
                }
            };
    }

}
