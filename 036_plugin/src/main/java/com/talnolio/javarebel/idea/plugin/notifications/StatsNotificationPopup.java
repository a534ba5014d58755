/*
 * Builds an HTML balloon that tells the user how much redeploy time they have saved, and shows it
 * in an IDE frame. run is the entry point. It joins the bold title from getTitle with the body
 * from composeContents. That body starts from getText and is replaced by a milestone message when
 * a redeploy count or hour threshold is reached, sometimes followed by two share links. The
 * RebelStats passed to the constructor is only read. PopupListener opens any clicked link in the
 * browser.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.awt.RelativePoint;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import java.awt.Color;
import java.awt.Point;
import java.net.URLEncoder;

import javax.swing.JFrame;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Class creates a popup which informs the user how much redeploys was saved.
 */
public class StatsNotificationPopup implements Runnable {

  /**
   * Supplies totalRedeployCount, hoursSaved() and lastPopupAt; nothing in this class modifies it.
   */
  private RebelStats stats;

  /** Creates a new stats notification class using passed stats */
  public StatsNotificationPopup(RebelStats stats) {
    this.stats = stats;
  }

  /** Shows the popup in the frame of the first open project. */
  public void run() {
    // With no open project nothing is shown; otherwise the balloon attaches only to the first
    // project's frame.
    Project[] projects = ProjectManager.getInstance().getOpenProjects();
    if (projects.length > 0) {
      Project project = projects[0];

      JBPopupFactory factory = JBPopupFactory.getInstance();

      String message = getTitle() + nl()+ nl() +
        composeContents();

      // The message is HTML, so line breaks come from nl() rather than newline characters, and the
      // listener receives clicks on its links.
      BalloonBuilder builder = factory.createHtmlTextBalloonBuilder(message,
        JRebelIcons.JREBEL_ICON_32x32, new Color(200, 250, 15), new PopupListener());

      // The balloon stays up for 180 seconds (180*1000 ms) and ignores outside clicks, keys and
      // frame resizes, so it closes only by fading out or through its close button.
      Balloon balloon = builder.setFadeoutTime(180*1000).setHideOnClickOutside(false).setHideOnKeyOutside(false)
        .setHideOnFrameResize(false).setCloseButtonEnabled(true).setShowCallout(false)
        .createBalloon();

      JFrame frame = WindowManager.getInstance().getFrame(project);
      // The anchor point is the frame's width and height, which is its bottom-right corner, and
      // the balloon is placed below it.
      balloon.show(
        new RelativePoint(frame, new Point(frame.getWidth(), frame.getHeight())),
        Balloon.Position.below
      );
    }
  }

  /** Will generate the contents of popup according to current statistics. */
  private String composeContents() {
    // Default body; each matching check below overwrites content, so the last match in source
    // order wins.
    String content = getText();

    String shareToTwitterText = "";
    String redeploysUrl = "";
    boolean share = false;

    // Count milestones match exact values only, so a count of 11 keeps the default text, and any
    // hour milestone that matches later replaces these.
    if (stats.totalRedeployCount == 1) {
      content = "Hurrah! You're on the right track! Keep on!";
    }

    if (stats.totalRedeployCount == 10) {
      content = "10 redeploys prevented! Go! Go! Go!";
    }

    if (stats.totalRedeployCount == 25) {
      content = "25 redeploys prevented! You rock!";
    }

    // An hour milestone fires when hoursSaved() has reached it but lastPopupAt is still below it.
    // With lastPopupAt 30 and 45 hours saved, 24 is skipped (30 is not below 24) and 40 matches,
    // so the 40-hour text is used.
    if (stats.lastPopupAt < 2 && 2 <= stats.hoursSaved()) {
      content = "Holy Turnaround Batman! You've already saved 2 hours" + nl() +
        "of redeploys by using JRebel. Take a break!";
    }

    if (stats.lastPopupAt < 8 && 8 <= stats.hoursSaved()) {
      content = "Nice! You've saved a full work day (8 hours) of redeploys using JRebel." + nl() +
        "Time for a Star Wars marathon?";
    }

    // From here on each milestone also sets the share text and URL together with content, so after
    // the later blocks overwrite them the share links belong to the displayed milestone.
    if (stats.lastPopupAt < 24 && 24 <= stats.hoursSaved()) {
      content = "You've saved 1 full day (24 hours) of redeploys. You deserve a raise!";

      shareToTwitterText = "I've saved 24 coding hours by using #JRebel. I deserve a raise!";
      redeploysUrl = "http://bit.ly/ZT_24";
      share = true;
    }

    if (stats.lastPopupAt < 40 && 40 <= stats.hoursSaved()) {
      content = "You've prevented an entire work week (40 hours) of redeploys." + nl() +
        "What can you do with that extra week? " +
        "<a href=\"http://www.devtools.example/evangelists/\">What could your friends do?</a>";

      shareToTwitterText = "I've saved 40 hours (1 work week) by using #JRebel. " +
        "What can you do with an extra coding week?";
      redeploysUrl = "http://bit.ly/ZT_40";
      share = true;
    }

    if (stats.lastPopupAt < 80 && 80 <= stats.hoursSaved()) {
      content = "Wow! You've eliminated 2 work weeks (80 hours) of redeploys with JRebel." + nl() +
        "Think the PHB will give extra vacation time? " +
        "<a href=\"http://www.devtools.example/evangelists/\">Share the love!</a>";

      shareToTwitterText = "I've saved 80 hours (2 work weeks) by using #JRebel. " +
        "If only that translated into extra vacation time!";
      redeploysUrl = "http://bit.ly/ZT_80";
      share = true;
    }

    if (stats.lastPopupAt < 160 && 160 <= stats.hoursSaved()) {
      content = "Ok, this is getting awesome. You've prevented 4 weeks (160 hours) of redeploys using JRebel." + nl() +
        "If your boss doesn't offer a bonus, <a href=\"http://www.devtools.example/evangelists/\">how about " +
        "one from us</a>?";

      shareToTwitterText = "I've saved 4 work weeks by using #JRebel. I love the smell of fresh bonuses in the " +
        "morning!";
      redeploysUrl = "http://bit.ly/ZT_160";
      share = true;
    }

    if (stats.lastPopupAt < 320 && 320 <= stats.hoursSaved()) {
      content = "Wow. You've now prevented 2 months (320 hours) of redeploys using JRebel." + nl() +
        "Champagne for everyone! <a href=\"http://www.devtools.example/evangelists/\">Click here to retire now.</a>";

      shareToTwitterText = "I've saved 320 coding hours (8 work weeks) by using #JRebel. Champagne for everyone!";
      redeploysUrl = "http://bit.ly/ZT_320";
      share = true;
    }

    // Two breaks separate the message from the share icons, and they are added even when no share
    // links follow.
    content += nl() + nl();

    if (share) {
      try {
        // The URL and the text are percent-encoded with ISO-8859-1 so they can sit in query
        // parameters.
        String theUrl = "http://twitter.com/share?url=" + URLEncoder.encode(redeploysUrl, "ISO-8859-1") +
          "&text=" + URLEncoder.encode(shareToTwitterText, "ISO-8859-1");

        content += "<a href=\""
          + theUrl
          + "\"><img border=\"0\" src=\""
          + StatsNotificationPopup.class.getResource("/icons/tweet.png").toString()
          + "\"/></a>";
      }
      catch (Exception e) { // catch any exception while building the link
        // A failure here, such as an unsupported encoding or a null icon URL, is printed; that
        // link is left out and the rest of the popup is still built.
        e.printStackTrace();
      }

      // space in between
      content += nbsp();

      // Also repeat the text via Facebook.
      try {
        // Reuses the same URL and text as the first link, passed as this service's u and t
        // parameters.
        String theUrl = "http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(redeploysUrl,
          "ISO-8859-1") + "&t=" + URLEncoder.encode(shareToTwitterText, "ISO-8859-1");

        content += "<a href=\""
          + theUrl
          + "\"><img border=\"0\" src=\""
          + StatsNotificationPopup.class.getResource("/icons/facebook.png").toString()
          + "\"/></a>";
      }
      catch (Exception e) { // catch any exception while building the link
        e.printStackTrace();
      }
    }

    return content;
  }

  /** Listener catches the click action on links. */
  class PopupListener implements HyperlinkListener {
    /**
     * Only ACTIVATED events, which are clicks, open the browser; hover enter and exit events are
     * ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        BrowserUtil.launchBrowser(e.getURL().toString());
      }
    }
  }

  /** A title for the popup. */
  public String getTitle() {
    // The first letter is tinted green with a font tag, which works because the balloon renders
    // HTML.
    return "<b>" + "Your Redeploy Stats - courtesy of "
      + "<font color=\"#267F00\">J</font>" + "Rebel" + "</b>";
  }

  /** Will return the content for popup window. */
  public String getText() {
    // hoursSaved() is concatenated as is, so its own formatting decides how the number appears.
    return "<a href=\"http://www.devtools.example/jrebel\">JRebel</a>"
      + " saved you " + stats.hoursSaved() + " hours!";
  }

  private String nbsp() {
    return "&nbsp;";
  }

  private String nl() {
    // Returns an HTML break because the balloon text is rendered as HTML, where newline characters
    // would not break lines.
    return "<br/>";
  }
}
