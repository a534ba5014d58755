/*
 * Keeps a synchronized, weakly referenced set of rebel sources gathered from
 * ClassLoaderRebelSource instances. Initializing the class registers SourceRefreshListener, which
 * visits these sources before each request.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class WeakSourceRegistry {
	final static Set<RebelSource> sources = Collections.synchronizedSet(WeakUtil.<RebelSource> createWeakHashSet());

	static {
		RequestIntegrationFactory.getInstance().addRequestListener(new SourceRefreshListener());
	}

	static void addSources(ClassLoaderRebelSource src) {
		// Sources are added only when the owner reports reloadable classes, and duplicates
		// collapse in the set.
		if (src.hasReloadableClasses()) {
			for (RebelSource source : src.getRebelSources()) {
				sources.add(source);
			}
		}
	}
}
