/*
 * Decides when to show an achievement popup about avoided redeploys and saved time, then builds
 * and shows it. The no-argument run returns early when "notify.achievements" is disabled.
 * Otherwise it asks AchievementCalculator whether to show anything, based on the stats and two
 * numbers stored in persistent settings. composeContents picks a milestone message and writes the
 * current saved hours and redeploy count back as the new stored numbers. The other run overloads
 * turn a Message or string into a 30-second promotional popup, which can be tied to a project.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.notifications.popup.styled.StyledHandlerId;

import org.zeroturnaround.jrebel.client.stats.AchievementCalculator;
import org.zeroturnaround.jrebel.client.stats.StatsFile;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

/**
 * Pops up the stats notification popup.
 */
public class StatsNotificationPopup {

    /**
     * The settings key holding the saved hours recorded at the last composed popup.
     */
    private static final String LAST_VAL_KEY = "stats.last.val";
    /**
     * The settings key holding the total redeploy count recorded at the last composed popup.
     */
    private static final String LAST_DEPLOY_COUNT_KEY = "stats.last.deploy.count";
    private StatsFile stats;

    public StatsNotificationPopup(StatsFile stats) {
        this.stats = stats;
    }

    /**
     * Looks up the settings state again on every call instead of caching it.
     */
    private PersistentSettings getSettings() {
        return PersistentSettingsManager.getInstance().getState();
    }

    public void run() {
        if (getSettings().isDisabled("notify.achievements")) {
            return;
        }
        // The stored numbers are passed as they are here, possibly null, while composeContents
        // replaces a missing hour value with 0.
        if (AchievementCalculator.shouldShow(stats, getSettings().getNum(LAST_DEPLOY_COUNT_KEY), getSettings().getNum(LAST_VAL_KEY))) {
            run(composeContents());
        }
    }

    public void run(Message message) {
        run(message.toString());
    }

    public void run(Message message, Project context) {
        run(message.toString(), context);
    }

    /**
     * IDE Project context aware popup.
     *
     * @param contents popup contents
     * @param context IDE project
     */
    public void run(String contents, Project context) {
        // The popup is created for the given project and otherwise behaves like the context-free
        // variant.
        run(PopupManager.getInstance().create(context), contents);
    }

    public void run(String contents) {
        run(PopupManager.getInstance().create(), contents);
    }

    /**
     * Every path ends here: text, branded title, 30-second duration and the promotional style are
     * set on the popup, and execute shows it.
     */
    public void run(PopupManager.JRebelPopup popup, String contents) {
        popup.setText(contents)
                .setTitle(getTitle())
                .setDuration(TimeAmount.seconds(30))
                .setType(StyledHandlerId.PROMOTIONAL_NOTIFICATION)
                .execute();
    }

    /**
     * Adds html to the String returned from {@link #getText()}.
     *
     * @return Html to show.
     */
    private String composeContents() {
        // fill in personalized content
        Message message = createMessage();
        // The saved-hours sentence is the fallback content. A milestone setter overwrites it, and
        // the default branch keeps it.
        message.content = getText();

        Integer lastPopupAt = getSettings().getNum(LAST_VAL_KEY);
        // A missing value, as before any popup was composed, counts as 0 hours.
        if (lastPopupAt == null) {
            lastPopupAt = 0;
        }

        switch (AchievementCalculator.whatToShow(stats, getSettings().getNum(LAST_DEPLOY_COUNT_KEY), lastPopupAt)) {
            case REDEPLOY_1:
                setFirstRedeploy(message);
                break;
            case REDEPLOY_100:
                set100Redeploys(message);
                break;
            case REDEPLOY_N:
                // The long redeploy total is cast to int for the message text.
                setNRedeploys(message, (int) stats.getTotalNumberOfRedeploys());
                break;
            case HOUR_24:
                set24Hour(message);
                break;
            case HOUR_40:
                set40Hour(message);
                break;
            case HOUR_80:
                set80Hour(message);
                break;
            case HOUR_160:
                set160Hour(message);
                break;
            case HOUR_320:
                set320Hour(message);
                break;
            default:
                break;
        }

        // update history
        getSettings().setNum(LAST_VAL_KEY, (int)stats.getTotalSavedTime().toHours());
        getSettings().setNum(LAST_DEPLOY_COUNT_KEY, (int) stats.getTotalNumberOfRedeploys());
        return message.toString();
    }

    /**
     * Redeploy milestones set only the content. The hour milestones below also fill in share text,
     * a URL and the share flag.
     */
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
        message.content = "Wow. You've now prevented 2 months (320 hours) of redeploys using JRebel." + nl() + "Champagne for everyone!";
        message.sharedText = "I've saved 320 coding hours (8 work weeks) by using #JRebel. Champagne for everyone!";
        message.sharedUrl = "http://vendor.example/software/product/";
        message.share = true;
    }

    public void set160Hour(Message message) {
        message.content = "Ok, this is getting awesome. You've prevented 4 weeks (160 hours) of redeploys using JRebel." + nl();
        message.sharedText = "I've saved 4 work weeks by using #JRebel. I love the smell of fresh bonuses in the morning!";
        message.sharedUrl = "http://vendor.example/software/product/";
        message.share = true;
    }

    public void set80Hour(Message message) {
        message.content = "Wow! You've eliminated 2 work weeks (80 hours) of redeploys with JRebel." + nl() + "Think the PHB will give extra vacation time?";
        message.sharedText = "I've saved 80 hours (2 work weeks) by using #JRebel. If only that translated into extra vacation time!";
        message.sharedUrl = "http://vendor.example/software/product/";
        message.share = true;
    }

    public void set40Hour(Message message) {
        message.content = "You've prevented an entire work week (40 hours) of redeploys." + nl() + "What can you do with that extra week? ";
        message.sharedText = "I've saved 40 hours (1 work week) by using #JRebel. What can you do with an extra coding week?";
        message.sharedUrl = "http://vendor.example/software/product/";
        message.share = true;
    }

    public void set24Hour(Message message) {
        message.content = "You've saved 1 full day (24 hours) of redeploys. You deserve a raise!";
        message.sharedText = "I've saved 24 coding hours by using #JRebel. I deserve a raise!";
        message.sharedUrl = "http://vendor.example/software/product/";
        message.share = true;
    }

    public Message createMessage() {
        return new Message();
    }

    /**
     * Generates the popup title.
     *
     * @return Title with branding
     */
    public String getTitle() {
        // The title text is passed to HtmlUtils.fullJRebelHtml together with an empty string.
        return HtmlUtils.fullJRebelHtml("Your Redeploy Stats - courtesy of ", "");
    }

    public String getText() {
        long hours = stats.getTotalSavedTime().toHours();
        // Singular only for exactly one hour: 1 gives "1 hour!", while 0 or 2 give "hours!".
        return "<a href=\"http://www.vendor.example/product\">JRebel</a> has saved you " + hours + (hours == 1 ? " hour!" : " hours!");
    }

    /**
     * Returns an HTML line break, used to split milestone messages into two lines inside the
     * popup.
     */
    private String nl() {
        return "<br/>";
    }
}
