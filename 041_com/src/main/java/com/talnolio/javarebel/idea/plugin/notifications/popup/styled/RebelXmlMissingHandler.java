/*
 * Builds a dialog balloon warning that some artifacts lack rebel.xml. The artifact names come from
 * the PopupData custom property "rebelxmlcheck.missing.data", read as a LinkedList of strings.
 * handle rebuilds this one reused panel and then checks the per-project setting. If the warning is
 * enabled, it writes the full list to the event log and returns the balloon; if disabled, it
 * returns null, logging the list only at debug level. The "Do not show me this again" checkbox
 * writes its state back to the same setting, inverted.
 */
package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.components.JBCheckBox;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.notifications.EventLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupData;
import com.talnolio.javarebel.idea.plugin.notifications.popup.JRebelPopupHandler;
import com.talnolio.javarebel.idea.plugin.settings.JRebelProjectProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class RebelXmlMissingHandler extends JPanel implements JRebelPopupHandler {

  private static Log log = LoggerManager.getInstance().getLogger("Notifications");

  /**
   * Most artifact lines listed in the balloon before the rest are summed up in one "more" line.
   */
  private static final int    NUM_ARFTIFACTS_SHOWN = 5;
  /**
   * Fade-out delay for the balloon, 15 seconds given in milliseconds.
   */
  private static final long FADE_OUT = TimeAmount.seconds(15).toMilliseconds();

  private JLabel                label;
  private String                title;

  public RebelXmlMissingHandler() {
    super();
    this.title = HtmlUtils.fullJRebelHtml("", " may not be configured correctly!");
    this.setLayout(new BorderLayout(15, 5));
    this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
  }

  @Override
  public Balloon handle(PopupData data) {
    // The panel is rebuilt before the disabled check, so it is refreshed even when null is
    // returned.
    initUI(data);
    JBPopupFactory factory = JBPopupFactory.getInstance();
    BalloonBuilder builder = factory.createDialogBalloonBuilder(this, title);
    builder.setFadeoutTime(FADE_OUT);
    if (!isDisabled(data.getProject())) {
      logEvent(data);
      return builder.createBalloon();
    } else {
      // Builds the full, uncapped text only when debug logging is on.
      if (Log.isLevelEnabled(Log.LOG_LEVEL_VALUE_DEBUG)) {
        log.debug(getMissingText(data, "\n", Integer.MAX_VALUE));
      }
      return null;
    }
  }

  private void logEvent(PopupData data) {
    String text = getMissingText(data, "\n", Integer.MAX_VALUE);
    EventLog.getInstance().warn("JRebel may not be configured correctly", text);
  }

  private void initUI(final PopupData data) {
    // The same panel instance serves every call, so earlier children are cleared before new ones
    // are added.
    removeAll();
    String text = getMissingText(data, "<br/>", NUM_ARFTIFACTS_SHOWN);
    label = new JLabel(HtmlUtils.html(text));

    @SuppressWarnings("unchecked")
    LinkedList<String> missing = (LinkedList<String>)data.getCustomProperty("rebelxmlcheck.missing.data");
    // Height grows 13 pixels per artifact in the full list from a base of 110; for example, 3
    // artifacts give 110 + 39 = 149.
    int computedHeight = 110 + 13 * missing.size();
    this.setPreferredSize(new Dimension(330, computedHeight));

    this.add(new JLabel(JRebelIcons.BALLOON_WARNING), BorderLayout.WEST);
    this.add(label, BorderLayout.CENTER);
    JBCheckBox checkBox = new JBCheckBox("Do not show me this again");
    // Starts in the current state, so a user who already opted out sees it checked.
    checkBox.setSelected(isDisabled(data.getProject()));
    // Each state change is saved to the project settings at once, with no confirm step.
    checkBox.addChangeListener(getChangeListener(data.getProject(), checkBox));
    JPanel panel = new JPanel();
    panel.add(checkBox);

    this.add(panel, BorderLayout.SOUTH);
    this.revalidate();
    this.repaint();
  }

  private String getMissingText(PopupData data, String linebreak, int numberOfArtifactsShown) {
    @SuppressWarnings("unchecked")
    LinkedList<String> missing = (LinkedList<String>)data.getCustomProperty("rebelxmlcheck.missing.data");
    // The header carries the count with singular or plural wording, e.g. "1 artifact is" or "7
    // artifacts are".
    String text = HtmlUtils.largeText(missing.size() + " artifact" + (missing.size() == 1 ? " is" : "s are") + " missing rebel.xml" + "<br/>");
    int i = 0;
    for (String artifact : missing) {
      // With a limit of 5 and 7 artifacts, the counter reaches 5 at the sixth name; since 7 > 6,
      // "2 more artifacts..." is added and the loop stops. With 6 artifacts, 6 > 6 is false, so
      // the sixth name is listed instead of a "1 more" line. With Integer.MAX_VALUE the counter
      // never reaches the limit, so every name is listed.
      if ((i++) == numberOfArtifactsShown && missing.size() > numberOfArtifactsShown + 1) {
        text += (missing.size() - numberOfArtifactsShown) + " more artifacts..." + linebreak;
        break;
      } else {
        text += artifact + linebreak;
      }
    }
    return text;
  }

  public ChangeListener getChangeListener(final Project project, final JBCheckBox box) {
    return new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
      setDisabled(project, box.isSelected());
      }
    };
  }

  /**
   * Disabled is the negation of the project's show flag.
   */
  public boolean isDisabled(Project project) {
    return !project.getComponent(JRebelProjectProperties.class).isShowRebelXmlMissingNotification();
  }

  public void setDisabled(Project project, boolean value) {
    project.getComponent(JRebelProjectProperties.class).setShowRebelXmlMissingNotification(!value);
  }
}
