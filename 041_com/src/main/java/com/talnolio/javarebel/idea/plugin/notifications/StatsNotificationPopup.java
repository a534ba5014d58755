/*
 * Shows achievement popups built from redeploy statistics: the first redeploy, 100 to 600
 * redeploys, and thresholds of 24, 40, 80, 160 and 320 saved hours. run compares the stats with
 * the redeploy count and saved hours stored in persistent settings to decide whether anything has
 * changed. composeContents then builds the message and stores the current values, so the same
 * milestone is not announced twice. The other run overloads show any text through a PopupManager
 * popup with this class's title, a 30-second duration and a fixed type code.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;

import org.zeroturnaround.jrebel.client.stats.StatsFile;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class StatsNotificationPopup {

  private StatsFile stats;

  private static final String LAST_VAL_KEY    = "stats.last.val";
  private static final String LAST_DEPLOY_COUNT_KEY = "stats.last.deploy.count";

  public StatsNotificationPopup(StatsFile stats) {
    this.stats = stats;
  }

  private PersistentSettings getSettings() {
    return PersistentSettingsManager.getInstance().getState();
  }

  public void run() {

    // Returns early when achievements are disabled or the redeploy count equals the stored one.
    // For a count that is not a milestone, a popup appears only when the whole hours saved differ
    // from the stored hours. For example, stored 23 hours against a current 24 with 57 redeploys
    // shows a popup, while stored 24 against a current 24 does not.
    int lastDeployCount = getSettings().getNum(LAST_DEPLOY_COUNT_KEY);

    if( getSettings().isDisabled("notify.achievements") ){
      return;
    }

    // Return if no change or redeploys
    if( lastDeployCount == stats.getTotalNumberOfRedeploys() ){
      return;
    }

    if (!isMilestone(stats.getTotalNumberOfRedeploys())) {
      if (getSettings().getNum(LAST_VAL_KEY).equals((int) stats.getTotalSavedTime().toHours())) {
        return;
      }
    }

    run(composeContents());
  }

  public void run(final Message message) {
    run(message.toString());
  }

  public void run(final Message message, Project context) {
    run(message.toString(), context);
  }

  public void run(final String contents, final Project context) {
    run(PopupManager.getInstance().create(context), contents);
  }

  public void run(final String contents) {
    run(PopupManager.getInstance().create(), contents);
  }

  /**
   * Every overload ends here; execute still applies PopupManager's on/off and repeat filters, so a
   * composed message can be dropped after its values are already stored.
   */
  public void run(final PopupManager.JRebelPopup popup, final String contents) {
    popup
      .setText(contents)
      .setTitle(getTitle())
      .setDuration(TimeAmount.seconds(30))
      .setType(1005)
      .execute();

  }

  /**
   * True for 1 and for every multiple of 100, such as 100 and 700, and also for 0.
   */
  public boolean isMilestone(int numberOfDeploys) {
    return numberOfDeploys == 1 || numberOfDeploys % 100 == 0;
  }

  /**
   * Starts from the total-hours text and lets each later match overwrite content. A crossed hour
   * threshold therefore beats a redeploy milestone, and the highest threshold crossed since the
   * last popup wins.
   */
  private String composeContents() {
    Message message = this.createMessage();
    message.content = getText();

    if (stats.getTotalNumberOfRedeploys() == 1) {
      setFirstRedeploy(message);
    }

    if (stats.getTotalNumberOfRedeploys() == 100) {
      set100Redeploys(message);
    }

    // Counts from 700 up pass isMilestone but match none of these branches, so they show the plain
    // hours text unless an hour threshold was crossed.
    if (stats.getTotalNumberOfRedeploys() == 200
        || stats.getTotalNumberOfRedeploys() == 300
        || stats.getTotalNumberOfRedeploys() == 400
        || stats.getTotalNumberOfRedeploys() == 500
        || stats.getTotalNumberOfRedeploys() == 600) {
      setNRedeploys(message, stats.getTotalNumberOfRedeploys());
    }

    // A missing stored value counts as 0, so thresholds already passed before any value was stored
    // can be announced.
    Integer lastPopupAt = PersistentSettingsManager.getInstance().getState().getNum(LAST_VAL_KEY);
    if( lastPopupAt == null){
      lastPopupAt = 0;
    }


    // Hours saved
    long hours = stats.getTotalSavedTime().toHours();
    // A threshold fires only when the stored hours were below it and the current hours reach it.
    // For example, stored 30 and current 85 set the 40-hour text and then the 80-hour text, so the
    // 80-hour text remains.
    if (lastPopupAt < 24 && 24 <= hours) {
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

    // Storing both values makes the next run return early until the redeploy count changes again.
    getSettings().setNum(LAST_VAL_KEY,(int) stats.getTotalSavedTime().toHours());
    int lastDeployCount = stats.getTotalNumberOfRedeploys();
    getSettings().setNum(LAST_DEPLOY_COUNT_KEY, lastDeployCount);

    return message.toString();
  }

  public void setNRedeploys(Message message, int deploys) {
    message.content = "Unstoppable! " + deploys + " redeploys prevented!";
  }

  public void set100Redeploys(Message message) {
    message.content = "Redeploy killing rampage! 100 redeploys prevented!";
  }

  public void setFirstRedeploy(Message message) {
    message.content = "First redeploy prevented! You're on the right track! Keep on!";
  }

  public void set320Hour(Message message) {
    message.content = "Wow. You've now prevented 2 months (320 hours) of redeploys using JRebel.<br/>Champagne for everyone!";
    message.sharedText = "I've saved 320 coding hours (8 work weeks) by using #JRebel. Champagne for everyone!";
    message.sharedUrl = "http://vendor.example/software/jrebel/";
    message.share = true;
  }

  public void set160Hour(Message message) {
    message.content = "Ok, this is getting awesome. You've prevented 4 weeks (160 hours) of redeploys using JRebel.<br/>";
    message.sharedText = "I've saved 4 work weeks by using #JRebel. I love the smell of fresh bonuses in the morning!";
    message.sharedUrl = "http://vendor.example/software/jrebel/";
    message.share = true;
  }

  public void set80Hour(Message message) {
    message.content = "Wow! You've eliminated 2 work weeks (80 hours) of redeploys with JRebel.<br/>Think the PHB will give extra vacation time?";
    message.sharedText = "I've saved 80 hours (2 work weeks) by using #JRebel. If only that translated into extra vacation time!";
    message.sharedUrl = "http://vendor.example/software/jrebel/";
    message.share = true;
  }

  public void set40Hour(Message message) {
    message.content = "You've prevented an entire work week (40 hours) of redeploys.<br/>What can you do with that extra week? ";
    message.sharedText = "I've saved 40 hours (1 work week) by using #JRebel. What can you do with an extra coding week?";
    message.sharedUrl = "http://vendor.example/software/jrebel/";
    message.share = true;
  }

  public void set24Hour(Message message) {
    message.content = "You've saved 1 full day (24 hours) of redeploys. You deserve a raise!";
    message.sharedText = "I've saved 24 coding hours by using #JRebel. I deserve a raise!";
    message.sharedUrl = "http://vendor.example/software/jrebel/";
    message.share = true;
  }

  public Message createMessage() {
    return new Message();
  }

  public String getTitle() {
    return HtmlUtils.fullJRebelHtml("Your Redeploy Stats - courtesy of ","");
  }

  public String getText() {
    return "<a href=\"http://www.vendor.example/jrebel\">JRebel</a> has saved you " + stats.getTotalSavedTime().toHours() + " hours!";
  }

  private String nl() {
    return "<br/>";
  }

}
