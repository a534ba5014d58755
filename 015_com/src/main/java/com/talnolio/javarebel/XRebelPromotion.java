/*
 * Sets up the JDBC query promotion. Creation reads the threshold and the development flag from
 * configuration and picks a listener. registerListener adds that listener to the JDBC integration
 * only when it reports itself active. The counted listener calls back into unregisterListener and
 * showNotification. The preferences passed in hold the shown count that CountedPromotionListener
 * reads and writes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jdbc.JdbcIntegrationFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;

public class XRebelPromotion {
    private static final int DEFAULT_THRESHOLD = 10;
    private static final String DEV_PROPERTY = "rebel.xrebel_promotion_dev";
    private static final String SHOWN_COUNT_KEY = "promotion.xrebel-notification.shown.count";
    private static final String THRESHOLD_PROPERTY = "rebel.xrebel_promotion_threshold";
    private final PromotionListener listener;
    final Preferences preferences;
    static final Logger LOG = LoggerFactory.getLogger("JDBC");
    private static final String PROMOTION_URL = "https://vendor.example/software/xrebel/?utm_source=jrebelIDE&utm_medium=notify&promotion.xrebel-notification";
    /**
     * With a limit of 1, a stored shown count of 1 or more keeps the counted listener inactive.
     */
    static final Integer MAX_SHOWN_COUNT = 1;

    public static XRebelPromotion create(Preferences preferences) {
        return new XRebelPromotion(preferences);
    }

    private XRebelPromotion(Preferences preferences) {
        this.preferences = preferences;
        // The development flag selects the listener that notifies on every qualifying request
        // instead of counting.
        boolean isDev = ConfigurationFactory.getInstance().getBoolean(DEV_PROPERTY);
        String thresholdString = ConfigurationFactory.getInstance().getProperty(THRESHOLD_PROPERTY);
        // An unparsable value is logged and this default kept.
        int threshold = DEFAULT_THRESHOLD;
        // An absent property keeps the default of 10.
        if (thresholdString != null) {
            try {
                threshold = Integer.parseInt(thresholdString);
            } catch (NumberFormatException e) {
                LOG.error(e);
            }
        }
        if (isDev) {
            this.listener = new ThresholdPromotionListener(threshold);
        } else {
            this.listener = new CountedPromotionListener(this, threshold);
        }
    }

    /**
     * Sends one INFO notification that names the query count in both its title and its message.
     * The message carries a link to the promotion page.
     */
    static void showNotification(int queries) {
        StringBuilder builder = new StringBuilder();
        builder.append("The last HTTP request you made in your application invoked ").append(queries).append(" SQL queries. ").append("<a href=\"").append(PROMOTION_URL).append("\">Try our lightweight profiler</a> to troubleshoot.");
        IDENotifications.IDENotificationLevel level = IDENotifications.IDENotificationLevel.INFO;
        String message = builder.toString();
        IDENotificationsFactory.getInstance().notify("HTTP request invoked " + queries + " SQL queries", message, level, IDENotifications.IDENotificationType.XREBEL_PROMOTION);
    }

    public void unregisterListener() {
        JdbcIntegrationFactory.getInstance().removeListener(this.listener);
    }

    public void registerListener() {
        // An inactive listener, for example one with a threshold of 0 or null preferences, is
        // never added.
        if (this.listener.isActive()) {
            JdbcIntegrationFactory.getInstance().addListener(this.listener);
        }
    }
}
