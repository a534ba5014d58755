/*
 * Builds a web-application view from three sources that subclasses supply: a base directory, a
 * classes directory and a collection of library jars. Virtual-path queries go straight to the base
 * source: resource lookup, path listing, containment and path mapping. Local resource lookups
 * search the classes source first and then each jar, in collection order. getSources2 merges the
 * nested sources of the classes directory and all jars into one array, so subclasses only have to
 * provide the three getters.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public abstract class AbstractWebSource implements ArchiveResourceSource, VirtualSource2 {

	protected static final boolean debug = false;

	public AbstractWebSource() {
		super();
	}

	protected abstract DirectorySource2 getBaseSource();

	public abstract DirectorySource2 getClassesSource();

	protected abstract Collection<JarSource2> getLibSources();

	@Override
	public VirtualResource2 getVirtualResource(String resource) {
		return getBaseSource().getVirtualResource(resource);
	}

	@Override
	public boolean containsPath(String path) {
		return getBaseSource().containsPath(path);
	}

	@Override
	public String getVirtualPath(String realPath) {
		return getBaseSource().getVirtualPath(realPath);
	}

	@Override
	public RebelSource[] getSources() {
		return getBaseSource().getSources();
	}

	@Override
	public Set<String> getAllPaths() {
		return getBaseSource().getAllPaths();
	}

	@Override
	public Set<String> getSubPaths(String dir) {
		return getBaseSource().getSubPaths(dir);
	}

	/**
	 * The first match wins, so a resource in the classes source shadows one of the same name in
	 * any jar; when nothing matches, the method returns null.
	 */
	@Override
	public Resource getLocalResource(String name) {
		Resource r = getClassesSource().getLocalResource(name);
		if (r != null) {
			return r;
		}

		for (ResourceSource jar : getLibSources()) {
			r = jar.getLocalResource(name);
			if (r != null) {
				return r;
			}
		}
		return r;
	}

	@Override
	public Resource[] getLocalResources(String dir) {
		List<Resource> res = new ArrayList<Resource>();
		Resource[] sub = getClassesSource().getLocalResources(dir);
		if (sub != null) {
			res.addAll(Arrays.asList(sub));
		}

		for (ResourceSource jar : getLibSources()) {
			sub = jar.getLocalResources(dir);
			if (sub != null) {
				res.addAll(Arrays.asList(sub));
			}
		}

		return res.isEmpty() ? null : res.toArray(new Resource[res.size()]);
	}

	@Override
	public RebelSource[] getSources2() {
		List<RebelSource> jars = new ArrayList<RebelSource>();
		RebelSource[] sub = getClassesSource().getSources2();
		if (sub != null) {
			jars.addAll(Arrays.asList(sub));
		}
		for (JarSource2 lib : getLibSources()) {
			sub = lib.getSources2();
			if (sub != null) {
				jars.addAll(Arrays.asList(sub));
			}
		}
		return jars.isEmpty() ? null : jars.toArray(new RebelSource[jars.size()]);
	}

	@Override
	public String toString() {
		return "WAR [" + getBaseSource().getDir().getPath() + "]";
	}

}
