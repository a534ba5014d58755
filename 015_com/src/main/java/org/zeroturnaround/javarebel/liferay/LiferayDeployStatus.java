/*
 * Tracks a status per Liferay context path in a static map and makes matching requests wait while
 * contexts load. Deploy marks a context LOADING, portal readiness marks it READY and setReloading
 * marks it RELOADING. The static initializer registers a request listener that calls
 * blockIfReloading for each raw request, which polls the loading contexts once a second.
 */
package org.zeroturnaround.javarebel.liferay;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;

/**
 * Liferay deploy status tracker.
 */
public class LiferayDeployStatus {
	
	static final Logger log = LoggerFactory.getLogger("Liferay");
	
	/**
	 * No shown method stores STATUS_UNKNOWN; isTracked treats it like an absent entry.
	 */
	public static final Long STATUS_UNKNOWN = 0L;
	public static final Long STATUS_READY = 1L;
	public static final Long STATUS_LOADING = 2L;
	public static final Long STATUS_RELOADING = 3L;

	private static Map<String, Long> contexts = new HashMap<String, Long>();
	
	static {
		RequestIntegrationFactory.getInstance().addRequestListener(new RequestListenerAdapter() {
			@Override
			public boolean rawRequest(Object ctx, Object httpRequest, Object httpResponse) {
				try {
					blockIfReloading(httpRequest);
				} catch (InterruptedException e) {
					log.error(e);
					Thread.currentThread().interrupt();
				}
				return false;
			}
		});
	}

	/**
	 * Called on servlet contexts deployment. Theme contexts are not tracked.
	 * 
	 * @param contextPath
	 */
	public static synchronized void setContextInitialized(String contextPath) {
		// Theme contexts are never stored, so they never count as loading.
		if (contextPath != null && contextPath.endsWith("-theme")) {
			return;
		}
		contexts.put(unifyPath(contextPath), STATUS_LOADING);
		log.infoEcho(contextPath + " is deployed");
	}

	/**
	 * Marks the context as deployed with the portal environment ready.
	 * 
	 * @param contextPath
	 */
	public static synchronized void setContextPortalEnvInitialized(String contextPath) {
		log.infoEcho(contextPath + " is deployed and portal is ready");
		contexts.put(unifyPath(contextPath), STATUS_READY);
	}

	public static synchronized boolean isTracked(String contextPath) {
		Long l = contexts.get(unifyPath(contextPath));
		return l != null && !STATUS_UNKNOWN.equals(l);
	}


	public static synchronized boolean isReady(String contextPath) {
		Long l = contexts.get(unifyPath(contextPath));
		return STATUS_READY.equals(l);
	}

	/**
	 * Marks the context as reloading.
	 * @param contextPath
	 */
	public static synchronized void setReloading(String contextPath) {
		log.infoEcho(contextPath + " is reloading");
		contexts.put(unifyPath(contextPath), STATUS_RELOADING);
	}
	
	static void blockIfReloading(Object httpRequest) throws InterruptedException {
		String contextPath = invokeQuietly(httpRequest, "getRequestURI").toString();
	    // Only URIs starting with /pkg-, /exp-, /o/pkg- or /o/exp- wait; all others return at
	    // once.
	    if (contextPath == null || (!contextPath.startsWith("/pkg-") && !contextPath.startsWith("/exp-") && !contextPath.startsWith("/o/pkg-") && !contextPath.startsWith("/o/exp-"))) {
	      return;
	    }
	    long start = System.currentTimeMillis();
	    // i is a budget of 300 one-second polls shared by both wait loops.
	    int i = 300;
	    List<String> loadingContexts = loadingContexts();
    	// Also waits while nothing has deployed yet, since an empty map means no context has
    	// reported.
    	while (((contexts.isEmpty() || !loadingContexts.isEmpty()) && i > 0)) {
    		log.infoEcho("Waiting for loads/reloads to finish... in {}, Blocking contexts are {}", contextPath, loadingContexts.toArray());
			Thread.sleep(1000);
    		i--;
    		loadingContexts = loadingContexts();
    	}
    	// Runs only if some polling happened and the budget was not used up; for example, after 3
    	// polls i is 297, so the request sleeps 5 seconds more and then keeps waiting with the
    	// remaining 297 polls.
    	if (i > 0 && i < 300) {
    	// Wait a bit more in case another deploy starts soon
    		Thread.sleep(5000);
    		loadingContexts = loadingContexts();
    		while ((!loadingContexts.isEmpty()) && i > 0) {
    			log.infoEcho("Waiting for loads/reloads to finish... in {}, Blocking contexts are {}", contextPath, loadingContexts.toArray());
    			Thread.sleep(1000);
    			i--;
    			loadingContexts = loadingContexts();
    		}
    	}
    	// i equal to 300 means no polling took place, so the time is logged at info level only.
    	if (i != 300) {
    		log.infoEcho("Waited " + (System.currentTimeMillis() - start) + "ms");
    	} else {
    		log.info("Waited " + (System.currentTimeMillis() - start) + "ms");
    	}
	}

	private static Object invokeQuietly(Object in, String methodName) {
		try {
			Method m = in.getClass().getMethod(methodName);
			return m.invoke(in);
		} catch (Exception e) {
			// Any reflection failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private static synchronized List<String> loadingContexts() {
		List<String> loadingContexts = new ArrayList<String>();
		for (Map.Entry<String, Long> entry : contexts.entrySet()) {
			if (STATUS_LOADING.equals(entry.getValue()) || STATUS_RELOADING.equals(entry.getValue())) {
				loadingContexts.add(entry.getKey());
			}
		}
		return loadingContexts;
	}

	private static String unifyPath(String path) {
		if (path != null && path.startsWith("/o/")) {
			// Paths under "/o/" are tracked without that prefix
			return path.replace("/o/", "/");
		}
		return path;
	}

}
