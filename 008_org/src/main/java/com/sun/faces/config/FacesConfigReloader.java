/*
 * Watches a set of JSF configuration URLs by their last-modified times and, when one has changed,
 * rebuilds the running application's configuration in place. One reloader is kept per servlet
 * context on the JrApplicationAssociate; create attaches it and destroy detaches it. Each reload
 * call first runs checkUpdate, which waits for the configured check interval and then polls every
 * resource. On a change, it clears listener, lifecycle, associate and bean manager state, re-runs
 * the config manager inside a temporary init context, and then re-initializes each tracked bean. A
 * FacesConfigReloader2 instance makes reload hand over to that subclass's own reload.
 */
package com.sun.faces.config;

import com.sun.faces.application.ApplicationAssociate;
import com.sun.faces.application.JrApplication;
import com.sun.faces.application.JrApplicationAssociate;
import com.sun.faces.application.JrInitFacesContext;
import com.sun.faces.lifecycle.JrLifecycle;
import com.sun.faces.mgbean.BeanManager;
import com.sun.faces.mgbean.BeanTracker;
import com.sun.faces.mgbean.ReinitializableBeanManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.support.URLResource;

public class FacesConfigReloader {

    private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");
    

    /**
     * Minimum number of milliseconds between two real timestamp polls, read once when the class
     * loads.
     */
    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();    
    
    protected List<ReloadableResource> resources = new ArrayList<ReloadableResource>();
    /**
     * Starts at construction time, so the first real poll happens only after a full interval has
     * passed since creation.
     */
    protected long lastCheck = System.currentTimeMillis();

    /**
     * Accepts URL and URI elements. A URI that cannot become a URL, or an element of any other
     * type, is logged and skipped, so the list may end up shorter than the input.
     */
    protected FacesConfigReloader(List<?> urls) {
        for (Object o : urls) {
            URL u = null;
            if (o instanceof URL) {
                u = (URL)o;
            } else if (o instanceof URI) {
                try {
                    u = ((URI)o).toURL();
                } catch (MalformedURLException e) {
                }
            }
            
            if (u == null) {
                LOG.log("Unknown mojarra config " + o);
                continue;
            }
            LOG.log("Watching mojarra config " + u);
            resources.add(new ReloadableResource(u));
        }
    }

    /**
     * Synchronized so that two concurrent requests cannot both poll and both report the same
     * change. Returns true when at least one resource is newer than last seen.
     */
    public synchronized boolean checkUpdate() {
        long diff = System.currentTimeMillis() - lastCheck;
        // With an interval of 2000 ms and a last poll 500 ms ago, diff is 500, so this returns
        // false without touching any file.
        if (diff < CHECK_INTERVAL) {
            return false;
        }

        boolean result = false;
        for (ReloadableResource r : resources) {
            // The non-short-circuit |= makes every resource run its check, so all stored
            // timestamps advance in one pass even after an earlier resource has already reported a
            // change.
            result |= r.checkUpdate();
        }

        // Taken after polling, so the next interval counts from the end of this pass.
        lastCheck = System.currentTimeMillis();

        return result;
    }    
    
    /**
     * Installs a reloader only when the associate is a JrApplicationAssociate without one, so
     * repeated calls keep the first instance and its URL list.
     */
    public static void create(ServletContext sc, List<?> urls) {        
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        
        if (aa instanceof JrApplicationAssociate) {
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
            
            if (jrAa.getFacesConfigReloader() == null) {
                jrAa.setFacesConfigReloader(new FacesConfigReloader(urls));
            }
        }
    }
    
    public static void destroy(ServletContext sc) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(sc);
        
        if (aa instanceof JrApplicationAssociate) {

            // set associate's faces reloader to null to make sure once the
            // context is destroyed, reloader is also deleted
            
            JrApplicationAssociate jrAa = (JrApplicationAssociate) aa;
            
            jrAa.setFacesConfigReloader(null);
        }
    }
    
    
    
    /**
     * Returns quietly whenever a piece is missing: no JrApplicationAssociate, no servlet context,
     * no reloader, no change, or managers that cannot be reinitialized.
     */
    public static void reload(JrLifecycle lifecycle, FacesContext context) {
        ApplicationAssociate aa = ApplicationAssociate.getInstance(context.getExternalContext());
        if (!(aa instanceof JrApplicationAssociate)) {
            return;
        }
        
        JrApplicationAssociate jrApplicationAssociate = (JrApplicationAssociate)aa;        
        
        ServletContext sc = getServletContext(context);
        if (sc == null) {
            LOG.trace("ServletContext is null");
            return;
        }
        
        FacesConfigReloader reloader = jrApplicationAssociate.getFacesConfigReloader();
        if (reloader == null) {
            LOG.echo("FacesConfigReloader is null");
            return;
        }

        // The subclass brings its own reload path, so it is chosen before this class's change
        // check runs.
        if (reloader instanceof FacesConfigReloader2) {
            FacesConfigReloader2.reload(lifecycle, context);
            return;
        }
        
        if (!reloader.checkUpdate()) {
            return;
        }
        
        // A true checkUpdate has already advanced the stored timestamps, so any early return below
        // leaves this change unreloaded until the files change again.
        BeanManager bm = aa.getBeanManager();
        if (!(bm instanceof ReinitializableBeanManager)) {
            LOG.echo("BeanManager is not reinitializable");
            return;
        }
        
        ReinitializableBeanManager rbm = (ReinitializableBeanManager) bm;
        
        
        ConfigManager cm = ConfigManager.getInstance();
        if (!(cm instanceof ReinitalizableConfigManager)) {
            LOG.echo("ConfigManager is not reinitializable");
            return;
        }
        
        ReinitalizableConfigManager rcm = (ReinitalizableConfigManager) cm;
        
        
        LOG.echo("Reloading configuration");
        
        Application app = context.getApplication();
        
        // Listeners are removed before reinitialize, so the rebuilt configuration starts without
        // the previously subscribed listeners; a plain Application keeps its listeners.
        if (app != null) {
            if (app instanceof JrApplication) {
                LOG.log("Unsubscribing event listeners");
                ((JrApplication) app).unsubscribeEventListeners();
            } else {
                LOG.log("Application does not allow to unsubscribe listeners");
            }
        } else {
            LOG.log("Application is null");
        }
        

        // State is cleared before rebuilding, so nothing cached by the lifecycle, associate or
        // bean manager outlives the old configuration.
        lifecycle.clearState();
        jrApplicationAssociate.clearState(context);
        rbm.clearState();
        
        
        InitFacesContext ifc = null;
        
        StopWatch sw = LOG.createStopWatch("FacesConfigReloader.reinitialize");
        
        enterReload();
        try {
            // A fresh init context is made current for reinitialize. It is released in finally,
            // together with the reload marker and the stopwatch, even if reinitialize throws, so
            // isReloading reports true only during this block.
            ifc = new InitFacesContext(sc);
            
            if (ifc instanceof JrInitFacesContext) {
                ((JrInitFacesContext) ifc).setToCurrentInstance();
            }
            
            rcm.reinitialize(sc);
        } finally {
            if (ifc != null) {
                ifc.release();
            }
            
            exitReload();
            
            if (sw != null) {
                sw.stop();
            }
        }
        
        
        // Beans tracked before the reload are re-initialized only after the config manager has
        // finished. Each map key is a bean instance and its value is the bean's name.
        BeanTracker bt = rbm.getBeanTracker();
        reinitializeBeans(rbm, context, bt.getAllBeans());
    }
    

    private static void reinitializeBeans(ReinitializableBeanManager rbm, FacesContext context, Map<Object, String> beans) {
        for (Map.Entry<Object, String> entry : beans.entrySet()) {
            String name = entry.getValue();
            Object bean = entry.getKey();
            
            rbm.reinitializeBean(name, bean, context);
        }
        
    }    
    
    /**
     * Returns null when the external context does not wrap a ServletContext; the reload methods
     * treat that as nothing to do.
     */
    protected static ServletContext getServletContext(FacesContext context) {
        Object sc = context.getExternalContext().getContext();
        
        if (sc instanceof ServletContext) {
            return (ServletContext) sc;
        }
        
        return null;
    }

    /**
     * Remembers a URL's last-modified time from construction. Only a strictly newer time counts as
     * a change, so an equal or older timestamp returns false and leaves the stored value as it is.
     */
    private static class ReloadableResource {
        
        private URLResource resource;
        private long lastModified;
        
        public ReloadableResource(URL url) {
            resource = new URLResource(url);
            lastModified = resource.lastModified();
        }
        
        public boolean checkUpdate() {
            long resModified = resource.lastModified();
            if (resModified > lastModified) {
                lastModified = resModified;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Key for the reload marker, derived from the identity of this class object.
     */
    private static final String RELOAD_KEY = MiscUtil.identityToString(FacesConfigReloader.class);
    
    private static void enterReload() {
        MonitorUtil.enter(RELOAD_KEY);
    }

    private static void exitReload() {
        MonitorUtil.exit(RELOAD_KEY);
    }    

    /**
     * True while a reload is between enterReload and exitReload.
     */
    public static boolean isReloading() {
        return MonitorUtil.isActive(RELOAD_KEY);
    }
    
    
    
}
