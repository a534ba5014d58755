/*
 * Development variant of the promotion listener. It is active for any positive threshold and shows
 * the notification each time a request's query count reaches the threshold. It keeps no shown
 * count and never unregisters.
 */
package com.talnolio.javarebel;

class ThresholdPromotionListener implements PromotionListener {
    private final int threshold;

    public ThresholdPromotionListener(int threshold) {
        this.threshold = threshold;
    }

    @Override // com.talnolio.javarebel.PromotionListener
    public boolean isActive() {
        return this.threshold > 0;
    }

    @Override // org.zeroturnaround.javarebel.jdbc.JdbcIntegrationListener
    public void onQueries(int queriesCount) {
        if (queriesCount >= this.threshold) {
            XRebelPromotion.showNotification(queriesCount);
        }
    }
}
