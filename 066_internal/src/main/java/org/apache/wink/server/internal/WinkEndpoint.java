/*
 * Rescans a JAX-RS web endpoint when its application class is reloaded or when compiled class
 * files change in watched directories. The constructor registers this object, through weak
 * wrappers, as a request listener and as a reload listener for the application class. It also
 * builds one combined watcher over directories taken from the module roots' rebel sources, from
 * plain directory roots, or from the class loader's rebel URLs. Before each request, beforeRequest
 * reloads the tracked classes and calls jrRescan if the watcher reports a change or a class event
 * has set the flag.
 */
package org.apache.wink.server.internal;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class WinkEndpoint implements RequestListener, ClassEventListener 
{
	
	private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix("Apache-Wink");
    private static final ClassFilePathFilter CLASS_FILE_PATH_FILTER = new ClassFilePathFilter();
	
	private final JrJaxRsWebEndpoint endpoint;
    /**
     * Holds only the application class loaded in the constructor; beforeRequest passes it to
     * checkAndReload.
     */
    private final List<Class<?>> reloadableClasses = Collections.synchronizedList(new ArrayList<Class<?>>());
    private final Watcher watcher;
    /**
     * Written by onClassEvent and read and cleared in beforeRequest; volatile makes the write
     * visible across threads.
     */
    private volatile boolean reloadNeeded = false;
    
	public WinkEndpoint(JrJaxRsWebEndpoint endpoint) 
	{
		this.endpoint = endpoint;

        ClassEventListener weakEventListener = WeakUtil.weakCEL(this);

        RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak((RequestListener) this));

        // Built in a local so the final field is assigned once after the try; any exception during
        // setup leaves the watcher null.
        Watcher watcher0 = null;
        try {
            Class<?> klass = endpoint.jrGetAppContextClassLoader().loadClass(endpoint.jrGetAppClassName());
            reloadableClasses.add(klass);
            ReloaderFactory.getInstance().addClassReloadListener(klass, weakEventListener);

            // Do proper watcher making
            List<DirWatcher> watchersList = new ArrayList<DirWatcher>();
			Collection<URL> roots = endpoint.jrGetModuleRoots();
			if (roots != null && roots.size() > 0) 
			{
				for (URL url : roots) {
					RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
					// With no rebel sources for a root, the root itself is watched, but only if it
					// is a directory whose path does not contain ".overlay".
					if (sources != null) {
						for (int i = 0; i < sources.length; i++) {
							watchersList.add(DirWatcher.make(sources[i].getDir(), CLASS_FILE_PATH_FILTER));
						}
					} else {
						File rootAsFile = ResourceUtils.getFile(url);
						if (rootAsFile.isDirectory() && rootAsFile.getPath().indexOf(".overlay") == -1) {
							watchersList.add(DirWatcher.make(rootAsFile, CLASS_FILE_PATH_FILTER));
						}
					}
				}
			} 
			else 
			{
				// When there are no module roots, every rebel URL of the application class loader
				// is watched instead.
				URL[] urls = IntegrationFactory.getInstance().getRebelURLs(endpoint.jrGetAppContextClassLoader());
				for (URL url : urls) {
					jrLogger.info("Add rebel source '{}'", url);
					watchersList.add(DirWatcher.make(ResourceUtils.getFile(url), CLASS_FILE_PATH_FILTER));
				}

			}
			watcher0 = MultiWatcher.make(watchersList);
        } catch (Exception e) {
        	jrLogger.error(e.getMessage(), e);
		}
        watcher = watcher0;
    }

	public void onClassEvent(int eventType, Class<?> klass) 
	{
        jrLogger.info("Class {} reloaded, setting reloadNeeded to true", klass.getName());
        reloadNeeded = true;
	}

	public boolean rawRequest(Object context, Object request, Object response) 
	{
		// Always returns false, so this listener never handles a raw request itself.
		return false;
	}

	public void beforeRequest() 
	{
        // Runs before the test below, so a reload it triggers can reach onClassEvent and be seen
        // in the same request.
        ReloaderUtil.checkAndReload(reloadableClasses);
        // watcher is null when setup in the constructor failed
        if((watcher != null && watcher.hasChanged()) || reloadNeeded) {
        	endpoint.jrRescan();
        	// The flag is cleared only after jrRescan returns.
        	reloadNeeded = false;
        }
	}

	public void requestFinally() 
	{
	}

	public int priority() 
	{
		return 1;
	}

}
