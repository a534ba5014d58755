package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class RebelSourceRegistry {
	/**
	 * Weak set: sources can be collected once nothing else references them. Iterating requires
	 * holding the set's lock.
	 */
	static final Set<RebelSource> sources = Collections.synchronizedSet(WeakUtil.<RebelSource>createWeakHashSet());
	
	static {
		RequestIntegrationFactory.getInstance().addRequestListener(new SourceExtractionListener());
	}
	
	static void init() {
		//We call it like this, so that the static constructor would be called and listener added
	}
	
	static void register(ClassLoaderRebelSource cls) {
		// Sources without changes are never registered.
		if (!cls.hasChanges()) {
			return;
		}
		
		for (RebelSource source : cls.getRebelSources()) {
			sources.add(source);
		}
	}
}
