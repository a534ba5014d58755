/*
 * Registry of remoting apps keyed by remoting id, backed by a plain HashMap guarded by
 * synchronized methods. Apps are added by register and looked up by id or hash. Context and
 * configuration changes are handed as callbacks to forEachApp, which runs each on every registered
 * app. deleteApp removes and destroys an app only when preservation is turned off.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;

public class RemotingManagerImpl implements RemotingManager
{
	final static Logger log = LoggerFactory.getInstance()
	.productPrefix("Remoting");

    private Map  apps = new HashMap();

    public RemotingApp find(String remotingId)
    {
        log.log("Searching RemotingApp by id: " + remotingId);
        return (RemotingAppImpl)apps.get(remotingId);
    }

    public synchronized RemotingApp findByHash(String hash)
    {
        if (hash == null)
        {
            return null;
        }
        log.log("Searching RemotingApp by hash: " + hash);

        // Linear scan over all apps: the first whose remoting hash equals the argument wins, and a
        // null hash returns null without a scan.
        Collection values = apps.values();
        for (Iterator i = values.iterator(); i.hasNext();)
        {
            RemotingApp app = (RemotingApp)i.next();
            if (hash.equals(app.getRemotingHash()))
            {
                return app;
            }
        }

        return null;
    }

    public synchronized void register(RemotingAppImpl app)
    {
        if (apps.containsKey(app.getRemotingId()))
        {
            throw new IllegalArgumentException("Remoting with that ID is already registered");
        }

        log.log("Registering RemotingApp: " + app.getRemotingId());
        apps.put(app.getRemotingId(), app);
    }

    private synchronized void forEachApp(final ActionCallback conf) {
        final Collection values = apps.values();
        // Values are copied to an array first, so a callback that removes an app, as deleteApp
        // does, does not disturb the iteration; the lock is held for the whole loop.
        final RemotingAppImpl[] vs = new RemotingAppImpl[values.size()];
        values.toArray(vs);
        for (int i = 0; i < vs.length; i++) {
            conf.accept(vs[i]);
        }
    }

    public void registerContext(final RebelServletContext servletContext, final ResourceConf conf) {
        forEachApp(new ConfContextRegistrar(this, conf, servletContext));
    }

    public void unregisterContext(final RebelServletContext servletContext) {
        forEachApp(new ContextUnregistrar(this, servletContext));
    }

    public void updateConf(final String ctxPath, final ResourceConf conf) {
        forEachApp(new ConfUpdater(this, conf, ctxPath));
    }

    public void removeApp(final String id) {
        forEachApp(new AppRemover(this, id));
    }

    final void deleteApp(final RemotingAppImpl app) {
        // Preservation defaults to true, so apps are kept unless
        // rebel.remoting.preserveRemotingApps is set to false.
        final boolean preserve = RebelProperties.getBooleanProperty("rebel.remoting.preserveRemotingApps", true);
        if (preserve) {
            log.log("Deleting of remotingApp '" + app.getRemotingId() + "' prevented");
            return;
        }
        log.log("preserveRemotingApps=false -> remove app");
        // The map entry is removed before destroy, so the id is free for a new registration even
        // if file cleanup fails.
        apps.remove(app.getRemotingId());
        app.destroy();
    }
}
