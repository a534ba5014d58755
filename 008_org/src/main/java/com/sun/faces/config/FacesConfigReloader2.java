/*
 * Reloader variant that, once a watched config file changes, hands the whole re-initialization to
 * a stored JrConfigureListener instead of resetting the bean and config managers itself. The base
 * reload detects this subclass and calls the static reload here. That method reuses the inherited,
 * interval-throttled checkUpdate, clears lifecycle and associate state, and then calls the
 * listener's reinitialize with the servlet context.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.lifecycle.JrLifecycle;

import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FacesConfigReloader2 extends FacesConfigReloader {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");

    /**
     * Kept on each reloader so that the static reload can reach the listener through the
     * associate.
     */
    public JrConfigureListener configureListener;

    /**
     * The base constructor publishes the new reloader on the associate.
     */
    public FacesConfigReloader2(JrApplicationAssociate jrAa, ServletContext sc, List<?> urls, JrConfigureListener configureListener) {
        super(jrAa, sc, urls);
        this.configureListener = configureListener;
    }

    /**
     * Like the base create, this only installs a reloader if none exists.
     */
    public static void create(ServletContext sc, List<?> urls, JrConfigureListener configureListener) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);

        if (aa instanceof JrApplicationAssociate) {
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;

            if (jrAa.getFacesConfigReloader() == null) {
                // The new instance is neither assigned nor returned here.
                new FacesConfigReloader2(jrAa, sc, urls, configureListener);
            }
        }
    }

    public static void reload(JrLifecycle lifecycle, FacesContext context) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(context.getExternalContext());
        if (!(aa instanceof JrApplicationAssociate)) {
            return;
        }

        JrApplicationAssociate jrApplicationAssociate = (JrApplicationAssociate) aa;

        ServletContext sc = getServletContext(context);
        if (sc == null) {
            LOG.log("ServletContext is null");
            return;
        }

        // On the path from the base reload this cast is reached only after an instanceof check.
        FacesConfigReloader2 reloader = (FacesConfigReloader2) jrApplicationAssociate.getFacesConfigReloader();
        if (reloader == null) {
            LOG.echo("FacesConfigReloader is null");
            return;
        }

        if (!reloader.checkUpdate()) {
            return;
        }

        LOG.echo("Reloading configuration...");

        // Unlike the base reload, no listeners are unsubscribed and no beans are re-initialized;
        // state is cleared first, and then the listener rebuilds.
        lifecycle.clearState();
        jrApplicationAssociate.clearState(context);
        reloader.configureListener.reinitialize(sc);        
    }

}
