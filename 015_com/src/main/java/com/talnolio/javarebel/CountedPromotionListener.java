/*
 * Decides whether the JDBC query promotion may run. Once a request's query count reaches the
 * threshold, it shows the promotion and stops listening. The shown count is kept as a decimal
 * string in the owning XRebelPromotion's preferences. isActive reads it through isLimitReached,
 * and onQueries raises it through incrementShownCount. The first time the threshold is met, the
 * listener unregisters itself whether or not the count could be written.
 */
package com.talnolio.javarebel;

class CountedPromotionListener implements PromotionListener {
    final XRebelPromotion promotion;
    private final int threshold;

    public CountedPromotionListener(XRebelPromotion promotion, int threshold) {
        this.promotion = promotion;
        this.threshold = threshold;
    }

    /**
     * Checked before registration, and each disabled case is logged. With MAX_SHOWN_COUNT of 1, a
     * stored count of "1" means the limit is reached and the listener stays inactive.
     */
    @Override // com.talnolio.javarebel.PromotionListener
    public boolean isActive() {
        if (this.promotion.preferences == null) {
            XRebelPromotion.LOG.error("XRebel JDBC Promotion disabled, preferences == null");
            return false;
        } else if (this.threshold <= 0) {
            XRebelPromotion.LOG.info("XRebel JDBC Promotion disabled, threshold = " + this.threshold);
            return false;
        } else if (!isLimitReached(XRebelPromotion.MAX_SHOWN_COUNT.intValue())) {
            return true;
        } else {
            XRebelPromotion.LOG.info("XRebel JDBC Promotion disabled (Exceeded max count " + XRebelPromotion.MAX_SHOWN_COUNT + ")");
            return false;
        }
    }

    private boolean isLimitReached(int limit) {
        String value = this.promotion.preferences.get("promotion.xrebel-notification.shown.count");
        // An absent count means the promotion was never shown. A value that fails to parse is
        // deleted, so later reads start from zero.
        if (value != null) {
            try {
                int shownCount = Integer.valueOf(Integer.parseInt(value)).intValue();
                if (shownCount >= limit) {
                    return true;
                }
                return false;
            } catch (NumberFormatException e) {
                XRebelPromotion.LOG.error(e);
                this.promotion.preferences.remove("promotion.xrebel-notification.shown.count");
                return false;
            }
        }
        return false;
    }

    /**
     * An absent count becomes "1" and "3" becomes "4". A corrupt value is removed and false is
     * returned, so no notification is shown for it.
     */
    private boolean incrementShownCount() {
        String newValue;
        String value = this.promotion.preferences.get("promotion.xrebel-notification.shown.count");
        if (value != null) {
            try {
                newValue = Integer.toString(Integer.valueOf(Integer.parseInt(value)).intValue() + 1);
            } catch (NumberFormatException e) {
                XRebelPromotion.LOG.error(e);
                this.promotion.preferences.remove("promotion.xrebel-notification.shown.count");
                return false;
            }
        } else {
            newValue = "1";
        }
        this.promotion.preferences.put("promotion.xrebel-notification.shown.count", newValue);
        return true;
    }

    @Override // org.zeroturnaround.javarebel.jdbc.JdbcIntegrationListener
    public void onQueries(int queriesCount) {
        // A count below the threshold does nothing. With threshold 10, a request with 12 queries
        // records the showing, sends the notification and stops listening.
        if (queriesCount >= this.threshold) {
            if (!incrementShownCount()) {
                this.promotion.unregisterListener();
            } else {
                XRebelPromotion.showNotification(queriesCount);
                this.promotion.unregisterListener();
            }
        }
    }
}
