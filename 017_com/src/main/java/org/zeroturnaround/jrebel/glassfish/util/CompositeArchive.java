/*
 * Dynamic proxy handler that presents a target archive object with entries from RebelArchive
 * instances layered over it. Calls for the URI, entry listing, entry size, entry stream, existence
 * and sub-archives are answered from the archives list when a matching file is found, and the
 * first archive that finds a name wins. Any other call, including a lookup with no match, falls
 * through to the target by reflection.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.util.IteratorEnumeration;

class CompositeArchive implements InvocationHandler {
	
	private final Object target;
	private final java.net.URI uri;
	private final List<RebelArchive> archives;
	private final List<String> additionalEntries;

	public CompositeArchive(Object archive, java.net.URI uri, List<RebelArchive> archives, List<String> nested) {
		this.uri = uri;
		this.archives = archives;
		this.target = archive;
		this.additionalEntries = nested;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if ("getURI".equals(method.getName())) {
			return uri;
		}
		
		if ("entries".equals(method.getName())) {
			// The additional names and every archive's names go into one set, so duplicates
			// collapse and no order is kept.
			Set<String> entries = new HashSet<String>(additionalEntries);
			for (RebelArchive a : archives) {
				a.addEntries(entries);
			}
			ArchiveUtil.log.trace("rebel entries: {}", entries);
			return new IteratorEnumeration<String>(entries.iterator());
		}
		
		if ("getEntrySize".equals(method.getName())) {
			File entry = findEntry((String)args[0]);
			if (entry != null) {
				return entry.length();
			}
		}
		
		if ("getEntry".equals(method.getName())) {
			File entry = findEntry((String)args[0]);
			if (entry != null) {
				return new FileInputStream(entry);
			}
		}
		
		// Only a match is answered here; a miss falls through to the target's own exists.
		if ("exists".equals(method.getName()) && findEntry((String)args[0]) != null) {
			return true;
		}
		
		if ("getSubArchive".equals(method.getName())) {
			// The sub-archive is wrapped again through ArchiveUtil.createArchive, and the plain
			// delegate is returned when that gives null.
			Object subDelegate = method.invoke(target, args);
			java.net.URI subUri = (java.net.URI)ReflectionUtil.invoke(subDelegate, "getURI");
			Object subArchive = ArchiveUtil.createArchive(method.getReturnType(), subDelegate, subUri);
			return (subArchive != null) ? subArchive : subDelegate;
		}
		
		if ("toString".equals(method.getName())) {
			return toString();
		}
		
		ArchiveUtil.log.trace("Delegate call {}({})" + "to {}", new Object[] { method.getName(), Arrays.toString(args), target });
		return method.invoke(target, args);
	}
	
	private File findEntry(String name) {
		for (RebelArchive a : archives) {
			File entry = a.findEntry(name);
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}

}
