/*
 * A Swing label that acts as a hyperlink, with a hand cursor and text whose color changes on
 * hover. A click opens the link on a short-lived daemon thread, then calls an optional
 * ActionListener on the event thread with the command "CLICK". Default colors come from the IDE
 * tooltip link color and a blend of it with the tooltip text color; setColors replaces both.
 */
package com.talnolio.javarebel.idea.plugin.settings.misc;

import com.intellij.ide.IdeTooltipManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class JHyperLabel extends JLabel {

    /**
     * Computed once per instance by the overridable getters below, during field initialization and
     * before the constructor body runs.
     */
    private final Color COLOR = getColor();
    private final Color HOVER_COLOR = getHoverColor();

    /**
     * Normal and hover colors that the mouse listener switches between; set only through
     * setColors.
     */
    private Color color;
    private Color hoverColor;

    /**
     * volatile because the click handler's background thread reads the link.
     */
    private volatile String link = null;
    private volatile ActionListener actionListener = null;

    public String getLink() {
        return link;
    }

    /**
     * A null link clears the tooltip, and any other value becomes the tooltip text. A link passed
     * to the constructor gets no tooltip.
     */
    public void setLink(String link) {
        this.link = link;

        if (this.link != null) {
            setToolTipText(this.link);
        } else {
            setToolTipText(null);
        }

    }

    public JHyperLabel() {
        this("JHyperLabel", null, null);
    }

    public JHyperLabel(String name, String link) {
        this(name, link, null);
    }

    public JHyperLabel(String s, String link, ActionListener l) {
        super(s);
        super.setText(s);
        this.link = link;
        this.actionListener = l;
        // Captured so the anonymous listener can read this label's fields.
        final JHyperLabel theLabel = this;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (theLabel.link != null) {
                    // Opening the browser runs off the event thread; as a daemon thread it never
                    // keeps the JVM alive.
                    Thread thr = new Thread(new Runnable() {
                        
                        public void run() {
                            SystemUtils.silentBrowseLink(theLabel.link);
                        }
                    }, "JR_HYPERLABEL_CLICK");
                    thr.setDaemon(true);
                    thr.start();
                }
                
                if (theLabel.actionListener != null) {
                    // Runs on the event thread right after the browser thread starts, with event
                    // id 0.
                    theLabel.actionListener.actionPerformed(new ActionEvent(theLabel, 0, "CLICK"));
                }
                
            }
            
            public void mouseEntered(MouseEvent e) {
                setForeground(hoverColor);
            }

            public void mouseExited(MouseEvent e) {
                setForeground(color);
            }

        });

        // Applies the default colors, so the text starts in the normal color until the mouse
        // enters.
        setColors(COLOR, HOVER_COLOR);
        setForeground(color);
    }

    public void setColors(Color c, Color h) {
        this.color = c;
        this.hoverColor = h;
        setForeground(c);
    }

    public JHyperLabel(String s, ActionListener l) {
        this(s, null, l);
    }

    protected Color getHoverColor() {
        return mix(IdeTooltipManager.getInstance().getTextForeground(true), IdeTooltipManager.getInstance().getLinkForeground(true));
    }

    protected Color getColor() {
        return IdeTooltipManager.getInstance().getLinkForeground(true);
    }

    /**
     * Per-channel average with integer truncation: red 200 and 51 give 125. The result is opaque
     * because no alpha is passed.
     */
    protected Color mix(Color c, Color d) {
        return new Color((c.getRed() + d.getRed()) / 2, (c.getGreen() + d.getGreen()) / 2, (c.getBlue() + d.getBlue()) / 2);
    }

}
