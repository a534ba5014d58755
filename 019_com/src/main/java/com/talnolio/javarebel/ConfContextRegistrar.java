/*
 * Callback the manager runs on each registered app: when the app's ResourceConf equals the given
 * conf, it logs and adds the servlet context to that app's live servlet-context set, which makes
 * the app non-idle.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ConfContextRegistrar implements ActionCallback {
    final ResourceConf conf;
    final RebelServletContext servletContext;
    final RemotingManagerImpl manager;

    ConfContextRegistrar(final RemotingManagerImpl manager, final ResourceConf conf, final RebelServletContext servletContext) {
        this.manager = manager;
        this.conf = conf;
        this.servletContext = servletContext;
    }
    
    public void accept(final RemotingAppImpl app) {
        if (conf.equals(app.getResourceConf())) {
            RemotingManagerImpl.log.log("Registering servlet context for " + app.getRemotingId());
        	app.getServletContexts().add(servletContext);
        }
    }
}
