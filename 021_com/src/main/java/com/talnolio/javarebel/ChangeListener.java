/*
 * Accepts every resource, does nothing per resource, and on any message marks a RuleCache context
 * dirty; other contexts are ignored.
 */
package com.talnolio.javarebel;

final class ChangeListener implements Listener {
    ChangeListener(Owner owner) {
    }

    public final boolean shouldProcess(Context context, Attributes attributes) {
        return true;
    }

    public final void onResource(Context context, Attributes attributes) {}

    public final void onMessage(Context context, String message) {
        if (context instanceof RuleCache) {
            RuleCache ruleCache = (RuleCache) context;
            ruleCache.setDirty(true);
        }
    }
}
