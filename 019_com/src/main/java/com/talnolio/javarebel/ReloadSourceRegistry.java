/*
 * Keeps a weakly held, synchronized set of the sources from enabled source groups. When the class
 * is initialized it registers a SourceRefreshListener, which flushes these sources before each
 * request.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class ReloadSourceRegistry {
	static final Set<RebelSource> sources = Collections.synchronizedSet(WeakUtil.<RebelSource> createWeakHashSet());

	static {
		RequestIntegrationFactory.getInstance().addRequestListener(new SourceRefreshListener());
	}

	static void registerSources(SourceGroup sg) {
		if (sg.isEnabled()) {
			for (RebelSource s : sg.getSources()) {
				sources.add(s);
			}
		}
	}

}
