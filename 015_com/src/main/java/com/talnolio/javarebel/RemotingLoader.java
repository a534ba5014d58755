/*
 * Both public entry points return null when the remoting plugin is disabled or no remote
 * configuration is found. They also return null, after logging, when anything throws. Otherwise
 * load starts the embedded server if needed, registers the app under the configuration's id and
 * returns the app's resource configuration. A stop watch times load and is stopped on every path.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

/**
 * Loads the remoting configuration of an application and registers the application with the remoting manager.
 */
public class RemotingLoader {

    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

    public static Resources loadFromContext(RebelServletContext context) {
        if (!RemotingUtils.isPluginEnabled()) {
            return null;
        }
        try {
            return load(RemotingContext.forServletContext(context));
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    public static Resources loadFromResource(Resource res) {
        if (!RemotingUtils.isPluginEnabled()) {
            return null;
        }
        try {
            return load(RemotingContext.forUrl(res.toURL()));
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    private static Resources load(RemotingContext context) throws IOException {
        if (context == null) {
            return null;
        }
        StopWatch sw = log.createStopWatch("RemotingResourceConf");
        try {
            RemoteConfig spec = context.getRemotingSpec();
            if (spec == null) {
                return null;
            }
            // The server is started only once a configuration exists; EmbeddedRemoting's flag
            // makes repeated calls return at once.
            EmbeddedRemoting.start();
            RemotingAppImpl app = register(context, spec);
            return app.getResourceConf();
        } finally {
            sw.stop();
        }
    }

    /**
     * Synchronized, so concurrent loads for the same id find one app instead of creating two. The
     * context is then added to whichever app was found or created.
     */
    private static synchronized RemotingAppImpl register(RemotingContext context, RemoteConfig spec) throws IOException {
        // The cast requires the factory to return a RemotingManagerImpl. Any other type throws
        // ClassCastException, which the public callers catch and log.
        RemotingManagerImpl mgr = (RemotingManagerImpl) RemotingManagerFactory.getInstance();
        // An app whose key settings differ from the spec is dropped before the lookup, so it is
        // created anew.
        mgr.invalidateOnKeyChange(spec);
        RemotingAppImpl app = (RemotingAppImpl) mgr.find(spec.getId());
        if (app == null) {
            app = new RemotingAppImpl(context);
            mgr.register(app);
        }
        app.addContext(context);
        return app;
    }
}
