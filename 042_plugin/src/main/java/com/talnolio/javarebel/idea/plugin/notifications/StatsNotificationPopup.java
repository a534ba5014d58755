/*
 * Builds and shows a balloon with redeploy statistics from a RebelStats object in the first open
 * project's frame. run() joins the bold title, two line breaks and composeContents() into one HTML
 * message. composeContents() starts from the hours-saved sentence and may replace it with a
 * milestone text. Hour milestones are checked after redeploy-count milestones, so they win when
 * both apply, and only they add share links with icons. The balloon ignores clicks, keys and frame
 * resizes, and stays until it is closed or its fade-out time passes.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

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

/** show notification popup to the user to show his/her redeploy stats */
public class StatsNotificationPopup implements Runnable {

  /**
   * Read only by composeContents and getText; totalRedeployCount, lastPopupAt and hoursSaved()
   * choose which text appears.
   */
  private RebelStats stats;

  public StatsNotificationPopup(RebelStats stats) {
    this.stats = stats;
  }

  public void run() {

    ProjectManager projectManager = ProjectManager.getInstance();
    Project[] projects = projectManager.getOpenProjects();

    // With no open project there is no frame to anchor to, so nothing is shown.
    if (projects.length > 0) {
      Project project = projects[0];

      JBPopupFactory popupFactory = JBPopupFactory.getInstance();
      String message = getTitle() + nl() + nl() + composeContents();
      BalloonBuilder builder =
              popupFactory.createHtmlTextBalloonBuilder(message, JRebelIcons.JREBEL_ICON_32x32,
                      new Color(200, 250, 15), new PopupListener());

      // setFadeoutTime takes milliseconds, so 180000 keeps the balloon up for three minutes unless
      // its close button is used.
      Balloon balloon = builder.setFadeoutTime(180000)
              .setHideOnClickOutside(false)
              .setHideOnKeyOutside(false)
              .setHideOnFrameResize(false)
              .setCloseButtonEnabled(true)
              .setShowCallout(false).createBalloon();


      JFrame frame = WindowManager.getInstance().getFrame(project);

      // The anchor is the frame's bottom-right corner, and the balloon is placed below it.
      balloon.show(new RelativePoint(frame, new Point(frame.getWidth(), frame.getHeight())), Balloon.Position.below);
    }
  }

  private String composeContents() {
    String redeployContent = getText();
    String sharedTitle = "";
    String sharedUrl = "";
    boolean shared = false;

    // Count milestones match exact totals only: 1, 100, and each hundred from 200 to 600. A total
    // of 250 keeps the hours-saved sentence.
    if(this.stats.totalRedeployCount == 1) {
      redeployContent = "First redeploy prevented! You're on the right track! Keep on!";
    }

    if(this.stats.totalRedeployCount == 100) {
      redeployContent = "Redeploy killing rampage! 100 redeploys prevented!";
    }

    if(this.stats.totalRedeployCount == 200 || this.stats.totalRedeployCount == 300 || this.stats.totalRedeployCount == 400 || this.stats.totalRedeployCount == 500 || this.stats.totalRedeployCount == 600) {
      redeployContent = "Unstoppable! " + this.stats.totalRedeployCount + " redeploys prevented!";
    }

    // A milestone N matches when lastPopupAt < N <= hoursSaved, meaning it was crossed since the
    // last popup. With lastPopupAt 30 and hoursSaved 85, both 40 and 80 match, and the 80 text is
    // kept.
    if(this.stats.lastPopupAt < 24 && 24 <= this.stats.hoursSaved()) {
      redeployContent = "You've saved 1 full day (24 hours) of redeploys. You deserve a raise!";
      sharedTitle = "I've saved 24 coding hours by using #JRebel. I deserve a raise!";
      sharedUrl = "http://bit.ly/ZT_24";
      shared = true;
    }

    if(this.stats.lastPopupAt < 40 && 40 <= this.stats.hoursSaved()) {
      redeployContent = "You've prevented an entire work week (40 hours) of redeploys." + nl() + "What can you do with that extra week? ";
      sharedTitle = "I've saved 40 hours (1 work week) by using #JRebel. What can you do with an extra coding week?";
      sharedUrl = "http://bit.ly/ZT_40";
      shared = true;
    }

    if(this.stats.lastPopupAt < 80 && 80 <= this.stats.hoursSaved()) {
      redeployContent = "Wow! You've eliminated 2 work weeks (80 hours) of redeploys with JRebel." + nl() + "Think the PHB will give extra vacation time?";
      sharedTitle = "I've saved 80 hours (2 work weeks) by using #JRebel. If only that translated into extra vacation time!";
      sharedUrl = "http://bit.ly/ZT_80";
      shared = true;
    }

    if(this.stats.lastPopupAt < 160 && 160 <= this.stats.hoursSaved()) {
      redeployContent = "Ok, this is getting awesome. You've prevented 4 weeks (160 hours) of redeploys using JRebel." + nl();
      sharedTitle = "I've saved 4 work weeks by using #JRebel. I love the smell of fresh bonuses in the morning!";
      sharedUrl = "http://bit.ly/ZT_160";
      shared = true;
    }

    if(this.stats.lastPopupAt < 320 && 320 <= this.stats.hoursSaved()) {
      redeployContent = "Wow. You've now prevented 2 months (320 hours) of redeploys using JRebel." + nl() + "Champagne for everyone!";
      sharedTitle = "I've saved 320 coding hours (8 work weeks) by using #JRebel. Champagne for everyone!";
      sharedUrl = "http://bit.ly/ZT_320";
      shared = true;
    }

    // Two breaks separate the text from the share icons that may follow.
    redeployContent += nl() + nl();

    // shared is set only by an hour milestone, so a count milestone alone never gets share links.
    if(shared) {
      try {
        // URLEncoder.encode with a named charset declares UnsupportedEncodingException, hence the
        // try. If the icon resource is not found, getResource yields null and toString throws, so
        // this link is left out while the text built so far stays.
        String theUrl = "http://twitter.com/share?url="+ URLEncoder.encode(sharedUrl,"ISO-8859-1") +"&text="+ URLEncoder.encode(sharedTitle,"ISO-8859-1");
        redeployContent += "<a href=\"" + theUrl +"\"><img border=\"0\" src=\"" + StatsNotificationPopup.class.getResource("/icons/tweet.png").toString() + "\"/></a>";
      } catch (Exception ignored) {ignored.printStackTrace();}

      // A non-breaking space keeps the two icons apart.
      redeployContent += nbsp();

      try {
        String theUrl = "http://www.facebook.com/sharer.php?u="+ URLEncoder.encode(sharedUrl,"ISO-8859-1") +"&t="+ URLEncoder.encode(sharedTitle,"ISO-8859-1");
        redeployContent += "<a href=\"" + theUrl +"\"><img border=\"0\" src=\"" + StatsNotificationPopup.class.getResource("/icons/facebook.png").toString() + "\"/></a>";
      } catch (Exception ignored) {ignored.printStackTrace();}
    }

    return redeployContent;
  }

  public String getTitle() {
    return "<b>Your Redeploy Stats - courtesy of <font color=\"#267F00\">J</font>Rebel</b>";
  }

  public String getText() {
    // Default sentence when no milestone matches; hoursSaved() is printed as returned.
    return "<a href=\"http://www.vendor.example/jrebel\">JRebel</a> saved you " + stats.hoursSaved() + " hours!";
  }

  private String nbsp() {
    return "&nbsp;";
  }

  private String nl() {
    return "<br/>";
  }

}
