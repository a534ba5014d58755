package com.talnolio.javarebel;

import java.util.ListResourceBundle;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;

final class BundleClassListener implements ClassEventListener {

	public void onClassEvent(int eventType, Class cls) {

		// only list bundles are handled
		if (!ListResourceBundle.class.isAssignableFrom(cls)) return;

		// clean up the lookup map for watched instances for this type
		Set set = BundleReloader.identityBundles.keySet();
		// A snapshot array avoids iterating the live map. Entries may be null, hence the check.
		ListResourceBundle[] bundles = (ListResourceBundle[]) set.toArray(new ListResourceBundle[set.size()]);
		for (ListResourceBundle bundle : bundles) {
			if (bundle != null && IdentityUtils.isInstanceOf(cls, bundle)) {
				try {
					// Once lookup is null, ListResourceBundle builds it again on next access from
					// the reloaded class.
					BundleReloader.lookupField.set(bundle, null);
				} catch (IllegalAccessException e) {
					// ignored, the bundle keeps its current lookup
				} catch (SecurityException e) {
					// bad security settings, nothing much we can do
				}
			}
		}

		// delegate to reloader
		BundleReloader.reloader.reinitOnReload(cls);
	}

	public int priority() {
		return 999900; // fixed priority
	}
}
