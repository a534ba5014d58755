/*
 * Shows a popup that celebrates redeploy counts and saved hours read from a stats object,
 * remembering in persistent settings the count and whole hours at which the last text was
 * composed. run() without arguments filters: it stops when achievements are disabled, before any
 * redeploy, when the count has not moved, and, for counts that are not milestones, when the stored
 * hours equal the current hours. composeContents starts from the generic saved-hours text and lets
 * each matching count or hour rule overwrite it, so the last match wins, then records the current
 * state. Every run overload ends in run(popup, contents), which sets text, title and a 30-second
 * duration and shows it.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;

import org.zeroturnaround.jrebel.client.stats.StatsFile;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class StatsNotificationPopup {
  private static final String LAST_VAL_KEY = "stats.last.val";

  private static final String LAST_DEPLOY_COUNT_KEY = "stats.last.deploy.count";

  private StatsFile stats;

  public StatsNotificationPopup(StatsFile stats) {
    this.stats = stats;
  }

  private PersistentSettings getSettings() {
    return PersistentSettingsManager.getInstance().getState();
  }

  public void run() {
    int lastDeployCount = getSettings().getNum(LAST_DEPLOY_COUNT_KEY);
    if (getSettings().isDisabled("notify.achievements")) {
      return;
    }

    // nothing to report before the first redeploy
    if(stats.getTotalNumberOfRedeploys() == 0) return;

    // An unchanged count means the stats have not moved since the last composed popup.
    if (lastDeployCount == stats.getTotalNumberOfRedeploys()) {
      return;
    }
    // Milestone counts skip the hours check. For example, count 57 with stored 12 hours and 12
    // hours now returns, but 13 hours now shows the generic text.
    if (!isMilestone(stats.getTotalNumberOfRedeploys())) {
      if (getSettings().getNum(LAST_VAL_KEY).equals((int) stats.getTotalSavedTime().toHours())) {
        return;
      }
    }

    // Composing also saves the count and hours, so reaching this line is what marks the current
    // state as shown.
    run(composeContents());
  }

  public void run(Message message) {
    run(message.toString());
  }

  public void run(Message message, Project context) {
    run(message.toString(), context);
  }

  public void run(String contents, Project context) {
    run(PopupManager.getInstance().create(context), contents);
  }

  public void run(String contents) {
    run(PopupManager.getInstance().create(), contents);
  }

  public void run(PopupManager.JRebelPopup popup, String contents) {
    popup
      .setText(contents)
      .setTitle(getTitle())
      .setDuration(TimeAmount.seconds(30L))
      .setType(1005)
      .execute();
  }

  /**
   * True for 1 and for multiples of 100. At 700 a popup shows, but composeContents has no count
   * text for 700, so the generic or an hour text is used.
   */
  public boolean isMilestone(int numberOfDeploys) {
    return numberOfDeploys == 1 || (numberOfDeploys % 100 == 0);
  }

  private String composeContents() {
    Message message = createMessage();
    // The generic text is only a fallback, because each later setter that matches replaces
    // content.
    message.content = getText();
    if (stats.getTotalNumberOfRedeploys() == 1) {
      setFirstRedeploy(message);
    }
    if (stats.getTotalNumberOfRedeploys() == 100) {
      set100Redeploys(message);
    }

    if (stats.getTotalNumberOfRedeploys() == 200 || stats.getTotalNumberOfRedeploys() == 300 || stats.getTotalNumberOfRedeploys() == 400
      || stats.getTotalNumberOfRedeploys() == 500 || stats.getTotalNumberOfRedeploys() == 600) {
      setNRedeploys(message, stats.getTotalNumberOfRedeploys());
    }

    // A missing value counts as 0, so every threshold up to the current hours fires in sequence.
    // With 85 hours the 24, 40 and 80 checks all run, and the 80-hour text remains.
    Integer lastPopupAt = PersistentSettingsManager.getInstance().getState().getNum(LAST_VAL_KEY);
    if (lastPopupAt == null) lastPopupAt = 0;
    long hours = stats.getTotalSavedTime().toHours();

    // A threshold fires when it lies above the stored hours and at or below the current hours.
    // For example, stored 30 and now 45 fires only the 40-hour check.
    if (lastPopupAt < 24 && 24 <= hours) {
      // Hour rules run after the count rules, so at 100 redeploys, crossing 40 hours shows the
      // 40-hour text instead of the 100-redeploy text.
      set24Hour(message);
    }
    if (lastPopupAt < 40 && 40 <= hours) {
      set40Hour(message);
    }
    if (lastPopupAt < 80 && 80 <= hours) {
      set80Hour(message);
    }
    if (lastPopupAt < 160 && 160 <= hours) {
      set160Hour(message);
    }
    if (lastPopupAt < 320 && 320 <= hours) {
      set320Hour(message);
    }

    // Saving the current hours means a threshold fires again only after the hours dip below it and
    // then climb back.
    getSettings().setNum(LAST_VAL_KEY, (int) stats.getTotalSavedTime().toHours());

    int lastDeployCount = stats.getTotalNumberOfRedeploys();
    getSettings().setNum(LAST_DEPLOY_COUNT_KEY, lastDeployCount);
    return message.toString();
  }

  /**
   * Count setters change only content and leave the share fields as they are.
   */
  public void setNRedeploys(Message message, int redeployCount) {
    message.content = "Unstoppable! " + redeployCount + " redeploys prevented!";
  }

  public void set100Redeploys(Message message) {
    message.content = "Redeploy killing rampage! 100 redeploys prevented!";
  }

  public void setFirstRedeploy(Message message) {
    message.content = "First redeploy prevented! You're on the right track! Keep on!";
  }

  /**
   * Each hour setter writes content, sharedText, sharedUrl and share together, so when several
   * fire, the last one fully replaces the earlier ones' sharing data.
   */
  public void set320Hour(Message message) {
    message.content
      = "Wow. You've now prevented 2 months (320 hours) of redeploys using JRebel." + nl()
      + "Champagne for everyone!";
    message.sharedText = "I've saved 320 coding hours (8 work weeks) by using #JRebel. Champagne for everyone!";
    message.sharedUrl = "http://vendor.example/product/";
    message.share = true;
  }

  public void set160Hour(Message message) {
    message.content
      = "Ok, this is getting awesome. You've prevented 4 weeks (160 hours) of redeploys using JRebel." + nl();
    message.sharedText = "I've saved 4 work weeks by using #JRebel. I love the smell of fresh bonuses in the morning!";
    message.sharedUrl = "http://vendor.example/product/";
    message.share = true;
  }

  public void set80Hour(Message message) {
    message.content
      = "Wow! You've eliminated 2 work weeks (80 hours) of redeploys with JRebel." + nl()
      + "Think the PHB will give extra vacation time?";
    message.sharedText
      = "I've saved 80 hours (2 work weeks) by using #JRebel. If only that translated into extra vacation time!";
    message.sharedUrl = "http://vendor.example/product/";
    message.share = true;
  }

  public void set40Hour(Message message) {
    message.content
      = "You've prevented an entire work week (40 hours) of redeploys." + nl()
      + "What can you do with that extra week? ";
    message.sharedText
      = "I've saved 40 hours (1 work week) by using #JRebel. What can you do with an extra coding week?";
    message.sharedUrl = "http://vendor.example/product/";
    message.share = true;
  }

  public void set24Hour(Message message) {
    message.content
      = "You've saved 1 full day (24 hours) of redeploys. You deserve a raise!";
    message.sharedText
      = "I've saved 24 coding hours by using #JRebel. I deserve a raise!";
    message.sharedUrl = "http://vendor.example/product/";
    message.share = true;
  }

  /**
   * A fresh Message per composition keeps share fields from leaking between popups.
   */
  public Message createMessage() {
    return new Message();
  }

  public String getTitle() {
    return HtmlUtils.fullJRebelHtml("Your Redeploy Stats - courtesy of ", "");
  }

  /**
   * Only exactly 1 hour gets the singular word, so 0 hours reads "0 hours!".
   */
  public String getText() {
    long hours = stats.getTotalSavedTime().toHours();

    return "<a href=\"http://www.vendor.example/product\">JRebel</a>"
      + " has saved you " + hours
      + (hours == 1 ? " hour!" : " hours!");
  }

  /**
   * An HTML break is used because the popup text is HTML, as the link in getText and the HtmlUtils
   * title show.
   */
  private String nl() {
    return "<br/>";
  }
}
