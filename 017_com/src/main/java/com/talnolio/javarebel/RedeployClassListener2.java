/*
 * Class reload listener that marks its RedeployStats as changed on every class event, whatever the
 * event type; the redeploy thread polls that flag.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassEventListener;

class RedeployClassListener2
implements ClassEventListener {
    final RedeployStats redeployThread;

    RedeployClassListener2(RedeployStats redeployStats) {
        this.redeployThread = redeployStats;
    }

    public void onClassEvent(int eventType, Class klass) {
        RedeployStats.setClassChanged(this.redeployThread, true);
    }

    public int priority() {
        return PRIORITY_DEFAULT;
    }
}
